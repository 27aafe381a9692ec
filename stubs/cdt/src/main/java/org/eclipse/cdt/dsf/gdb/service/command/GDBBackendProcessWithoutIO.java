/*
 * Stand-in for DSF-GDB's debugger process without I/O: the debugger in the launch when its
 * console is the full console on the backend's terminal (IGDBBackend.getProcessPty()), so the
 * process itself has no streams to show.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;

public class GDBBackendProcessWithoutIO extends AbstractBackendProcess {

	public GDBBackendProcessWithoutIO(ICommandControlService commandControl, IGDBBackend backend) {
		super(commandControl, backend);
	}

	@Override
	public OutputStream getOutputStream() {
		return OutputStream.nullOutputStream();
	}

	@Override
	public InputStream getInputStream() {
		return InputStream.nullInputStream();
	}

	@Override
	public InputStream getErrorStream() {
		return InputStream.nullInputStream();
	}
}
