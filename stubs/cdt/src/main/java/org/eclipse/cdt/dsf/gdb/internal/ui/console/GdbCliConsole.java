/*
 * Stand-in for DSF-GDB's debugger console: the Debugger Console view's console of a GDB launch.
 * It shows what the launch's debugger process (the process of type GdbLaunch.GDB_PROCESS_TYPE,
 * found when the launch gets it) writes, and sends each line typed into it to that process.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.eclipse.cdt.debug.internal.ui.views.debuggerconsole.DebuggerConsoleManager;
import org.eclipse.cdt.debug.ui.debuggerconsole.IDebuggerConsole;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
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
		Thread input = new Thread(this::forwardInput, "Debugger console input of " + getName()); //$NON-NLS-1$
		input.setDaemon(true);
		input.start();
		DebuggerConsoleManager.getDefault().addConsole(this);
	}

	@Override
	public ILaunch getLaunch() {
		return fLaunch;
	}

	private synchronized void attachToProcess() {
		if (fProcess != null) {
			return;
		}
		for (IProcess process : fLaunch.getProcesses()) {
			IStreamsProxy streams = process.getStreamsProxy();
			if (GdbLaunch.GDB_PROCESS_TYPE.equals(process.getAttribute(IProcess.ATTR_PROCESS_TYPE)) && streams != null) {
				fProcess = process;
				for (IStreamMonitor monitor : new IStreamMonitor[] { streams.getOutputStreamMonitor(), streams.getErrorStreamMonitor() }) {
					if (monitor != null) {
						synchronized (monitor) {
							write(monitor.getContents());
							monitor.addListener(fOutputListener);
						}
					}
				}
				return;
			}
		}
	}

	private void write(String text) {
		try {
			fOutput.write(text);
		} catch (IOException e) {
			// The console was closed.
		}
	}

	/** Sends each line typed into the console to the debugger process. */
	private void forwardInput() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				IProcess process;
				synchronized (this) {
					process = fProcess;
				}
				if (process != null && !process.isTerminated()) {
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
