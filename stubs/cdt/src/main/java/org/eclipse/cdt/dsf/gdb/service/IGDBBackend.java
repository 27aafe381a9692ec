/*
 * Stand-in for CDT's GDB backend service interface: the debugger process of a GDB-style launch and
 * what the launch configuration says about the program it debugs.
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.List;
import java.util.Properties;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.utils.pty.PTY;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface IGDBBackend extends IMIBackend {

	/** The prompt the debugger's own console shows. */
	public String getPrompt();

	/** True when MI runs on its own channel and the process's terminal is a full console. */
	public boolean isFullGdbConsoleSupported();

	/** The terminal of the process for the full console, or null. */
	public PTY getProcessPty();

	public IPath getProgramPath();

	public String getProgramArguments() throws CoreException;

	public IPath getGDBWorkingDirectory() throws CoreException;

	public List<String> getSharedLibraryPaths() throws CoreException;

	public Properties getEnvironmentVariables() throws CoreException;

	public boolean getClearEnvironment() throws CoreException;

	public boolean getUpdateThreadListOnSuspend() throws CoreException;

	/**
	 * Interrupts the target and completes rm once it has stopped; with a positive timeout (ms)
	 * rm fails if no stop came by then.
	 */
	public void interruptAndWait(int timeout, RequestMonitor rm);

	/** As {@link #interruptAndWait(int, RequestMonitor)}, interrupting the inferior process pid. */
	public void interruptInferiorAndWait(long pid, int timeout, RequestMonitor rm);
}
