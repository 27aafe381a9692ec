/*
 * Stand-in for CDT's GDB session type: what the debugger is connected to.
 */
package org.eclipse.cdt.dsf.gdb.service;

public enum SessionType {
	/** A program started on this machine. */
	LOCAL,
	/** A target reached over a connection. */
	REMOTE,
	/** A core file. */
	CORE
}
