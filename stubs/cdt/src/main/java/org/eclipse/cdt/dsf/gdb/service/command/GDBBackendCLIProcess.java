/*
 * Stand-in for DSF-GDB's CLI process: the debugger's console when MI runs on the debugger's own
 * streams. Each line written to the process is run as a CLI command ("-interpreter-exec console")
 * in the context getCliCommandContext() gives; what the debugger prints on its console and target
 * streams, the errors of those commands and the prompt are read from the process.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExecConsole;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConsoleStreamOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MITargetStreamOutput;

public class GDBBackendCLIProcess extends AbstractBackendProcess {

	/** What the console shows, read by the launch's console through getInputStream(). */
	private final ConsoleText fConsoleText = new ConsoleText();

	/** Takes the typed text and sends each line as a command. */
	private final OutputStream fCommandStream = new OutputStream() {
		private final ByteArrayOutputStream fLine = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) throws IOException {
			if (b == '\n') {
				sendCommand(fLine.toString(StandardCharsets.UTF_8).replace("\r", "")); //$NON-NLS-1$ //$NON-NLS-2$
				fLine.reset();
			} else {
				fLine.write(b);
			}
		}
	};

	private final IEventListener fEventListener = new IEventListener() {
		@Override
		public void eventReceived(Object output) {
			if (output instanceof MIOutput) {
				for (MIOOBRecord oob : ((MIOutput) output).getMIOOBRecords()) {
					if (oob instanceof MIConsoleStreamOutput) {
						fConsoleText.append(((MIConsoleStreamOutput) oob).getString());
					} else if (oob instanceof MITargetStreamOutput) {
						fConsoleText.append(((MITargetStreamOutput) oob).getString());
					}
				}
			}
		}
	};

	public GDBBackendCLIProcess(ICommandControlService commandControl, IMIBackend backend) throws IOException {
		super(commandControl, backend);
		commandControl.addEventListener(fEventListener);
		fConsoleText.append(getPrompt());
	}

	/** The context CLI commands run in: the command control's context. */
	protected IDMContext getCliCommandContext() {
		return getCommandControlService().getContext();
	}

	private String getPrompt() {
		return getBackend() instanceof IGDBBackend ? ((IGDBBackend) getBackend()).getPrompt() + ' ' : ""; //$NON-NLS-1$
	}

	private void sendCommand(final String line) {
		try {
			getSession().getExecutor().execute(() -> getCommandControlService().queueCommand(
					new MIInterpreterExecConsole<MIInfo>(getCliCommandContext(), line),
					new DataRequestMonitor<MIInfo>(getSession().getExecutor(), null) {
						@Override
						protected void handleCompleted() {
							if (!isSuccess()) {
								fConsoleText.append(getStatus().getMessage() + '\n');
							}
							fConsoleText.append(getPrompt());
						}
					}));
		} catch (RejectedExecutionException e) {
			fConsoleText.append("The debugger has ended.\n"); //$NON-NLS-1$
		}
	}

	@Override
	public void dispose() {
		getCommandControlService().removeEventListener(fEventListener);
		fConsoleText.close();
		super.dispose();
	}

	@Override
	public OutputStream getOutputStream() {
		return fCommandStream;
	}

	@Override
	public InputStream getInputStream() {
		return fConsoleText;
	}

	/**
	 * Always empty here, and command errors go to the input stream instead. CDT's CLI process
	 * writes the debugger's error output to this stream.
	 */
	@Override
	public InputStream getErrorStream() {
		return InputStream.nullInputStream();
	}

	/** Text appended by the debugger side, read (blocking) by the console until closed. */
	private static class ConsoleText extends InputStream {
		private byte[] fBuffer = new byte[0];
		private int fPos;
		private boolean fClosed;

		synchronized void append(String text) {
			byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
			byte[] buffer = new byte[fBuffer.length - fPos + bytes.length];
			System.arraycopy(fBuffer, fPos, buffer, 0, fBuffer.length - fPos);
			System.arraycopy(bytes, 0, buffer, fBuffer.length - fPos, bytes.length);
			fBuffer = buffer;
			fPos = 0;
			notifyAll();
		}

		@Override
		public synchronized int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			while (fPos == fBuffer.length && !fClosed) {
				try {
					wait();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			if (fPos == fBuffer.length) {
				return -1;
			}
			int n = Math.min(len, fBuffer.length - fPos);
			System.arraycopy(fBuffer, fPos, b, off, n);
			fPos += n;
			return n;
		}

		@Override
		public synchronized void close() {
			fClosed = true;
			notifyAll();
		}
	}
}
