/*
 * Runs the final launch steps for an mpd session as a reflection sequence, in which the top-level
 * step names run in the listed order. Each step signals completion through its request monitor.
 * The MPD init step looks up the control, command-factory and process services and stores them in
 * fields. The start step attaches the debugger to the simulator and keeps the returned containers.
 * The later steps may insert a stop-at-main breakpoint and may continue, both against the first
 * container, so they depend on fields that earlier steps set.
 */
package com.calvitro.egui.mpd.launch;

import com.calvitro.egui.gdb.EGuiGdbConstants;
import com.calvitro.egui.gdb.launching.EGuiExtendedFinalLaunchSequence;
import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.IMpdCommandControl;
import com.calvitro.egui.mpd.service.IMpdProcesses;

import java.util.Map;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateDataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ReflectionSequence;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.gdb.launching.LaunchUtils;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MpdFinalLaunchSequence extends EGuiExtendedFinalLaunchSequence {

	private IMpdCommandControl fMpdCommandControl;
	private IGDBControl fCommandControl;
	private IMpdProcesses fProcService;
	private DsfSession fSession;
	private Map<String, Object> fAttributes;
	private CommandFactory fCommandFactory;
	/**
	 * This is set only when stepMpdStart succeeds and stays null until then; only its first
	 * element is ever used.
	 */
	private IMIContainerDMContext[] containerDMContexts; 

	public MpdFinalLaunchSequence(DsfSession session, Map<String, Object> attributes, RequestMonitorWithProgress rm) {
		super(session, attributes,rm);
		fSession = session;
		fAttributes = attributes;
	}

	/**
	 * Any group other than the top level gets null.
	 */
	@Override
	protected String[] getExecutionOrder(String group) {
		if (GROUP_TOP_LEVEL.equals(group)) {
			// stepMpdStart must come before stepInsertStopOnMainBreakpoint and stepRunProgram,
			// because both read the containers it stores and skip their command when there are
			// none.
			return new String[] {
				"stepInitializeFinalLaunchSequence",
				"stepInitializeFinalLaunchSequenceMpd",
				"stepSetSourceSubstitutePath",
				"stepMpdStart",
				"stepInsertStopOnMainBreakpoint",
				"stepDataModelInitializationComplete",
				"stepRunPostLaunchSource",
				"stepRunProgram",
				"stepCleanup"
			};
		}

		return null;
	}

	@ReflectionSequence.Execute
	public void stepInitializeFinalLaunchSequenceMpd(RequestMonitor requestMonitor) {
		// Obtain a services tracker for the current session
		DsfServicesTracker tracker = new DsfServicesTracker(MpdPlugin.getBundleContext(), fSession.getId());

		// The tracker is disposed in the finally block, so it is released even if a lookup throws;
		// the services already obtained stay in the fields.
		try {
			// Get services of control
			fCommandControl = tracker.getService(IGDBControl.class);
			fCommandFactory = tracker.getService(IMICommandControl.class).getCommandFactory();
			fMpdCommandControl = tracker.getService(IMpdCommandControl.class);
			fProcService = tracker.getService(IMpdProcesses.class);
		} finally {
			tracker.dispose();
		}

		// If a required service is missing, the step reports an error status through the monitor
		// instead of letting later steps dereference null.
		if (fCommandControl == null || fMpdCommandControl == null) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, -1, "Cannot obtain control service", null));
			requestMonitor.done();
			return;
		}
		if (fProcService == null) {
			requestMonitor.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, -1, "Cannot obtain process service", null));
			requestMonitor.done();
			return;
		}
		requestMonitor.done();
	}

	@ReflectionSequence.Execute
	public void stepMpdStart(final RequestMonitor rm) {
		// On failure, the parent-chained monitor passes the error status on to rm and
		// containerDMContexts stays null.
		fProcService.attachDebuggerToSimulator(fCommandControl.getContext(), new DataRequestMonitor<IMIContainerDMContext[]>(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				containerDMContexts = getData();
				rm.done();
			}
		});
	}

	@ReflectionSequence.Execute
	public void stepInsertStopOnMainBreakpoint(final RequestMonitor rm) {
		// Check if we need to add a breakpoint in the main function.
		boolean userRequestedStop = false;

		// If the attributes lack the stop-at-main key, no breakpoint is inserted, whatever the
		// LaunchUtils default says.
		if (fAttributes.containsKey(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN)) {
			userRequestedStop = (Boolean) CDebugUtils.getAttribute(fAttributes, ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, LaunchUtils.getStopAtMainDefault());
		}

		final IDMContext containerContext = getContainerContext();
		if (userRequestedStop && containerContext != null) {
			String userStopSymbol = (String) CDebugUtils.getAttribute(fAttributes, ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, LaunchUtils.getStopAtMainSymbolDefault());
			IBreakpoints.IBreakpointsTargetDMContext bpTargetDmc = DMContexts.getAncestorOfType(containerContext, IBreakpoints.IBreakpointsTargetDMContext.class);

			// The breakpoint is inserted as temporary and not hardware, with no condition, an
			// ignore count of 0, the configured symbol as location and thread "0". Only completion
			// is passed on to rm.
			fCommandControl.queueCommand(
					// insert a breakpoint at main
					fCommandFactory.createMIBreakInsert(bpTargetDmc, true, false, null, 0, userStopSymbol, "0"),
					new ImmediateDataRequestMonitor<MIBreakInsertInfo>(rm)
					);
		} else {
			rm.done();
		}
	}

	/**
	 * Returns the first attached container, or null when none is stored, so both callers treat a
	 * missing or empty result as nothing to act on.
	 */
	private IMIContainerDMContext getContainerContext() {
		if (containerDMContexts!= null) {
			if (containerDMContexts.length > 0) {
				return containerDMContexts[0];
			}
		}
		return null;
	}

	@ReflectionSequence.Execute
	public void stepRunProgram(final RequestMonitor rm) {
		// Start program automatically if 'continue' is checked
		boolean userRequestedContinue = (Boolean) CDebugUtils.getAttribute(fAttributes, EGuiGdbConstants.ATTR_EGUI_CONTINUE_ON_STARTUP, EGuiGdbConstants.EGUI_CONTINUE_ON_STARTUP_DEFAULT);

		if (userRequestedContinue) {
			IMIContainerDMContext containerContext = getContainerContext();
			// With no container, the step completes without error instead of failing the launch.
			if (containerContext == null) {
				rm.done();
			} else {
				fCommandControl.queueCommand(
						fCommandFactory.createMIExecContinue(containerContext),
						new ImmediateDataRequestMonitor<MIInfo>(rm));
			}
		} else {
			// User did not select to continue/run the program on startup
			rm.done();
		}
	}
	
}
