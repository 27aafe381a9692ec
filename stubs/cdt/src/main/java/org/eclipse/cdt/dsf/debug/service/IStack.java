/*
 * Stand-in for CDT's DSF IStack service: stack frames of execution contexts.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IStack extends IDsfService {

	/** A stack frame of an execution context; level 0 is the innermost frame. */
	interface IFrameDMContext extends IDMContext {
		int getLevel();
	}

	/** What is known of a frame. */
	interface IFrameDMData extends IDMData {
		/** The frame's code address, as the backend gives it (e.g. "0x1234"). */
		String getAddress();

		String getFunction();

		String getFile();

		int getLine();
	}

	/** The frames of an execution context, innermost first. */
	void getFrames(IDMContext execContext, DataRequestMonitor<IFrameDMContext[]> rm);

	void getTopFrame(IDMContext execContext, DataRequestMonitor<IFrameDMContext> rm);

	void getFrameData(IFrameDMContext frameDmc, DataRequestMonitor<IFrameDMData> rm);

	/** The number of frames, counting at most maxDepth when maxDepth > 0. */
	void getStackDepth(IDMContext dmc, int maxDepth, DataRequestMonitor<Integer> rm);
}
