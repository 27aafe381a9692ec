/*
 * Stand-in for CDT's DSF IProcesses service: the processes and threads a debugger sees, and
 * attaching, detaching, starting and terminating them.
 */
package org.eclipse.cdt.dsf.debug.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IProcesses extends IDsfService {

	/** A thread of the target system (whether or not it is debugged). */
	interface IThreadDMContext extends IDMContext {
	}

	/** A process of the target system; its data is read like a thread's. */
	interface IProcessDMContext extends IThreadDMContext {
	}

	interface IThreadDMData extends IDMData {
		String getName();

		String getId();

		boolean isDebuggerAttached();
	}

	void getExecutionData(IThreadDMContext dmc, DataRequestMonitor<IThreadDMData> rm);

	/** The debugged (execution) context that stands for a process or thread. */
	void getDebuggingContext(IThreadDMContext dmc, DataRequestMonitor<IDMContext> rm);

	void getProcessesBeingDebugged(IDMContext dmc, DataRequestMonitor<IDMContext[]> rm);

	void getRunningProcesses(IDMContext dmc, DataRequestMonitor<IProcessDMContext[]> rm);

	void isDebuggerAttachSupported(IDMContext dmc, DataRequestMonitor<Boolean> rm);

	void attachDebuggerToProcess(IProcessDMContext procCtx, DataRequestMonitor<IDMContext> rm);

	void canDetachDebuggerFromProcess(IDMContext dmc, DataRequestMonitor<Boolean> rm);

	void detachDebuggerFromProcess(IDMContext dmc, RequestMonitor rm);

	void canTerminate(IThreadDMContext thread, DataRequestMonitor<Boolean> rm);

	void terminate(IThreadDMContext thread, RequestMonitor rm);

	void isRunNewProcessSupported(IDMContext dmc, DataRequestMonitor<Boolean> rm);

	void runNewProcess(IDMContext dmc, String file, Map<String, Object> attributes, DataRequestMonitor<IProcessDMContext> rm);

	void isDebugNewProcessSupported(IDMContext dmc, DataRequestMonitor<Boolean> rm);

	void debugNewProcess(IDMContext dmc, String file, Map<String, Object> attributes, DataRequestMonitor<IDMContext> rm);
}
