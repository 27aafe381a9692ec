/*
 * Stand-in for CDT's interrupt monitor job: after an interrupt was sent, waits for the target to
 * stop and completes the request then, or fails it when the timeout passes first.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class MonitorInterruptJob extends Job {

	private final DsfSession fSession;
	private final int fTimeout;
	private final RequestMonitor fRequestMonitor;
	// Both confined to the session executor
	private boolean fListening;
	private boolean fDone;

	/**
	 * Does not start monitoring by itself: see {@link #startMonitoring()}. A timeout of 0 or less
	 * waits for the stop without a deadline.
	 */
	public MonitorInterruptJob(IGDBBackend backend, int timeout, RequestMonitor rm) {
		super("Interrupt monitor"); //$NON-NLS-1$
		setSystem(true);
		fSession = backend.getSession();
		fTimeout = timeout;
		fRequestMonitor = rm;
	}

	/**
	 * Starts waiting for the stop and, with a timeout, the clock. Called on the session executor;
	 * may be called again after {@link #cancel()} stopped the clock.
	 */
	public void startMonitoring() {
		if (fDone) {
			return;
		}
		if (!fListening) {
			fSession.addServiceEventListener(this, null);
			fListening = true;
		}
		if (fTimeout > 0) {
			schedule(fTimeout);
		}
	}

	@DsfServiceEventHandler
	public void eventDispatched(ISuspendedDMEvent e) {
		finish(Status.OK_STATUS);
	}

	/** The backend's own stop record, which comes before the run control's suspended event. */
	@DsfServiceEventHandler
	public void eventDispatched(MIStoppedEvent e) {
		finish(Status.OK_STATUS);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		fSession.getExecutor().execute(() -> finish(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID,
				"Interrupt failed: the target did not stop within " + fTimeout + " ms"))); //$NON-NLS-1$ //$NON-NLS-2$
		return Status.OK_STATUS;
	}

	private void finish(IStatus status) {
		if (fDone) {
			return;
		}
		fDone = true;
		cancel();
		if (fListening) {
			fSession.removeServiceEventListener(this);
		}
		fRequestMonitor.done(status);
	}
}
