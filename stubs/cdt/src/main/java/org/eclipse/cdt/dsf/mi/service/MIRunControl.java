/*
 * Stand-in for CDT's MI run control (all-stop): follows the backend's running and stopped events,
 * dispatching the resumed and suspended events; resumes and steps with -exec-* commands, suspends
 * by interrupting the backend, and runs steps that need a stopped target by interrupting it for
 * them and resuming it after.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.events.MIBreakpointHitEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MISignalEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Keeps one fSuspended flag, set by the MIRunningEvent and MIStoppedEvent handlers, which answers
 * for every context alike and gates resume, step and queueRunCommand. executeWithTargetAvailable
 * parks its steps in fWhenStopped, and the stopped handler runs them after it dispatches
 * SuspendedEvent. The target is then continued, and the request reports the steps' status if they
 * failed, or the continue's status if they succeeded.
 */
public class MIRunControl extends AbstractDsfService implements IMIRunControl {

	public static class SuspendedEvent extends AbstractDMEvent<IExecutionDMContext> implements IContainerSuspendedDMEvent {
		private final StateChangeReason fReason;

		public SuspendedEvent(IExecutionDMContext ctx, StateChangeReason reason) {
			super(ctx);
			fReason = reason;
		}

		@Override public StateChangeReason getReason() { return fReason; }
		@Override public IExecutionDMContext[] getTriggeringContexts() { return new IExecutionDMContext[] { getDMContext() }; }
	}

	public static class ResumedEvent extends AbstractDMEvent<IExecutionDMContext> implements IContainerResumedDMEvent {
		private final StateChangeReason fReason;

		public ResumedEvent(IExecutionDMContext ctx, StateChangeReason reason) {
			super(ctx);
			fReason = reason;
		}

		@Override public StateChangeReason getReason() { return fReason; }
		@Override public IExecutionDMContext[] getTriggeringContexts() { return new IExecutionDMContext[] { getDMContext() }; }
	}

	private IMICommandControl fConnection;
	// A debugger with nothing running takes commands
	private boolean fSuspended = true;
	private boolean fStepping;
	private StateChangeReason fStateChangeReason = StateChangeReason.UNKNOWN;
	/** Work waiting for the target to stop (executeWithTargetAvailable). */
	private final List<Runnable> fWhenStopped = new ArrayList<Runnable>();

	public MIRunControl(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIRunControl.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				fConnection = getServicesTracker().getService(IMICommandControl.class);
				getSession().addServiceEventListener(MIRunControl.this, null);
				register(new String[] { IRunControl.class.getName(), IMIRunControl.class.getName(), MIRunControl.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		getSession().removeServiceEventListener(this);
		super.shutdown(rm);
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIRunningEvent e) {
		fSuspended = false;
		fStepping = e.getType() != MIRunningEvent.CONTINUE;
		fStateChangeReason = fStepping ? StateChangeReason.STEP : StateChangeReason.USER_REQUEST;
		getSession().dispatchEvent(new ResumedEvent(e.getDMContext(), fStateChangeReason), getProperties());
	}

	@DsfServiceEventHandler
	public void eventDispatched(MIStoppedEvent e) {
		fStateChangeReason = e instanceof MIBreakpointHitEvent ? StateChangeReason.BREAKPOINT
				: e instanceof MISignalEvent ? StateChangeReason.SIGNAL : fStepping ? StateChangeReason.STEP : StateChangeReason.UNKNOWN;
		fSuspended = true;
		fStepping = false;
		getSession().dispatchEvent(new SuspendedEvent(e.getDMContext(), fStateChangeReason), getProperties());
		List<Runnable> waiting = new ArrayList<Runnable>(fWhenStopped);
		fWhenStopped.clear();
		waiting.forEach(Runnable::run);
	}

	@Override
	public void getExecutionContexts(IContainerDMContext c, DataRequestMonitor<IExecutionDMContext[]> rm) {
		IMIProcesses processes = getServicesTracker().getService(IMIProcesses.class);
		if (processes == null || !(c instanceof IMIContainerDMContext)) {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "No threads of " + c)); //$NON-NLS-1$
		} else {
			rm.done(processes.getExecutionContexts((IMIContainerDMContext) c));
		}
	}

	@Override
	public void getExecutionData(IExecutionDMContext dmc, DataRequestMonitor<IExecutionDMData> rm) {
		final StateChangeReason reason = fStateChangeReason;
		rm.done(new IExecutionDMData() {
			@Override public StateChangeReason getStateChangeReason() { return reason; }
		});
	}

	@Override
	public void canResume(IExecutionDMContext context, DataRequestMonitor<Boolean> rm) {
		rm.done(fSuspended);
	}

	@Override
	public void canSuspend(IExecutionDMContext context, DataRequestMonitor<Boolean> rm) {
		rm.done(!fSuspended);
	}

	/** All-stop: one state for every context (null too). */
	@Override
	public boolean isSuspended(IExecutionDMContext context) {
		return fSuspended;
	}

	@Override
	public boolean isStepping(IExecutionDMContext context) {
		return fStepping;
	}

	@Override
	public void resume(IExecutionDMContext context, RequestMonitor rm) {
		queueRunCommand(fConnection.getCommandFactory().createMIExecContinue(context), rm);
	}

	/** Interrupts the backend; the suspended event follows. */
	@Override
	public void suspend(IExecutionDMContext context, RequestMonitor rm) {
		IMIBackend backend = getServicesTracker().getService(IMIBackend.class);
		if (fSuspended || backend == null) {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Cannot suspend")); //$NON-NLS-1$
			return;
		}
		backend.interrupt();
		rm.done();
	}

	@Override
	public void canStep(IExecutionDMContext context, StepType stepType, DataRequestMonitor<Boolean> rm) {
		rm.done(fSuspended);
	}

	@Override
	public void step(IExecutionDMContext context, StepType stepType, RequestMonitor rm) {
		CommandFactory factory = fConnection.getCommandFactory();
		switch (stepType) {
		case STEP_OVER:
			queueRunCommand(factory.createMIExecNext(context), rm);
			break;
		case STEP_INTO:
			queueRunCommand(factory.createMIExecStep(context), rm);
			break;
		case INSTRUCTION_STEP_OVER:
			queueRunCommand(factory.createMIExecNextInstruction(context), rm);
			break;
		case INSTRUCTION_STEP_INTO:
			queueRunCommand(factory.createMIExecStepInstruction(context), rm);
			break;
		default:
			queueRunCommand(factory.createMIExecFinish(context), rm);
			break;
		}
	}

	private void queueRunCommand(ICommand<MIInfo> command, RequestMonitor rm) {
		if (!fSuspended) {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "The target is running")); //$NON-NLS-1$
			return;
		}
		fConnection.queueCommand(command, new DataRequestMonitor<MIInfo>(getExecutor(), rm));
	}

	@Override
	public boolean isTargetAcceptingCommands() {
		return fSuspended;
	}

	@Override
	public void executeWithTargetAvailable(IDMContext ctx, final Sequence.Step[] stepsToExecute, final RequestMonitor rm) {
		if (fSuspended) {
			runSteps(stepsToExecute, rm);
			return;
		}
		IMIBackend backend = getServicesTracker().getService(IMIBackend.class);
		if (backend == null) {
			rm.done(new Status(IStatus.ERROR, GdbDebugServicesFactory.PLUGIN_ID, "Cannot interrupt the target")); //$NON-NLS-1$
			return;
		}
		final IExecutionDMContext execDmc = DMContexts.getAncestorOfType(ctx, IExecutionDMContext.class);
		fWhenStopped.add(() -> runSteps(stepsToExecute, new RequestMonitor(getExecutor(), rm) {
			@Override
			protected void handleCompleted() {
				// Resumed whatever the steps gave; rm gets their status
				final IStatus status = getStatus();
				fConnection.queueCommand(fConnection.getCommandFactory().createMIExecContinue(execDmc),
						new DataRequestMonitor<MIInfo>(getExecutor(), null) {
							@Override
							protected void handleCompleted() {
								rm.done(status.isOK() ? getStatus() : status);
							}
						});
			}
		}));
		backend.interrupt();
	}

	private void runSteps(final Sequence.Step[] steps, RequestMonitor rm) {
		getExecutor().execute(new Sequence(getExecutor(), rm) {
			@Override
			public Step[] getSteps() {
				return steps;
			}
		});
	}
}
