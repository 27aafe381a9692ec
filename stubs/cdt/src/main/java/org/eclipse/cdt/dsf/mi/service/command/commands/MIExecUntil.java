/*
 * Stand-in for CDT's MIExecUntil: "-exec-until [location]", which runs until a location (or the next line).
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIExecUntil extends MICommand<MIInfo> {

	public MIExecUntil(IDMContext dmc) {
		super(dmc, "-exec-until");
	}

	public MIExecUntil(IDMContext dmc, String location) {
		super(dmc, "-exec-until", new String[] { location });
	}
}
