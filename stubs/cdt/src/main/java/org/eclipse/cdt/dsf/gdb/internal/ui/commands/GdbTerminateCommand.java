/*
 * Stand-in for DSF-GDB's terminate command: the platform's terminate handler for a GDB launch
 * and the elements of its session. It terminates the launch (which shuts the session down and
 * ends its processes), off the UI thread.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.commands;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.commands.IDebugCommandRequest;
import org.eclipse.debug.core.commands.IEnabledStateRequest;
import org.eclipse.debug.core.commands.ITerminateHandler;

public class GdbTerminateCommand implements ITerminateHandler {

	private final ILaunch fLaunch;

	public GdbTerminateCommand(ILaunch launch) {
		fLaunch = launch;
	}

	@Override
	public void canExecute(IEnabledStateRequest request) {
		request.setEnabled(fLaunch.canTerminate());
		request.done();
	}

	@Override
	public boolean execute(final IDebugCommandRequest request) {
		Job job = new Job("Terminate " + fLaunch.getLaunchConfiguration().getName()) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					fLaunch.terminate();
				} catch (DebugException e) {
					request.setStatus(e.getStatus());
				}
				request.done();
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule();
		return false;
	}
}
