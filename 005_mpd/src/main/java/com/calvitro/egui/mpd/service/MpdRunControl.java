package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.events.MIThreadSelectedEvent;
import com.calvitro.egui.mpd.service.command.events.MpdPlatformFinishedEvent;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIRunControl;
import org.eclipse.cdt.dsf.mi.service.MIBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.events.MIBreakpointHitEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MISignalEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * Run control of MPD sessions. The processors of a platform run and stop together, so the run
 * state is the platform's: resume and suspend act on the whole platform, and the resumed and
 * suspended events are platform events on the platform (command control) context that name the
 * execution contexts that triggered them. It also follows the active processor: the one last
 * selected in the Debug view or in mpd, or the one that stopped last.
 */
public class MpdRunControl extends AbstractDsfService implements IMIRunControl, IMpdRunControl {

	/** A change of the platform's run state, with the reason and the contexts that caused it. */
	@Immutable
	private static class PlatformStateEvent extends AbstractDMEvent<IExecutionDMContext> {
		private final StateChangeReason fReason;
		private final IExecutionDMContext[] fTriggeringContexts;

		PlatformStateEvent(IContainerDMContext platform, StateChangeReason reason, IExecutionDMContext[] triggeringContexts) {
			super(platform);
			fReason = reason;
			fTriggeringContexts = triggeringContexts;
		}

		public StateChangeReason getReason() {
			return fReason;
		}

		public IExecutionDMContext[] getTriggeringContexts() {
			return fTriggeringContexts;
		}
	}

	@Immutable
	private static class PlatformResumedEvent extends PlatformStateEvent implements IPlatformResumedDMEvent {
		PlatformResumedEvent(IContainerDMContext platform, StateChangeReason reason, IExecutionDMContext[] triggeringContexts) {
			super(platform, reason, triggeringContexts);
		}
	}

	@Immutable
	private static class PlatformSuspendedEvent extends PlatformStateEvent implements IPlatformSuspendedDMEvent {
		PlatformSuspendedEvent(IContainerDMContext platform, StateChangeReason reason, IExecutionDMContext[] triggeringContexts) {
			super(platform, reason, triggeringContexts);
		}
	}

	@Immutable
	private static class PlatformBreakpointHitEvent extends PlatformSuspendedEvent
			implements IPlatformBreakpointHitDMEvent {
		private final IBreakpointDMContext[] fBreakpoints;

		PlatformBreakpointHitEvent(IContainerDMContext platform, IExecutionDMContext[] triggeringContexts, IBreakpointDMContext[] breakpoints) {
			super(platform, StateChangeReason.BREAKPOINT, triggeringContexts);
			fBreakpoints = breakpoints;
		}

		@Override
		public IBreakpointDMContext[] getBreakpoints() {
			return fBreakpoints;
		}
	}

	@Immutable
	private static class ExecutionData implements IExecutionDMData {
		private final StateChangeReason fReason;

		ExecutionData(StateChangeReason reason) {
			fReason = reason;
		}

		@Override
		public StateChangeReason getStateChangeReason() {
			return fReason;
		}
	}

	/** Steps that need the target to accept commands, and the monitor they complete. */
	private static class TargetAvailableOperation {
		final Sequence.Step[] fSteps;
		final RequestMonitor fRm;

		TargetAvailableOperation(Sequence.Step[] steps, RequestMonitor rm) {
			fSteps = steps;
			fRm = rm;
		}
	}

	/** How long (ms) executeWithTargetAvailable waits for the platform to stop. */
	private static final int INTERRUPT_TIMEOUT = 5000;

	private ICommandControlService fConnection;
	private MpdCommandFactory fCommandFactory;
	private IGDBBackend fBackend;

	/** mpd connects to a platform that has not started to simulate, so it starts suspended. */
	private boolean fSuspended = true;
	/** A resume was sent and its "^running" has not come yet. */
	private boolean fResumePending;
	/**
	 * Whether the last resume was a step; only read while running, see isStepping.
	 */
	private boolean fStepping;
	/** The simulation ended: the platform cannot run again. */
	private boolean fPlatformFinished;
	private StateChangeReason fStateChangeReason = StateChangeReason.UNKNOWN;
	/**
	 * Null until a thread is selected or stops.
	 */
	private IMIExecutionDMContext fActiveThread;

	/** A simulate request asked that breakpoints do not stop the run it started. */
	private boolean fNoBreakRun;

	private final List<TargetAvailableOperation> fTargetAvailableOperations = new ArrayList<TargetAvailableOperation>();
	/**
	 * True from the first call until its queue empties or the interrupt fails; calls made
	 * meanwhile only add their steps.
	 */
	private boolean fExecuteWithTargetAvailableActive;
	/** The stop of an interrupt made for executeWithTargetAvailable, and the resume after it, are not reported. */
	private boolean fHideNextStop;
	private boolean fHideNextResume;

	public MpdRunControl(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return MpdPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				// Services are looked up only once the base initialization succeeded; a failure
				// goes to rm as it is.
				doInitialize(rm);
			}
		});
	}

	private void doInitialize(RequestMonitor rm) {
		fConnection = getServicesTracker().getService(ICommandControlService.class);
		fCommandFactory = getServicesTracker().getService(IMpdCommandControl.class).getCommandFactory();
		fBackend = getServicesTracker().getService(IGDBBackend.class);
		// The eventDispatched handlers below keep the run state; without this listener it would
		// never change.
		getSession().addServiceEventListener(this, null);
		// Callers look it up by this class too, for the members the interfaces do not have.
		register(new String[] { IRunControl.class.getName(), IMIRunControl.class.getName(),
				IMpdRunControl.class.getName(), MpdRunControl.class.getName() }, new Hashtable<String, String>());
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		// Undoes doInitialize before the base shutdown.
		getSession().removeServiceEventListener(this);
		unregister();
		super.shutdown(rm);
	}

	private IContainerDMContext getPlatformContext() {
		// The command control context is the platform.
		return (IContainerDMContext) fConnection.getContext();
	}

	private static Status error(int code, String message) {
		return new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, code, message, null);
	}

	// ---- state ----

	@Override
	public boolean isSuspended(IExecutionDMContext context) {
		// Every context of the platform reports the platform's one run state.
		return fSuspended;
	}

	@Override
	public boolean isStepping(IExecutionDMContext context) {
		return !fSuspended && fStepping;
	}

	@Override
	public boolean isTargetAcceptingCommands() {
		// Between sending a resume and its "^running" the target is still stopped but must not get
		// commands.
		return fSuspended && !fResumePending;
	}

	public boolean isExecuteWithTargetAvailableActive() {
		return fExecuteWithTargetAvailableActive;
	}

	private boolean canRun() {
		// After the simulation ends the target may still accept commands, but never runs again.
		return isTargetAcceptingCommands() && !fPlatformFinished;
	}

	@Override
	public void getExecutionData(IExecutionDMContext dmc, DataRequestMonitor<IExecutionDMData> rm) {
		// The reason of the platform's last change, whatever context is asked.
		rm.setData(new ExecutionData(fStateChangeReason));
		rm.done();
	}

	@Override
	public void getExecutionContexts(IContainerDMContext containerDmc, final DataRequestMonitor<IExecutionDMContext[]> rm) {
		IMpdProcesses processes = getServicesTracker().getService(IMpdProcesses.class);
		// Only the execution contexts among the processes are returned; the others are dropped.
		processes.getProcessesBeingDebugged(containerDmc, new DataRequestMonitor<IDMContext[]>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				List<IExecutionDMContext> contexts = new ArrayList<IExecutionDMContext>();
				for (IDMContext dmc : getData()) {
					if (dmc instanceof IExecutionDMContext) {
						contexts.add((IExecutionDMContext) dmc);
					}
				}
				rm.done(contexts.toArray(new IExecutionDMContext[contexts.size()]));
			}
		});
	}

	// ---- active thread ----

	public IDMContext getActiveThread() {
		return fActiveThread;
	}

	/**
	 * The name of the processor of the active thread, or null when there is none.
	 */
	public String getActiveProcessorName() {
		// A processor name on the container wins; otherwise the thread's own name stands for it.
		IMpdProcesses.IMpdContainerDMContext container = DMContexts.getAncestorOfType(fActiveThread,
				IMpdProcesses.IMpdContainerDMContext.class);
		if (container != null && container.getProcessorName() != null) {
			return container.getProcessorName();
		}
		if (fActiveThread instanceof IMpdProcesses.IMpdExecutionDMContext) {
			return ((IMpdProcesses.IMpdExecutionDMContext) fActiveThread).getThreadName();
		}
		return null;
	}

	/**
	 * Makes the thread of dmc (a thread, a frame, or a processor container and so its thread) the
	 * active one; with selectInBackend, mpd selects it too, so that console commands go to it.
	 * Other contexts leave the active thread as it is.
	 */
	public void setActiveThread(IDMContext dmc, boolean selectInBackend, RequestMonitor rm) {
		IMIExecutionDMContext thread = DMContexts.getAncestorOfType(dmc, IMIExecutionDMContext.class);
		if (thread == null) {
			IMpdProcesses.IMpdContainerDMContext container = DMContexts.getAncestorOfType(dmc,
					IMpdProcesses.IMpdContainerDMContext.class);
			IMpdProcesses processes = getServicesTracker().getService(IMpdProcesses.class);
			if (container != null && processes != null) {
				// A container stands for its first thread; with no threads the active thread stays
				// as it is.
				IMIExecutionDMContext[] threads = processes.getExecutionContexts(container);
				if (threads.length > 0) {
					thread = threads[0];
				}
			}
		}
		// Choosing the thread that is already active sends nothing to mpd.
		if (thread == null || thread.equals(fActiveThread)) {
			rm.done();
			return;
		}
		// Set before mpd confirms: if the select fails, the thread stays active and rm gets the
		// error.
		fActiveThread = thread;
		if (!selectInBackend) {
			rm.done();
			return;
		}
		fConnection.queueCommand(fCommandFactory.createMIThreadSelect(thread, thread.getThreadId()),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	// ---- resume and suspend ----

	@Override
	public void canResume(IExecutionDMContext context, DataRequestMonitor<Boolean> rm) {
		rm.done(canRun());
	}

	@Override
	public void resume(IExecutionDMContext context, RequestMonitor rm) {
		if (!canRun()) {
			rm.done(error(10003, "The platform cannot be resumed now.")); //$NON-NLS-1$
			return;
		}
		doResume(context, rm);
	}

	private void doResume(IExecutionDMContext context, final RequestMonitor rm) {
		// Set before queueing, so isTargetAcceptingCommands is false at once and no further
		// command is sent before "^running".
		fResumePending = true;
		fConnection.queueCommand(fCommandFactory.createMIExecContinue(context),
				new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
					@Override
					protected void handleError() {
						fResumePending = false;
						// A resume that fails produces no "^running", so a pending hide must not
						// swallow the next real resume.
						fHideNextResume = false;
						super.handleError();
					}
				});
	}

	@Override
	public void canSuspend(IExecutionDMContext context, DataRequestMonitor<Boolean> rm) {
		rm.done(!fSuspended && !fPlatformFinished);
	}

	/**
	 * Interrupts the simulation; the stop it causes is reported as a suspended event.
	 */
	@Override
	public void suspend(IExecutionDMContext context, RequestMonitor rm) {
		if (fSuspended || fPlatformFinished) {
			rm.done(error(10003, "The platform is not running.")); //$NON-NLS-1$
			return;
		}
		// Returns at once; the stop arrives later as an MIStoppedEvent, which sets fSuspended.
		fBackend.interrupt();
		rm.done();
	}

	// ---- step ----

	@Override
	public void canStep(IExecutionDMContext context, StepType stepType, DataRequestMonitor<Boolean> rm) {
		// A step needs a thread; a platform context alone cannot step.
		rm.done(canRun() && DMContexts.getAncestorOfType(context, IMIExecutionDMContext.class) != null);
	}

	/**
	 * Steps the processor of the context; the other processors stay where they are.
	 */
	@Override
	public void step(IExecutionDMContext context, StepType stepType, RequestMonitor rm) {
		IMIExecutionDMContext thread = DMContexts.getAncestorOfType(context, IMIExecutionDMContext.class);
		if (!canRun() || thread == null) {
			rm.done(error(10003, "The processor cannot step now.")); //$NON-NLS-1$
			return;
		}
		ICommand<MIInfo> command;
		switch (stepType) {
		case STEP_OVER:
			command = fCommandFactory.createMIExecNext(thread);
			break;
		case STEP_INTO:
			command = fCommandFactory.createMIExecStep(thread);
			break;
		case INSTRUCTION_STEP_OVER:
			command = fCommandFactory.createMIExecNextInstruction(thread);
			break;
		case INSTRUCTION_STEP_INTO:
			command = fCommandFactory.createMIExecStepInstruction(thread);
			break;
		default:
			// Any other step type finishes the frame of the context, or acts on the thread when
			// the context has no frame.
			IFrameDMContext frame = DMContexts.getAncestorOfType(context, IFrameDMContext.class);
			command = fCommandFactory.createMIExecFinish(frame != null ? frame : thread);
			break;
		}
		// The stepped processor becomes active before it stops, without selecting it in mpd.
		fActiveThread = thread;
		fResumePending = true;
		fConnection.queueCommand(command, new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
			@Override
			protected void handleError() {
				fResumePending = false;
				super.handleError();
			}
		});
	}

	// ---- simulate ----

	@Override
	public void canSimulateCount(IExecutionDMContext ctx, DataRequestMonitor<Boolean> rm) {
		rm.done(canRun());
	}

	@Override
	public void simulateCount(IExecutionDMContext ctx, long count, boolean noBreak, DataRequestMonitor<Object> rm) {
		simulate(ctx, fCommandFactory.createMpdBreakIcount(ctx, count, false), noBreak, rm);
	}

	@Override
	public void canSimulateSeconds(IExecutionDMContext ctx, DataRequestMonitor<Boolean> rm) {
		rm.done(canRun());
	}

	@Override
	public void simulateSeconds(IExecutionDMContext ctx, double seconds, boolean noBreak, DataRequestMonitor<Object> rm) {
		simulate(ctx, fCommandFactory.createMpdBreakTime(ctx, seconds, false), noBreak, rm);
	}

	/**
	 * Sets the stop (a relative instruction count or time) and resumes the platform.
	 */
	private void simulate(final IExecutionDMContext ctx, ICommand<MIInfo> setStop, final boolean noBreak, final DataRequestMonitor<Object> rm) {
		if (!canRun()) {
			rm.done(error(10003, "The platform cannot be resumed now.")); //$NON-NLS-1$
			return;
		}
		fConnection.queueCommand(setStop, new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				// Set only once the stop is in place, so a failed setStop leaves the run mode as
				// it was.
				fNoBreakRun = noBreak;
				doResume(ctx, rm);
			}
		});
	}

	// ---- executeWithTargetAvailable ----

	/**
	 * Runs the steps while the target accepts commands: a running platform is interrupted first
	 * and resumed afterwards, without reporting that stop and resume. Requests made meanwhile run
	 * in the same window.
	 */
	@Override
	public void executeWithTargetAvailable(IDMContext ctx, Sequence.Step[] steps, RequestMonitor rm) {
		// Added before the check, so a call made while a window is open runs in that window.
		fTargetAvailableOperations.add(new TargetAvailableOperation(steps, rm));
		if (fExecuteWithTargetAvailableActive) {
			return;
		}
		fExecuteWithTargetAvailableActive = true;
		// Already stopped: runs now, and the platform is left stopped afterwards.
		if (isTargetAcceptingCommands()) {
			runTargetAvailableOperations(false);
			return;
		}
		// Set before interrupting, so the stop the interrupt causes is not reported.
		fHideNextStop = true;
		fBackend.interruptAndWait(INTERRUPT_TIMEOUT, new RequestMonitor(getExecutor(), null) {
			@Override
			protected void handleSuccess() {
				runTargetAvailableOperations(true);
			}

			@Override
			protected void handleError() {
				// Every queued operation fails with the interrupt's status, those added while
				// waiting too.
				fHideNextStop = false;
				fExecuteWithTargetAvailableActive = false;
				for (TargetAvailableOperation op : fTargetAvailableOperations) {
					op.fRm.done(getStatus());
				}
				fTargetAvailableOperations.clear();
			}
		});
	}

	private void runTargetAvailableOperations(final boolean restore) {
		if (fTargetAvailableOperations.isEmpty()) {
			fExecuteWithTargetAvailableActive = false;
			// Resumes only when this window interrupted the platform and it can still run; the
			// simulation may have finished meanwhile.
			if (restore && canRun()) {
				fHideNextResume = true;
				// Resumes from the active thread when there is one, else from the platform.
				doResume(fActiveThread != null ? fActiveThread : getPlatformContext(),
						new RequestMonitor(getExecutor(), null) {
							@Override
							protected void handleError() {
								MpdPlugin.log(getStatus());
							}
						});
			}
			return;
		}
		// One operation at a time, in the order added; each completion starts the next, so
		// operations added meanwhile run before the resume.
		final TargetAvailableOperation op = fTargetAvailableOperations.remove(0);
		getExecutor().execute(new Sequence(getExecutor(), new RequestMonitor(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				// Each caller gets its own operation's status; a failure does not stop the
				// operations after it.
				op.fRm.done(getStatus());
				runTargetAvailableOperations(restore);
			}
		}) {
			@Override
			public Step[] getSteps() {
				return op.fSteps;
			}
		});
	}

	// ---- events ----

	@DsfServiceEventHandler
	public void eventDispatched(MIRunningEvent e) {
		// "^running" may be reported more than once for one resume.
		if (!fSuspended && !fResumePending) {
			return;
		}
		// Also reached while suspended with no resume pending, as for a resume this service did
		// not send.
		fSuspended = false;
		fResumePending = false;
		// Type 0 is a continue; the others are the kinds of step.
		fStepping = e.getType() != 0;
		fStateChangeReason = fStepping ? StateChangeReason.STEP : StateChangeReason.USER_REQUEST;
		// The state is updated first, so a hidden resume still counts as running.
		if (fHideNextResume) {
			fHideNextResume = false;
			return;
		}
		getSession().dispatchEvent(new PlatformResumedEvent(getPlatformContext(), fStateChangeReason,
				new IExecutionDMContext[] { e.getDMContext() }), getProperties());
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIStoppedEvent e) {
		IExecutionDMContext stopped = e.getDMContext();
		// Every stop suspends the whole platform and ends any pending resume.
		fSuspended = true;
		fResumePending = false;
		fStepping = false;
		// The interrupt's stop leaves the active thread and the reason as they were.
		if (fHideNextStop) {
			fHideNextStop = false;
			return;
		}
		// With fSuspended just set and no resume pending, canRun is false only when the simulation
		// has finished.
		if (fNoBreakRun && e instanceof MIBreakpointHitEvent && canRun()) {
			// The simulate request asked to run through breakpoints.
			doResume(stopped, new RequestMonitor(getExecutor(), null) {
				@Override
				protected void handleError() {
					MpdPlugin.log(getStatus());
				}
			});
			// Setting this after queueing the resume is in time: its reply and "^running" are
			// handled on this executor after this handler returns.
			fHideNextResume = true;
			return;
		}
		// Any reported stop ends the no-break run.
		fNoBreakRun = false;
		if (stopped instanceof IMIExecutionDMContext) {
			fActiveThread = (IMIExecutionDMContext) stopped;
		}
		// A stop without a context is still reported, with no triggering contexts.
		IExecutionDMContext[] triggers = stopped != null ? new IExecutionDMContext[] { stopped } : new IExecutionDMContext[0];
		if (e instanceof MIBreakpointHitEvent) {
			fStateChangeReason = StateChangeReason.BREAKPOINT;
			IBreakpointDMContext[] breakpoints = new IBreakpointDMContext[0];
			MIBreakpoints breakpointsService = getServicesTracker().getService(MIBreakpoints.class);
			IBreakpointsTargetDMContext target = DMContexts.getAncestorOfType(stopped, IBreakpointsTargetDMContext.class);
			// Without the breakpoints service or a breakpoints target, the event names no
			// breakpoint.
			if (breakpointsService != null && target != null) {
				breakpoints = new IBreakpointDMContext[] { new MIBreakpoints.MIBreakpointDMContext(breakpointsService,
						new IDMContext[] { target }, ((MIBreakpointHitEvent) e).getNumber()) };
			}
			getSession().dispatchEvent(new PlatformBreakpointHitEvent(getPlatformContext(), triggers, breakpoints),
					getProperties());
			return;
		}
		// A signal takes precedence over the stop record's reason.
		fStateChangeReason = e instanceof MISignalEvent ? StateChangeReason.SIGNAL : reasonOf(e);
		getSession().dispatchEvent(new PlatformSuspendedEvent(getPlatformContext(), fStateChangeReason, triggers),
				getProperties());
	}

	/**
	 * The end of a step, or a watchpoint, from the "reason" of the stop record; other stops (such
	 * as the instruction count or time a simulate request set) have no reason of their own.
	 */
	private static StateChangeReason reasonOf(MIStoppedEvent e) {
		for (MIResult result : e.getResults()) {
			if (result.getVariable().equals("reason") && result.getMIValue() instanceof MIConst) { //$NON-NLS-1$
				String reason = ((MIConst) result.getMIValue()).getString();
				if (reason.equals("end-stepping-range") || reason.equals("function-finished")) { //$NON-NLS-1$ //$NON-NLS-2$
					return StateChangeReason.STEP;
				}
				// Matches the plain, read and access watchpoint reasons of GDB/MI.
				if (reason.endsWith("watchpoint-trigger")) { //$NON-NLS-1$
					return StateChangeReason.WATCHPOINT;
				}
			}
		}
		return StateChangeReason.UNKNOWN;
	}

	@DsfServiceEventHandler
	public void eventDispatched(MpdPlatformFinishedEvent e) {
		// Nothing here clears this, so once the simulation ends, resume, step and simulate are
		// refused for good.
		fPlatformFinished = true;
		fSuspended = true;
		fResumePending = false;
		fStepping = false;
		fNoBreakRun = false;
		fStateChangeReason = StateChangeReason.CONTAINER;
		getSession().dispatchEvent(new PlatformSuspendedEvent(getPlatformContext(), fStateChangeReason,
				new IExecutionDMContext[0]), getProperties());
	}

	/**
	 * mpd selected another processor (from its console, or by a stop).
	 */
	@DsfServiceEventHandler
	public void eventDispatched(MIThreadSelectedEvent e) {
		IMpdProcesses processes = getServicesTracker().getService(IMpdProcesses.class);
		// An event without a new thread ID leaves the active thread as it is.
		if (processes != null && e.getNewThreadId() != null) {
			// The implementation takes the group id before the thread id, as the event processor calls it.
			fActiveThread = processes.createExecutionContext(fConnection.getContext(), e.getNewGroupId(), e.getNewThreadId());
		}
	}
}
