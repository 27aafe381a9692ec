/*
 * Stand-in for DSF-GDB's debugger console: the Debugger Console view's console of a GDB launch.
 * Once the launch has its debugger process (of type GdbLaunch.GDB_PROCESS_TYPE), the console
 * shows the debugger's console: the backend's terminal when it supports the full console (what
 * the debugger prints there is shown, what is typed goes to it), else that process (its output
 * is shown, each typed line is written to it).
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.debug.internal.ui.views.debuggerconsole.DebuggerConsoleManager;
import org.eclipse.cdt.debug.ui.debuggerconsole.IDebuggerConsole;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbUIPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.utils.pty.PTY;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.ui.console.IOConsole;
import org.eclipse.ui.console.IOConsoleOutputStream;

@SuppressWarnings("restriction")
public class GdbCliConsole extends IOConsole implements IDebuggerConsole {

	private final GdbLaunch fLaunch;
	private final IOConsoleOutputStream fOutput;
	private IProcess fProcess;
	private PTY fPty;

	private final IStreamListener fOutputListener = (text, monitor) -> write(text);

	/** Attaches to the debugger process when the launch gets it. */
	private final ILaunchesListener2 fLaunchListener = new ILaunchesListener2() {
		@Override
		public void launchesChanged(ILaunch[] launches) {
			attachToProcess();
		}

		@Override
		public void launchesAdded(ILaunch[] launches) {
		}

		@Override
		public void launchesRemoved(ILaunch[] launches) {
		}

		@Override
		public void launchesTerminated(ILaunch[] launches) {
		}
	};

	public GdbCliConsole(GdbLaunch launch) {
		super(launch.getLaunchConfiguration().getName() + " [debugger console]", null, null, StandardCharsets.UTF_8, true); //$NON-NLS-1$
		fLaunch = launch;
		fOutput = newOutputStream();
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(fLaunchListener);
		attachToProcess();
		startThread(this::forwardInput, "input"); //$NON-NLS-1$
		DebuggerConsoleManager.getDefault().addConsole(this);
	}

	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	private void startThread(Runnable runnable, String what) {
		Thread thread = new Thread(runnable, "Debugger console " + what + " of " + getName()); //$NON-NLS-1$ //$NON-NLS-2$
		thread.setDaemon(true);
		thread.start();
	}

	private synchronized void attachToProcess() {
		if (fProcess != null) {
			return;
		}
		for (IProcess process : fLaunch.getProcesses()) {
			if (GdbLaunch.GDB_PROCESS_TYPE.equals(process.getAttribute(IProcess.ATTR_PROCESS_TYPE))) {
				fProcess = process;
				try {
					fLaunch.getSession().getExecutor().execute(this::connect);
				} catch (RejectedExecutionException e) {
					// The session has ended: there is no debugger left to show.
				}
				return;
			}
		}
	}

	/** Connects to the backend's terminal or to the debugger process; on the session executor. */
	private void connect() {
		DsfServicesTracker tracker = new DsfServicesTracker(GdbUIPlugin.getBundleContext(), fLaunch.getSession().getId());
		IGDBBackend backend = tracker.getService(IGDBBackend.class);
		tracker.dispose();
		PTY pty = backend != null && backend.isFullGdbConsoleSupported() ? backend.getProcessPty() : null;
		synchronized (this) {
			fPty = pty;
		}
		if (pty != null) {
			startThread(() -> forwardOutput(pty.getInputStream()), "output"); //$NON-NLS-1$
			return;
		}
		IStreamsProxy streams = fProcess.getStreamsProxy();
		for (IStreamMonitor monitor : streams == null ? new IStreamMonitor[0]
				: new IStreamMonitor[] { streams.getOutputStreamMonitor(), streams.getErrorStreamMonitor() }) {
			if (monitor != null) {
				synchronized (monitor) {
					write(monitor.getContents());
					monitor.addListener(fOutputListener);
				}
			}
		}
	}

	/** Shows what the debugger prints on its terminal. */
	private void forwardOutput(InputStream output) {
		byte[] buffer = new byte[4096];
		try {
			for (int n = output.read(buffer); n >= 0; n = output.read(buffer)) {
				write(new String(buffer, 0, n, StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// The terminal was closed.
		}
	}

	private void write(String text) {
		try {
			fOutput.write(text);
		} catch (IOException e) {
			// The console was closed.
		}
	}

	/** Sends each line typed into the console to the debugger's terminal or process. */
	private void forwardInput() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				IProcess process;
				PTY pty;
				synchronized (this) {
					process = fProcess;
					pty = fPty;
				}
				if (pty != null) {
					pty.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
					pty.getOutputStream().flush();
				} else if (process != null && !process.isTerminated() && process.getStreamsProxy() != null) {
					process.getStreamsProxy().write(line + "\n"); //$NON-NLS-1$
				}
			}
		} catch (IOException e) {
			// The console was closed.
		}
	}

	@Override
	protected void dispose() {
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(fLaunchListener);
		DebuggerConsoleManager.getDefault().removeConsole(this);
		synchronized (this) {
			if (fProcess != null && fProcess.getStreamsProxy() != null) {
				for (IStreamMonitor monitor : new IStreamMonitor[] { fProcess.getStreamsProxy().getOutputStreamMonitor(),
						fProcess.getStreamsProxy().getErrorStreamMonitor() }) {
					if (monitor != null) {
						monitor.removeListener(fOutputListener);
					}
				}
			}
		}
		try {
			getInputStream().close();
		} catch (IOException e) {
			// Closed already.
		}
		super.dispose();
	}
}
