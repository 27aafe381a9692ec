/*
 * Stand-in for CDT's pseudo-terminal, over plain pipes: a process started with a PTY by
 * ProcessFactory gets pipes instead of a terminal, with its error output merged into its output as
 * a terminal would show it. What the process prints is read from getInputStream(); what is
 * written to getOutputStream() is its input.
 */
package org.eclipse.cdt.utils.pty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PTY {

	/** How the terminal is used. */
	public enum Mode {
		/** A terminal for a full terminal emulation. */
		TERMINAL
	}

	private Process fProcess;

	public PTY(Mode mode) throws IOException {
		// Nothing to open: the pipes are made when a process is started on this terminal.
	}

	/** Called by ProcessFactory with the process started on this terminal. */
	public synchronized void attach(Process process) {
		fProcess = process;
	}

	/** What the process writes (output and errors); null before a process was started on it. */
	public synchronized InputStream getInputStream() {
		return fProcess == null ? null : fProcess.getInputStream();
	}

	/** The input of the process; null before a process was started on it. */
	public synchronized OutputStream getOutputStream() {
		return fProcess == null ? null : fProcess.getOutputStream();
	}
}
