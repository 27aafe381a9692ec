/*
 * Part of the stand-in for DSF-GDB's debugger processes: the debugger as a java.lang.Process for
 * the launch. It ends (waitFor returns, with the backend's exit code) when the session's backend
 * terminates or the command control shuts down; destroy asks the command control to end the
 * debugger. Made by the command control on the session's executor.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlShutdownDMEvent;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.IMIBackend.BackendStateChangedEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;

abstract class AbstractBackendProcess extends Process {

	private final ICommandControlService fCommandControl;
	private final IMIBackend fBackend;
	private final CountDownLatch fExited = new CountDownLatch(1);
	private volatile int fExitCode;

	protected AbstractBackendProcess(ICommandControlService commandControl, IMIBackend backend) {
		fCommandControl = commandControl;
		fBackend = backend;
		commandControl.getSession().addServiceEventListener(this, null);
		// In case the backend ended before this listened (checked once this object is complete).
		commandControl.getExecutor().execute(() -> {
			if (backend.getState() == IMIBackend.State.TERMINATED) {
				exited();
			}
		});
	}

	public DsfSession getSession() {
		return fCommandControl.getSession();
	}

	public ICommandControlService getCommandControlService() {
		return fCommandControl;
	}

	protected IMIBackend getBackend() {
		return fBackend;
	}

	@DsfServiceEventHandler
	public void eventDispatched(BackendStateChangedEvent event) {
		if (event.getState() == IMIBackend.State.TERMINATED && fBackend.getId().equals(event.getBackendId())) {
			exited();
		}
	}

	@DsfServiceEventHandler
	public void eventDispatched(ICommandControlShutdownDMEvent event) {
		exited();
	}

	/** On the executor, once: the process has ended. */
	private void exited() {
		if (fExited.getCount() == 0) {
			return;
		}
		fExitCode = fBackend.getState() == IMIBackend.State.TERMINATED ? fBackend.getExitCode() : 0;
		dispose();
		fExited.countDown();
	}

	/** Releases what the process holds; called on the executor when it ended. */
	public void dispose() {
		getSession().removeServiceEventListener(this);
	}

	@Override
	public int waitFor() throws InterruptedException {
		fExited.await();
		return fExitCode;
	}

	@Override
	public int exitValue() {
		if (fExited.getCount() != 0) {
			throw new IllegalThreadStateException("The debugger is running"); //$NON-NLS-1$
		}
		return fExitCode;
	}

	@Override
	public boolean isAlive() {
		return fExited.getCount() != 0;
	}

	/** Ends the debugger through the command control, or kills it when the session is gone. */
	@Override
	public void destroy() {
		try {
			getSession().getExecutor().execute(() -> {
				if (fCommandControl instanceof IGDBControl) {
					((IGDBControl) fCommandControl).terminate(new RequestMonitor(ImmediateExecutor.getInstance(), null));
				} else {
					fBackend.destroy();
				}
			});
		} catch (RejectedExecutionException e) {
			fBackend.destroy();
		}
	}
}
