/*
 * Stand-in for CDT's GDB backend service, with the hooks the project's MpdBackend overrides: starts
 * the debugger process (launchGDBProcess) off the session executor, exposes its MI streams, watches
 * it exit, and interrupts the target with SIGINT.
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.pty.PTY;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class GDBBackendGlue extends AbstractDsfService implements IGDBBackend {

	private static int fgInstanceCounter = 0;

	private final ILaunchConfiguration fLaunchConfiguration;
	private final String fBackendId;
	private Process fProcess;
	private State fState = State.NOT_INITIALIZED;
	private int fExitCode;

	/** Watches the last interrupt until the target stops. */
	protected MonitorInterruptJob fInterruptFailedJob;

	public GDBBackendGlue(DsfSession session, ILaunchConfiguration lc) {
		super(session);
		fLaunchConfiguration = lc;
		fBackendId = "gdb[" + fgInstanceCounter++ + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(GDBBackendGlue.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				doGDBProcessStep(new ImmediateRequestMonitor(rm) {
					@Override
					protected void handleSuccess() {
						register(new String[] { IMIBackend.class.getName(), IGDBBackend.class.getName() },
								new Hashtable<String, String>());
						// Subclasses follow session events with their own handlers
						getSession().addServiceEventListener(GDBBackendGlue.this, null);
						rm.done();
					}
				});
			}
		});
	}

	/**
	 * Starts the process. Called on the session executor; launchGDBProcess runs on a thread of its
	 * own, since starting a debugger may wait for it (a port file, a socket).
	 */
	protected void doGDBProcessStep(final RequestMonitor rm) {
		new Thread(() -> {
			Process process = null;
			IStatus status = Status.OK_STATUS;
			try {
				process = launchGDBProcess();
			} catch (CoreException e) {
				status = e.getStatus();
			}
			final Process started = process;
			final IStatus result = status;
			getExecutor().execute(() -> {
				if (!result.isOK()) {
					rm.done(result);
					return;
				}
				fProcess = started;
				fState = State.STARTED;
				getSession().dispatchEvent(new BackendStateChangedEvent(getId(), State.STARTED), getProperties());
				watchExit(started);
				rm.done();
			});
		}, "Start " + getGDBLabel()).start(); //$NON-NLS-1$
	}

	private void watchExit(final Process process) {
		Thread watcher = new Thread(() -> {
			try {
				final int exitCode = process.waitFor();
				getExecutor().execute(() -> terminated(exitCode));
			} catch (InterruptedException | RuntimeException e) {
				// The session is gone (executor shut down): nobody is left to tell
			}
		}, getGDBLabel() + " exit watcher"); //$NON-NLS-1$
		watcher.setDaemon(true);
		watcher.start();
	}

	/** On the executor, once: the process ended. */
	private void terminated(int exitCode) {
		if (fState != State.TERMINATED) {
			fExitCode = exitCode;
			fState = State.TERMINATED;
			getSession().dispatchEvent(new BackendStateChangedEvent(getId(), State.TERMINATED), getProperties());
		}
	}

	/** Starts the debugger of the launch configuration, "--interpreter mi2 --nx", in the working directory. */
	protected Process launchGDBProcess() throws CoreException {
		String[] commandLine = { LaunchUtils.getGDBPath(fLaunchConfiguration).toOSString(), "--interpreter", "mi2", "--nx" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IPath workingDirectory = getGDBWorkingDirectory();
		try {
			// A null environment means the debugger inherits this process's environment. CDT's
			// backend passes the launch configuration's environment instead.
			return ProcessFactory.getFactory().exec(commandLine, null, workingDirectory == null ? null : workingDirectory.toFile());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID,
					"Error launching " + getGDBLabel() + ": " + String.join(" ", commandLine), e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	/** The name of the debugger in messages and thread names. */
	protected String getGDBLabel() {
		return "gdb"; //$NON-NLS-1$
	}

	protected String getGDBPrompt() {
		return "(gdb)"; //$NON-NLS-1$
	}

	@Override
	public String getPrompt() {
		return getGDBPrompt();
	}

	@Override
	public String getId() {
		return fBackendId;
	}

	@Override
	public boolean isFullGdbConsoleSupported() {
		// This is always false in this stub, and no pty is ever made. CDT reports true for new
		// enough GDB versions where a pty can be used.
		return false;
	}

	@Override
	public PTY getProcessPty() {
		return null;
	}

	@Override
	public OutputStream getMIOutputStream() {
		return fProcess == null ? null : fProcess.getOutputStream();
	}

	@Override
	public InputStream getMIInputStream() {
		return fProcess == null ? null : fProcess.getInputStream();
	}

	@Override
	public InputStream getMIErrorStream() {
		return fProcess == null ? null : fProcess.getErrorStream();
	}

	@Override
	public IPath getProgramPath() {
		String program = getStringAttribute("org.eclipse.cdt.launch.PROGRAM_NAME"); //$NON-NLS-1$
		return program == null ? null : new Path(program);
	}

	@Override
	public String getProgramArguments() throws CoreException {
		return getStringAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS"); //$NON-NLS-1$
	}

	@Override
	public IPath getGDBWorkingDirectory() throws CoreException {
		String dir = getStringAttribute("org.eclipse.cdt.launch.WORKING_DIRECTORY"); //$NON-NLS-1$
		return dir == null ? null : new Path(dir);
	}

	@Override
	public List<String> getSharedLibraryPaths() throws CoreException {
		return fLaunchConfiguration.getAttribute("org.eclipse.cdt.dsf.gdb.SOLIB_PATH", Collections.<String>emptyList()); //$NON-NLS-1$
	}

	/** The environment the launch configuration gives the program, variables substituted. */
	@Override
	public Properties getEnvironmentVariables() throws CoreException {
		Properties properties = new Properties();
		Map<String, String> vars = fLaunchConfiguration.getAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Collections.<String, String>emptyMap());
		for (Map.Entry<String, String> var : vars.entrySet()) {
			properties.setProperty(var.getKey(), VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(var.getValue(), false));
		}
		return properties;
	}

	/** True when the program gets only the configured environment, not the inherited one. */
	@Override
	public boolean getClearEnvironment() throws CoreException {
		return !fLaunchConfiguration.getAttribute(ILaunchManager.ATTR_APPEND_ENVIRONMENT_VARIABLES, true);
	}

	@Override
	public boolean getUpdateThreadListOnSuspend() throws CoreException {
		return fLaunchConfiguration.getAttribute("org.eclipse.cdt.dsf.gdb.UPDATE_THREADLIST_ON_SUSPEND", false); //$NON-NLS-1$
	}

	/** A string attribute of the launch configuration, variables substituted; null when unset or empty. */
	private String getStringAttribute(String name) {
		try {
			String value = fLaunchConfiguration.getAttribute(name, ""); //$NON-NLS-1$
			value = VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(value, false);
			return value.isEmpty() ? null : value;
		} catch (CoreException e) {
			return null;
		}
	}

	@Override
	public void interrupt() {
		doInterrupt();
	}

	/** Sends SIGINT to the debugger, as Ctrl-C in its console does; true if it was sent. */
	protected boolean doInterrupt() {
		return fProcess != null && fProcess.isAlive() && sendInterrupt(fProcess.pid());
	}

	private static boolean sendInterrupt(long pid) {
		try {
			// This stub runs an external kill command, so it fails wherever none exists, such as
			// Windows. CDT's backend sends the signal through its spawner.
			return new ProcessBuilder("kill", "-INT", Long.toString(pid)).start().waitFor() == 0; //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException | InterruptedException | UnsupportedOperationException e) {
			return false;
		}
	}

	@Override
	public void interruptAndWait(int timeout, RequestMonitor rm) {
		if (doInterrupt()) {
			fInterruptFailedJob = new MonitorInterruptJob(this, timeout, rm);
			fInterruptFailedJob.startMonitoring();
		} else {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Cannot interrupt " + getGDBLabel())); //$NON-NLS-1$
		}
	}

	@Override
	public void interruptInferiorAndWait(long pid, int timeout, RequestMonitor rm) {
		if (sendInterrupt(pid)) {
			fInterruptFailedJob = new MonitorInterruptJob(this, timeout, rm);
			fInterruptFailedJob.startMonitoring();
		} else {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Cannot interrupt process " + pid)); //$NON-NLS-1$
		}
	}

	@Override
	public void destroy() {
		if (fProcess != null) {
			fProcess.destroy();
		}
	}

	@Override
	public State getState() {
		return fState;
	}

	@Override
	public int getExitCode() {
		return fExitCode;
	}

	/**
	 * Gives the debugger two seconds to exit on the quit its control sent, then kills it; its end
	 * is told before the service is gone.
	 */
	@Override
	public void shutdown(final RequestMonitor rm) {
		getSession().removeServiceEventListener(this);
		final Process process = fProcess;
		if (process == null) {
			super.shutdown(rm);
			return;
		}
		new Thread(() -> {
			try {
				if (!process.waitFor(2, TimeUnit.SECONDS)) {
					process.destroy();
				}
				process.waitFor(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				process.destroy();
			}
			getExecutor().execute(() -> {
				if (!process.isAlive()) {
					terminated(process.exitValue());
				}
				GDBBackendGlue.super.shutdown(rm);
			});
		}, getGDBLabel() + " shutdown").start(); //$NON-NLS-1$
	}
}
