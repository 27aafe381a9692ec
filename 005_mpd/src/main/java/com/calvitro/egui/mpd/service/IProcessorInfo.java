package com.calvitro.egui.mpd.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Processor details shared by the process and register services.
 */
public interface IProcessorInfo extends IDsfService {

    public void getProcessorData(IDMContext dmc,
            DataRequestMonitor<IProcessorDMData> rm);

    /**
     * Single interface supports both MpdProcesses and MpdRegisters
     *
     */
    public static interface IProcessorDMData extends IDMData {
        /**
         * All fields except isPse are plain display strings from the backend, including
         * instruction count and address sizes.
         */
        public String getName();

		/**
		 * @return the variant
		 */
		public String getVariant();

		/**
		 * @return the instructionCount
		 */
		public String getInstructionCount();

		/**
		 * @return the mode
		 */
		public String getMode();

		/**
		 * @return the lastExcption
		 */
		public String getLastException();

		/**
		 * @return the type
		 */
		public String getType();

		/**
		 * @return the endianess
		 */
		public String getEndian();

		/**
		 * @return the pse
		 */
		public boolean isPse();

		/**
		 * @return the addressSize
		 */
		public String getAddressSize();

		/**
		 * @return the addressableSize
		 */
		public String getAddressableSize();

    }

}
