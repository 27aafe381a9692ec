/*
 * Stand-in for CDT's MI run-control event processor, as the glue class the project names (see
 * DESIGN.md). It turns backend output into DSF events dispatched on the session:
 * - a "^running" result of a command: an MIRunningEvent for the command's execution context,
 *   typed by the command (continue, next, step, ...);
 * - a "*stopped" record: createEvent(reason, record) for each "reason" of the record, the list
 *   then checked by verifyEvents() (which adds a plain MIStoppedEvent when no reason gave one).
 * The execution context of a record comes from its "thread-id" and "group-id" through the
 * IMIProcesses service (getExecutionContext, which a debugger may replace).
 */
package org.eclipse.cdt.dsf.mi.service.command;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IThreadDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.commands.*;
import org.eclipse.cdt.dsf.mi.service.command.events.*;
import org.eclipse.cdt.dsf.mi.service.command.output.*;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;

public class MIRunControlEventProcessorGlue implements IEventProcessor {

	private final AbstractMIControlGlue fCommandControl;
	private final ICommandControlDMContext fControlDmc;
	private final DsfServicesTracker fServicesTracker;

	public MIRunControlEventProcessorGlue(AbstractMIControlGlue connection, ICommandControlDMContext controlDmc) {
		fCommandControl = connection;
		fControlDmc = controlDmc;
		fServicesTracker = new DsfServicesTracker(connection.getControlBundleContext(), connection.getSession().getId());
	}

	@Override
	public void dispose() {
		fServicesTracker.dispose();
	}

	@Override
	public void eventReceived(Object output) {
		for (MIOOBRecord oob : ((MIOutput) output).getMIOOBRecords()) {
			if (oob instanceof MIExecAsyncOutput && "stopped".equals(((MIExecAsyncOutput) oob).getAsyncClass())) {
				MIExecAsyncOutput exec = (MIExecAsyncOutput) oob;
				List<MIEvent<?>> events = new ArrayList<MIEvent<?>>();
				for (MIResult result : exec.getMIResults()) {
					if (result.getVariable().equals("reason") && result.getMIValue() instanceof MIConst) {
						MIEvent<?> event = createEvent(((MIConst) result.getMIValue()).getString(), exec);
						if (event != null) {
							events.add(event);
						}
					}
				}
				for (MIEvent<?> event : verifyEvents((MIOutput) output, exec, events)) {
					fCommandControl.getSession().dispatchEvent(event, fCommandControl.getProperties());
				}
			}
		}
	}

	/** The events of a stop, as createEvent() made them; a stop with none gets a plain one. */
	protected List<MIEvent<?>> verifyEvents(MIOutput output, MIExecAsyncOutput exec, List<MIEvent<?>> events) {
		if (events.isEmpty()) {
			events.add(MIStoppedEvent.parse(getExecutionContext(exec), exec.getToken(), exec.getMIResults()));
		}
		return events;
	}

	/** The event for one stop reason, or null when there is no reason. */
	protected MIEvent<?> createEvent(String reason, MIExecAsyncOutput exec) {
		if (reason == null || reason.isEmpty()) {
			return null;
		}
		IExecutionDMContext execDmc = getExecutionContext(exec);
		switch (reason) {
		case "breakpoint-hit":
			return MIBreakpointHitEvent.parse(execDmc, exec.getToken(), exec.getMIResults());
		case "signal-received":
			return MISignalEvent.parse(execDmc, exec.getToken(), exec.getMIResults());
		case "exited-normally":
		case "exited":
		// This reason gives an MIInferiorExitEvent in this stub, unlike CDT, which makes an
		// MIInferiorSignalExitEvent for it.
		case "exited-signalled":
			return MIInferiorExitEvent.parse(execDmc, exec.getToken(), exec.getMIResults());
		// Any other reason, such as end-stepping-range or function-finished, gives a plain
		// MIStoppedEvent in this stub, unlike CDT, which has an event class for each.
		default:
			return MIStoppedEvent.parse(execDmc, exec.getToken(), exec.getMIResults());
		}
	}

	/**
	 * The thread ("thread-id") of the record in its process ("group-id", else the process the
	 * backend says the thread is in); the process alone when the thread is "all" or missing.
	 */
	protected IExecutionDMContext getExecutionContext(MIExecAsyncOutput exec) {
		String threadId = null;
		String groupId = null;
		for (MIResult result : exec.getMIResults()) {
			if (result.getMIValue() instanceof MIConst) {
				if (result.getVariable().equals("thread-id")) {
					threadId = ((MIConst) result.getMIValue()).getString();
				} else if (result.getVariable().equals("group-id")) {
					groupId = ((MIConst) result.getMIValue()).getString();
				}
			}
		}
		IMIProcesses procService = fServicesTracker.getService(IMIProcesses.class);
		if (procService == null || (threadId == null && groupId == null)) {
			return null;
		}
		boolean allThreads = threadId == null || threadId.equals("all");
		IContainerDMContext container = groupId != null ? procService.createContainerContextFromGroupId(fControlDmc, groupId)
				: procService.createContainerContextFromThreadId(fControlDmc, threadId);
		if (allThreads || container == null) {
			return container;
		}
		IProcessDMContext procDmc = DMContexts.getAncestorOfType(container, IProcessDMContext.class);
		IThreadDMContext threadDmc = procService.createThreadContext(procDmc, threadId);
		return procService.createExecutionContext(container, threadDmc, threadId);
	}

	/** A "^running" answer to a command means its execution context resumed. */
	@Override
	public void commandDone(ICommandToken token, ICommandResult result) {
		MIResultRecord rr = result instanceof MIInfo ? ((MIInfo) result).getMIOutput().getMIResultRecord() : null;
		if (rr == null || !MIResultRecord.RUNNING.equals(rr.getResultClass())) {
			return;
		}
		ICommand<?> cmd = token.getCommand();
		IExecutionDMContext execDmc = DMContexts.getAncestorOfType(cmd.getContext(), IExecutionDMContext.class);
		if (execDmc != null) {
			fCommandControl.getSession().dispatchEvent(new MIRunningEvent(execDmc, rr.getToken(), runningType(cmd)),
					fCommandControl.getProperties());
		}
	}

	private static int runningType(ICommand<?> cmd) {
		if (cmd instanceof MIExecNext) {
			return MIRunningEvent.NEXT;
		} else if (cmd instanceof MIExecNextInstruction) {
			return MIRunningEvent.NEXTI;
		} else if (cmd instanceof MIExecStep) {
			return MIRunningEvent.STEP;
		} else if (cmd instanceof MIExecStepInstruction) {
			return MIRunningEvent.STEPI;
		} else if (cmd instanceof MIExecFinish) {
			return MIRunningEvent.FINISH;
		} else if (cmd instanceof MIExecUntil) {
			return MIRunningEvent.UNTIL;
		} else if (cmd instanceof MIExecReturn) {
			return MIRunningEvent.RETURN;
		}
		return MIRunningEvent.CONTINUE;
	}
}
