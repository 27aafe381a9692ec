/*
 * Stand-in for CDT's MI backend service interface: the debugger process whose MI streams a command
 * control reads and writes.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMIBackend extends IDsfService {

	/** Life cycle of the backend process. */
	public enum State { NOT_INITIALIZED, STARTED, TERMINATED }

	/** Dispatched on the session when the backend process starts or ends. */
	public static class BackendStateChangedEvent {
		private final String fBackendId;
		private final State fState;

		public BackendStateChangedEvent(String backendId, State state) {
			fBackendId = backendId;
			fState = state;
		}

		public String getBackendId() { return fBackendId; }
		public State getState() { return fState; }
	}

	/** A name telling this backend from others of the session. */
	public String getId();

	/** The stream commands are written to. */
	public OutputStream getMIOutputStream();

	/** The stream MI output is read from. */
	public InputStream getMIInputStream();

	public InputStream getMIErrorStream();

	/** Interrupts the target, as Ctrl-C in the debugger's console would. */
	public void interrupt();

	/** Kills the backend process. */
	public void destroy();

	public State getState();

	/** The exit code of the process once it is {@link State#TERMINATED}. */
	public int getExitCode();
}
