/*
 * DSF service interface for register access: lookup calls turn a context into register-group or
 * register contexts, and data calls turn a single context into its name and string value, all
 * answered through request monitors.
 */
package com.calvitro.egui.mpd.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMpdRegisters extends IDsfService {

	public void getRegisterGroups(IDMContext dmc,
			DataRequestMonitor<IMpdRegisterGroupDMContext[]> rm);

	/**
	 * The registers returned are those under dmc that the given matcher selects.
	 */
	public void getRegisters(IDMContext dmc, MpdMatcher skeletonMatcher,
			DataRequestMonitor<IMpdRegisterDMContext[]> rm);

	public void getRegisterGroupData(IMpdRegisterGroupDMContext dmc,
			DataRequestMonitor<IMpdRegisterGroupDMData> rm);

	public void getRegisterData(IDMContext dmc,
			DataRequestMonitor<IMpdRegisterDMData> rm);

	/**
	 * Values are returned as text, so callers parse or format them themselves.
	 */
	public static interface IMpdRegisterDMData extends IDMData {
		public String getName();

		public String getValue();
	}

	public static interface IMpdRegisterDMContext extends IDMContext {
		public String getRegName();
	}

	public static interface IMpdRegisterGroupDMData extends IDMData {

		public String getName();

	}

	public static interface IMpdRegisterGroupDMContext extends IDMContext {

		public String getName();

	}

}
