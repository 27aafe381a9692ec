/*
 * Stand-in for DSF-GDB's command control interface: the MI command control of a GDB-style
 * session, with the debugger's process as the launch shows it and the sequence that completes the
 * launch.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.util.List;
import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

public interface IGDBControl extends IMICommandControl {

	/** The debugger's process as added to the launch (its console). */
	Process getGDBBackendProcess();

	/** The features the debugger reported (e.g. "data-read-memory-bytes"). */
	List<String> getFeatures();

	/** Runs the complete-initialization (final launch) sequence with the launch attributes. */
	void completeInitialization(Map<String, Object> attributes, RequestMonitorWithProgress rm);

	/** Asks the debugger to exit; the control shuts down when it has. */
	void terminate(RequestMonitor rm);
}
