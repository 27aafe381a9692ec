/*
 * Turns MI output into DSF session events. Command replies arrive in commandDone, which dispatches
 * an MIRunningEvent for a "running" result. Out-of-band records arrive in eventReceived, which
 * runs the base handling and then looks for thread selections and "mpd-refresh-all" notifications.
 * The base class calls verifyEvents and createEvent, which are overridden here for Ctrl-C
 * interrupts and platform exit. All services are fetched on demand through one DsfServicesTracker
 * bound to the command control's session, each lookup is checked for null, and dispose releases
 * the tracker.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.IMpdProcesses;
import com.calvitro.egui.mpd.service.MpdRunControl;
import com.calvitro.egui.mpd.service.command.events.MIThreadSelectedEvent;
import com.calvitro.egui.mpd.service.command.events.MpdPlatformFinishedEvent;

import java.util.List;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandResult;
import org.eclipse.cdt.dsf.debug.service.command.ICommandToken;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControlGlue;
import org.eclipse.cdt.dsf.mi.service.command.MIRunControlEventProcessorGlue;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecContinue;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecFinish;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecNext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecNextInstruction;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecReturn;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecStep;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecStepInstruction;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIExecUntil;
import org.eclipse.cdt.dsf.mi.service.command.events.MIEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MISignalEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIExecAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MINotifyAsyncOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResultRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIStreamRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIValue;
import org.eclipse.cdt.dsf.mi.service.events.MpdRefreshAllEvent;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;

public class MpdRunControlEventProcessor extends MIRunControlEventProcessorGlue {
	/**
	 * Parent context for execution contexts, thread-selected events and the fallback container.
	 */
	private ICommandControlService.ICommandControlDMContext fControlDmc;
	/**
	 * Created in the constructor for the command control's session; every service lookup in this
	 * class goes through it.
	 */
	private DsfServicesTracker fServicesTracker;
	private AbstractMIControlGlue fCommandControl;

	public MpdRunControlEventProcessor(AbstractMIControlGlue connection, ICommandControlService.ICommandControlDMContext controlDmc) {
		super(connection, controlDmc);
		fCommandControl = connection;
		fControlDmc = controlDmc;
		fServicesTracker = new DsfServicesTracker(MpdPlugin.getBundleContext(), fCommandControl.getSession().getId());
	}

	public void dispose() {
		fServicesTracker.dispose();
	}

	/*
	 * Creates the execution context from the thread-id and group-id of the event.
	 */
	protected IRunControl.IExecutionDMContext getExecutionContext(MIExecAsyncOutput exec) {
		// Reads thread-id and group-id from the exec record; if a field appears twice the last one
		// wins, and a missing field is passed on as null.
		String threadId = null;
		String groupId = null;

		MIResult[] results = exec.getMIResults();
		for (int i = 0; i < results.length; i++) {
			String var = results[i].getVariable();
			MIValue val = results[i].getMIValue();
			if (var.equals("thread-id") && val instanceof MIConst)
				threadId = ((MIConst) val).getString();
			if (var.equals("group-id") && val instanceof MIConst)
				groupId = ((MIConst) val).getString();
		}

		// Returns null when no IMpdProcesses service is registered in the session.
		IMpdProcesses procService = fServicesTracker.getService(IMpdProcesses.class);
		if (procService == null)
			return null;
		return procService.createExecutionContext(fControlDmc, groupId, threadId);
	}

	/**
	 * Only replies whose result record has class "running" produce an event. The command's class
	 * picks the MIRunningEvent type, with CONTINUE for continue and for any unlisted command, and
	 * the event carries the reply's token.
	 */
	@Override
	public void commandDone(ICommandToken token, ICommandResult result) 
	{
		ICommand<?> cmd = token.getCommand();
		MIInfo cmdResult = (MIInfo) result;
		MIOutput output = cmdResult.getMIOutput();
		MIResultRecord rr = output.getMIResultRecord();
		if(rr != null){
			int id = rr.getToken();

			String state = rr.getResultClass();
			if("running".equals(state)){
				int type = MIRunningEvent.CONTINUE;
				if(cmd instanceof MIExecNext)
					type = MIRunningEvent.NEXT;
				else if(cmd instanceof MIExecNextInstruction)
					type = MIRunningEvent.NEXTI;
				else if(cmd instanceof MIExecStep)
					type = MIRunningEvent.STEP;
				else if(cmd instanceof MIExecStepInstruction)
					type = MIRunningEvent.STEPI;
				else if(cmd instanceof MIExecUntil)
					type = MIRunningEvent.UNTIL;
				else if(cmd instanceof MIExecFinish)
					type = MIRunningEvent.FINISH;
				else if(cmd instanceof MIExecReturn)
					type = MIRunningEvent.RETURN;
				else if(cmd instanceof MIExecContinue)
					type = MIRunningEvent.CONTINUE;
				else
					type = MIRunningEvent.CONTINUE;
				
				IDMContext context = cmd.getContext();
				IRunControl.IContainerDMContext contDmc = DMContexts.getAncestorOfType(context, IRunControl.IContainerDMContext.class);
				// When the command context has no container ancestor, a container for group id ""
				// is created through IMIProcesses; if that service is absent, contDmc stays null
				// and no event is sent.
				if (contDmc == null)
				{
					IMIProcesses procService = fServicesTracker.getService(IMIProcesses.class);
					if (procService != null)
					{		
						//this could happen when it is not explicitly associated with a container, so we will have to use the platform 
						contDmc = procService.createContainerContextFromGroupId(fControlDmc, "");
					}
				}
				//a container without a groupId is replaced by one created from the unique id
				if (contDmc instanceof IMIContainerDMContext)
				{
					IMIContainerDMContext miContDmc = (IMIContainerDMContext)contDmc;
					// A null or empty group id is replaced by the container from
					// createContainerContextFromUniqueId, but only when the registered
					// IMIProcesses is also an IMpdProcesses; otherwise the group-less container is
					// kept.
					if ((miContDmc.getGroupId()==null) || (miContDmc.getGroupId().equals("")))
					{
						IMIProcesses procService = fServicesTracker.getService(IMIProcesses.class);
						if (procService instanceof IMpdProcesses)
						{
							IMpdProcesses mpdProcService = (IMpdProcesses)procService;
							// The control context comes from the command's own context, not from
							// fControlDmc.
							ICommandControlService.ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(context, ICommandControlService.ICommandControlDMContext.class);
							contDmc = mpdProcService.createContainerContextFromUniqueId(controlDmc);
						}
					}
				}
					
					
				if (contDmc != null)
					fCommandControl.getSession().dispatchEvent(new MIRunningEvent(contDmc, id, type), fCommandControl.getProperties());
			}
			
		}
	}

	/**
	 * Returns the results of a "stopped" exec record or a "thread-selected" notify record, and
	 * null for any other record, which tells the caller to ignore it.
	 */
	private MIResult[] getMIResultsIfThreadEvent(MIOOBRecord oobr) {
		// a stopped record also tells which thread is selected
		if (oobr instanceof MIExecAsyncOutput) {
			MIExecAsyncOutput exec = (MIExecAsyncOutput) oobr;
			String state = exec.getAsyncClass();
			if ("stopped".equals(state)) {
				return exec.getMIResults();
			}
		}

		if (oobr instanceof MINotifyAsyncOutput) {
			MINotifyAsyncOutput notify = (MINotifyAsyncOutput) oobr;
			String state = notify.getAsyncClass();
			if ("thread-selected".equals(state)) {
				return notify.getMIResults();
			}
		}
		return null;
	}

	@Override
	public void eventReceived(Object output) {
		// Base processing runs first. Then each out-of-band record goes through both checks, and
		// it can match at most one of them.
		super.eventReceived(output); 
		for (MIOOBRecord oobr : ((MIOutput) output).getMIOOBRecords()) 
		{
			extractThreadSelectedEvent(oobr);
			extractRefreshAllEvent(oobr);
		}
	}
	

	/*
	 * In this function, we extract the selected thread from "thread-selected" and "stopped" records
	 * and make it the current thread.
	 */
	private void extractThreadSelectedEvent(MIOOBRecord oobr) {
		MIResult[] results = getMIResultsIfThreadEvent(oobr);
		if (results != null) 
		{
			String threadId = null;
			String groupId = null;
			// Thread-selected records carry the thread as "id" and stopped records as "thread-id";
			// whichever comes later in the record overwrites threadId.
			for (int i = 0; i < results.length; i++) {
				String var = results[i].getVariable();
				MIValue val = results[i].getMIValue();
				if (var.equals("id") && val instanceof MIConst)
					threadId = ((MIConst) val).getString();
				if (var.equals("thread-id") && val instanceof MIConst)
					threadId = ((MIConst) val).getString();
				if (var.equals("group-id") && val instanceof MIConst)
					groupId = ((MIConst) val).getString();
			}

			// Store the last selected thread id so that later commands
			// will be sent to the right place.
			fCommandControl.setCurrentThreadLevel(threadId);
			// The stack level is reset along with the thread for every matching record, even when
			// the event below is not dispatched.
			fCommandControl.resetCurrentStackLevel();
			MpdRunControl runControl = fServicesTracker.getService(MpdRunControl.class);
			// The event is sent only when MpdRunControl is registered and no
			// execute-with-target-available run is active. A stopped record passes even if the
			// target is not accepting commands, while a thread-selected notification needs the
			// target to accept them.
			if ((runControl != null) && ((runControl.isTargetAcceptingCommands() || oobr instanceof MIExecAsyncOutput)
			        && !runControl.isExecuteWithTargetAvailableActive()))
				{
					MIThreadSelectedEvent event = new MIThreadSelectedEvent(fControlDmc, threadId, groupId);
					fCommandControl.getSession().dispatchEvent(event, fCommandControl.getProperties());
				}
		}

	}

	/*
	 * In this function, we extract the "mpd-refresh-all" event.
	 */
	private void extractRefreshAllEvent(MIOOBRecord oobr) {
		if (oobr instanceof MINotifyAsyncOutput) {
			MINotifyAsyncOutput notify = (MINotifyAsyncOutput) oobr;
			String state = notify.getAsyncClass();
			if ("mpd-refresh-all".equals(state)) {
				// The refresh event is tied to the command control's context, not to a thread or
				// container.
				MpdRefreshAllEvent refresh = new MpdRefreshAllEvent(fCommandControl.getContext());
				fCommandControl.getSession().dispatchEvent(refresh, fCommandControl.getProperties());
			}
		}
	}

	// Reports a simulation interrupted by Ctrl-C as a signal event when no other event was found
	@Override
	protected List<MIEvent<?>> verifyEvents(final MIOutput output,
			final MIExecAsyncOutput exec,
			List<MIEvent<?>> events) {
		// This runs only when the base parsing found no event. Once a stream record containing
		// "(Ctrl-C)" is seen, that record and each later one containing "Simulation interrupted"
		// add a signal event built from the exec record. Example: records "(Ctrl-C)" then
		// "Simulation interrupted" give one signal event; the reverse order gives none.
		if (events.isEmpty() == true) {
			MIStreamRecord[] streamRecords = output.getStreamRecords();
			boolean ctrlCseen = false;
			for (MIStreamRecord streamRecord : streamRecords) {
				String log = streamRecord.getString();
				if (log.contains("(Ctrl-C)")) {
					ctrlCseen = true;
				}
				if (ctrlCseen && log.contains("Simulation interrupted")) {
					events.add(MISignalEvent.parse(getExecutionContext(exec), exec.getToken(), exec.getMIResults()));
				}
			}
		}
		// The base verification always runs afterwards, on the possibly extended list.
		return super.verifyEvents(output, exec, events);
	}

	// An exit of the platform is reported as a platform finished event
	@Override
	protected MIEvent<?> createEvent(String reason, MIExecAsyncOutput exec) {
		IRunControl.IExecutionDMContext execDmc = getExecutionContext(exec);

		MIEvent<?> event = null;

		// Both "exited-normally" and "exited" map to MpdPlatformFinishedEvent with this context,
		// which is null when no IMpdProcesses is registered; other reasons go to the base class
		// unchanged.
		if ("exited-normally".equals(reason) || "exited".equals(reason)) {
			event = MpdPlatformFinishedEvent.parse(execDmc, exec.getToken(), exec.getMIResults());
		} else {
			return super.createEvent(reason, exec);
		}
		return event;
	}
}
