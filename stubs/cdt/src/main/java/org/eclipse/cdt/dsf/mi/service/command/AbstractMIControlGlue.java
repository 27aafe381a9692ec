/*
 * Stand-in for CDT's abstract MI command control, as the glue class the project names (see
 * DESIGN.md). Once startCommandProcessing() is given the backend's MI streams:
 * - each queued MICommand gets the next token and is written, in order, on a writer thread as
 *   "<token><command>" with "--thread"/"--frame" as getTargetThreadId() and isSuspended() decide;
 * - a reader thread parses the backend's MI lines; on the executor, a result record becomes its
 *   command's result (MICommand.getResult) with the out-of-band records read since the previous
 *   result, the command listeners are told, and the request monitor completes (an "^error"
 *   record gives an error status with its msg); a result no command waits for, an async record
 *   (with the stream records just before it) and each stream record go to the event listeners;
 * - the run-control event processor from createMIRunControlEventProcessor() is the first event
 *   and command listener.
 * stopCommandProcessing() (also on end of the backend's output) fails every command not yet
 * answered with "Connection is shut down" and makes the control discard the backend's further
 * output, which it reports with an MpdDiscardingStateChangeEvent. A subclass supplies getId()
 * and the root context, and calls startCommandProcessing() with the backend's MI streams.
 */
package org.eclipse.cdt.dsf.mi.service.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfLog;
import org.eclipse.cdt.dsf.concurrent.DsfRunnable;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandListener;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.*;
import org.eclipse.cdt.dsf.mi.service.events.MpdDiscardingStateChangeEvent;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public abstract class AbstractMIControlGlue extends AbstractDsfService implements ICommandControlService {

	/** The status message of commands that find the connection to the backend down. */
	public static final String CONNECTION_SHUT_DOWN = "Connection is shut down";

	/** A queued command: its token, the text written and the monitor its result completes. */
	private static class CommandHandle<V extends ICommandResult> implements ICommandToken {
		final ICommand<V> fCommand;
		final DataRequestMonitor<V> fRequestMonitor;
		final int fToken;
		String fText;

		CommandHandle(ICommand<V> command, DataRequestMonitor<V> rm, int token) {
			fCommand = command;
			fRequestMonitor = rm;
			fToken = token;
		}

		@Override
		public ICommand<? extends ICommandResult> getCommand() {
			return fCommand;
		}

		@Override
		public String toString() {
			return fToken + fCommand.toString();
		}
	}

	private static final CommandHandle<?> END_OF_QUEUE = new CommandHandle<MIInfo>(null, null, -1);

	private final CommandFactory fCommandFactory;
	private final boolean fUseThreadAndFrameOptions;
	private ICommandControlDMContext fControlDmc;
	private final List<ICommandListener> fCommandListeners = new CopyOnWriteArrayList<ICommandListener>();
	private final List<IEventListener> fEventListeners = new CopyOnWriteArrayList<IEventListener>();
	/** Commands written or waiting to be written, by token, until their result arrives. */
	private final Map<Integer, CommandHandle<?>> fPending = new LinkedHashMap<Integer, CommandHandle<?>>();
	private final LinkedBlockingQueue<CommandHandle<?>> fTxQueue = new LinkedBlockingQueue<CommandHandle<?>>();
	private int fNextToken = 1;
	private volatile boolean fStarted;
	private volatile boolean fStopped;
	private boolean fDiscardingEvents;
	private IEventProcessor fRunControlEventProcessor;
	private String fCurrentThreadId;
	private int fCurrentStackLevel = -1;

	/**
	 * @param useThreadAndFrameOptions whether commands get "--thread"/"--frame" options (else the
	 *        backend's current thread and frame apply)
	 */
	public AbstractMIControlGlue(DsfSession session, boolean useThreadAndFrameOptions, CommandFactory factory) {
		super(session);
		fUseThreadAndFrameOptions = useThreadAndFrameOptions;
		fCommandFactory = factory;
	}

	public CommandFactory getCommandFactory() {
		return fCommandFactory;
	}

	/** The root context of the session's model, made once by createComandControlContext(). */
	@Override
	public ICommandControlDMContext getContext() {
		if (fControlDmc == null) {
			fControlDmc = createComandControlContext();
		}
		return fControlDmc;
	}

	protected abstract ICommandControlDMContext createComandControlContext();

	/** The processor that turns backend output into run-control events. */
	protected IEventProcessor createMIRunControlEventProcessor(AbstractMIControlGlue connection, ICommandControlDMContext controlDmc) {
		return new MIRunControlEventProcessorGlue(connection, controlDmc);
	}

	BundleContext getControlBundleContext() {
		return getBundleContext();
	}

	@Override
	public boolean isActive() {
		return fStarted && !fStopped;
	}

	// ---- thread and frame of commands ----

	/** The thread a command is sent to: by default the thread of its context, or null. */
	protected String getTargetThreadId(MICommand<MIInfo> command) {
		IMIExecutionDMContext execDmc = DMContexts.getAncestorOfType(command.getContext(), IMIExecutionDMContext.class);
		return execDmc != null ? execDmc.getThreadId() : null;
	}

	/** Whether the target of the context is suspended (only then do its frames exist). */
	protected boolean isSuspended(IDMContext targetContext) {
		IRunControl runControl = getServicesTracker().getService(IRunControl.class);
		return runControl == null || runControl.isSuspended(DMContexts.getAncestorOfType(targetContext, IExecutionDMContext.class));
	}

	/** The backend reported (=thread-selected, *stopped) which thread is its current one. */
	public void setCurrentThreadLevel(String threadId) {
		fCurrentThreadId = threadId;
	}

	/** The backend's current frame is the innermost one again (after a stop or a selection). */
	public void resetCurrentStackLevel() {
		fCurrentStackLevel = 0;
	}

	/** The backend's current thread as last reported, or null. */
	public String getCurrentThreadLevel() {
		return fCurrentThreadId;
	}

	/** The level of the backend's current frame as last reported, or -1 when not known. */
	public int getCurrentStackLevel() {
		return fCurrentStackLevel;
	}

	@SuppressWarnings("unchecked")
	private String commandText(MICommand<?> command) {
		// With thread and frame options off, this stub sends the command as it is, so it runs on
		// the backend's current thread and frame. CDT's control instead writes thread and frame
		// selection commands ahead of it when these differ from the current ones.
		if (!fUseThreadAndFrameOptions || !command.supportsThreadAndFrameOptions()) {
			return command.constructCommand();
		}
		String threadId = getTargetThreadId((MICommand<MIInfo>) command);
		int frame = -1;
		IFrameDMContext frameDmc = DMContexts.getAncestorOfType(command.getContext(), IFrameDMContext.class);
		if (frameDmc != null && isSuspended(command.getContext())) {
			frame = frameDmc.getLevel();
			if (threadId == null) {
				// --frame goes with --thread: a frame without a thread is one of the current thread.
				threadId = fCurrentThreadId;
			}
		}
		return command.constructCommand(threadId, frame);
	}

	// ---- the queue ----

	@Override
	public <V extends ICommandResult> ICommandToken queueCommand(ICommand<V> command, DataRequestMonitor<V> rm) {
		CommandHandle<V> handle;
		synchronized (fPending) {
			handle = new CommandHandle<V>(command, rm, fNextToken++);
		}
		if (!(command instanceof MICommand<?>)) {
			rm.done(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not an MI command: " + command, null));
			return handle;
		}
		if (fStopped) {
			rm.done(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INVALID_STATE, CONNECTION_SHUT_DOWN, null));
			return handle;
		}
		handle.fText = handle.fToken + commandText((MICommand<?>) command);
		synchronized (fPending) {
			fPending.put(handle.fToken, handle);
		}
		fTxQueue.add(handle);
		return handle;
	}

	/**
	 * Starts the writer and reader threads on the backend's MI streams (inStream: what the
	 * backend writes; outStream: what it reads). Commands queued before are written first.
	 */
	protected void startCommandProcessing(InputStream inStream, OutputStream outStream) {
		fRunControlEventProcessor = createMIRunControlEventProcessor(this, getContext());
		fEventListeners.add(0, fRunControlEventProcessor);
		fCommandListeners.add(0, fRunControlEventProcessor);
		fStarted = true;
		String session = getSession().getId();
		Thread tx = new Thread(() -> writeCommands(outStream), "MI TX Thread " + session);
		Thread rx = new Thread(() -> readOutput(inStream), "MI RX Thread " + session);
		tx.setDaemon(true);
		rx.setDaemon(true);
		tx.start();
		rx.start();
	}

	private void writeCommands(OutputStream out) {
		try {
			while (true) {
				CommandHandle<?> handle = fTxQueue.take();
				if (handle == END_OF_QUEUE || fStopped) {
					return;
				}
				out.write((handle.fText + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			onExecutor(() -> stopCommandProcessing());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void readOutput(InputStream in) {
		List<MIOOBRecord> sinceResult = new ArrayList<MIOOBRecord>();
		List<MIStreamRecord> streamsSinceRecord = new ArrayList<MIStreamRecord>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while (!fStopped && (line = reader.readLine()) != null) {
				Object record = MIParser.parseLine(line);
				if (record instanceof MIResultRecord) {
					MIOutput output = new MIOutput((MIResultRecord) record, sinceResult.toArray(new MIOOBRecord[sinceResult.size()]));
					sinceResult.clear();
					streamsSinceRecord.clear();
					onExecutor(() -> processResult(output));
				} else if (record instanceof MIStreamRecord) {
					MIStreamRecord stream = (MIStreamRecord) record;
					sinceResult.add(stream);
					streamsSinceRecord.add(stream);
					MIOutput output = new MIOutput(null, new MIOOBRecord[] { stream });
					onExecutor(() -> processEvent(output));
				} else if (record instanceof MIAsyncRecord) {
					sinceResult.add((MIAsyncRecord) record);
					MIOutput output = new MIOutput(null, new MIOOBRecord[] { (MIAsyncRecord) record },
							streamsSinceRecord.toArray(new MIStreamRecord[streamsSinceRecord.size()]));
					streamsSinceRecord.clear();
					onExecutor(() -> processEvent(output));
				}
			}
		} catch (IOException e) {
			// the backend's output ended badly: as at its end
		}
		onExecutor(() -> stopCommandProcessing());
	}

	private void onExecutor(Runnable runnable) {
		try {
			getExecutor().execute(new DsfRunnable() {
				@Override
				public void run() {
					runnable.run();
				}
			});
		} catch (RejectedExecutionException e) {
			// the session is gone: nobody waits for the output any more
		}
	}

	@SuppressWarnings("unchecked")
	private void processResult(MIOutput output) {
		if (fDiscardingEvents) {
			return;
		}
		MIResultRecord rr = output.getMIResultRecord();
		CommandHandle<?> handle;
		synchronized (fPending) {
			handle = rr.getToken() >= 0 ? fPending.remove(rr.getToken()) : null;
		}
		if (handle == null) {
			processEvent(output);
			return;
		}
		DataRequestMonitor<MIInfo> rm = (DataRequestMonitor<MIInfo>) handle.fRequestMonitor;
		MIInfo info;
		try {
			info = ((MICommand<?>) handle.fCommand).getResult(output);
		} catch (RuntimeException e) {
			rm.done(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
					"Failed to read the reply to " + handle.fText + ": " + rr, e));
			return;
		}
		// In this stub, command listeners hear only commandDone. CDT's control also tells them
		// when a command is queued and when it is sent (commandQueued, commandSent).
		for (ICommandListener listener : fCommandListeners) {
			try {
				listener.commandDone(handle, info);
			} catch (RuntimeException e) {
				DsfLog.log(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, "Command listener failed on " + rr, e));
			}
		}
		rm.setData(info);
		if (info.isError()) {
			rm.setStatus(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, info.getErrorMsg(), null));
		}
		rm.done();
	}

	private void processEvent(MIOutput output) {
		if (fDiscardingEvents) {
			return;
		}
		for (IEventListener listener : fEventListeners) {
			try {
				listener.eventReceived(output);
			} catch (RuntimeException e) {
				DsfLog.log(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, "Event listener failed on " + output, e));
			}
		}
	}

	/**
	 * Stops talking to the backend: commands not answered yet fail, further output is discarded
	 * and the event processor is disposed. Runs on the executor; later calls do nothing.
	 */
	protected void stopCommandProcessing() {
		if (fStopped) {
			return;
		}
		fStopped = true;
		fTxQueue.add(END_OF_QUEUE);
		List<CommandHandle<?>> unanswered;
		synchronized (fPending) {
			unanswered = new ArrayList<CommandHandle<?>>(fPending.values());
			fPending.clear();
		}
		for (CommandHandle<?> handle : unanswered) {
			handle.fRequestMonitor.done(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INVALID_STATE, CONNECTION_SHUT_DOWN, null));
		}
		setDiscardingEvents(true);
		if (fRunControlEventProcessor != null) {
			fEventListeners.remove(fRunControlEventProcessor);
			fCommandListeners.remove(fRunControlEventProcessor);
			fRunControlEventProcessor.dispose();
		}
	}

	/** Whether the control drops the backend's output instead of handing it on. */
	protected boolean isDiscardingEvents() {
		return fDiscardingEvents;
	}

	/** Changes the discarding state, reporting a change with an MpdDiscardingStateChangeEvent. */
	protected void setDiscardingEvents(boolean discarding) {
		if (fDiscardingEvents != discarding) {
			fDiscardingEvents = discarding;
			getSession().dispatchEvent(new MpdDiscardingStateChangeEvent(getContext(), discarding), getProperties());
		}
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		stopCommandProcessing();
		super.shutdown(rm);
	}

	// ---- listeners ----

	@Override
	public void addCommandListener(ICommandListener listener) {
		fCommandListeners.add(listener);
	}

	@Override
	public void removeCommandListener(ICommandListener listener) {
		fCommandListeners.remove(listener);
	}

	@Override
	public void addEventListener(IEventListener listener) {
		fEventListeners.add(listener);
	}

	@Override
	public void removeEventListener(IEventListener listener) {
		fEventListeners.remove(listener);
	}
}
