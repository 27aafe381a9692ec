/*
 * Creates and initializes the DSF services of an MPD debug session one at a time on the session
 * executor, using the launch's service factory. Each Step passes its request monitor to the new
 * service's initialize, or completes the monitor itself when there is nothing to wait for. The
 * Sequence starts the next step only once that monitor is done. Two steps store services in fields
 * that a later step reads, so the array order matters. Command control and source lookup must both
 * exist before the source lookup director is attached.
 */
package com.calvitro.egui.mpd.launch;

import com.calvitro.egui.mpd.service.IAttachHostcodeService;
import com.calvitro.egui.mpd.service.IMpdEvents;
import com.calvitro.egui.mpd.service.IMpdRegisters;
import com.calvitro.egui.mpd.service.IMpdSimulator;
import com.calvitro.egui.mpd.service.IMpdTools;
import com.calvitro.egui.mpd.service.MpdBreakpointsManager;
import com.calvitro.egui.mpd.service.MpdBreakpointsSynchronizer;

import org.eclipse.cdt.debug.internal.core.sourcelookup.CSourceLookupDirector;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IModules;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.ISourceLookup;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.internal.service.IGDBFocusSynchronizer;
import org.eclipse.cdt.dsf.gdb.launching.LaunchMessages;
import org.eclipse.cdt.dsf.gdb.service.IGDBHardwareAndOS;
import org.eclipse.cdt.dsf.gdb.service.IGDBTraceControl;
import org.eclipse.cdt.dsf.mi.service.CSourceLookup;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Creates and initializes the DSF services of an MPD debug session.
 *
 */
public class MpdServicesLaunchSequence extends Sequence {

	/**
	 * Session whose executor runs the steps and in which each service is created.
	 */
	private DsfSession fSession;
	/**
	 * Provides the service factory, the launch configuration and the source locator that the steps
	 * use.
	 */
	private MpdLaunch fLaunch;
	/**
	 * Set by the command control step. Its context is later used as the source lookup context.
	 */
	private ICommandControlService fCommandControl;
	/**
	 * Set by the source lookup step and read by the step that attaches the source lookup director.
	 */
	private CSourceLookup fSourceLookup;

	/**
	 * Steps run in array order. A step that never completes its monitor stalls the whole sequence.
	 */
	private Step[] fSteps = new Step[] {
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					// Unlike the other steps, the simulator service is created with the launch
					// object itself rather than its configuration. It runs first, before the MI
					// backend.
					IMpdSimulator mpdSimulator = fLaunch.getServiceFactory()
							.createService(IMpdSimulator.class, fSession, fLaunch);
					mpdSimulator.initialize(requestMonitor);
				}
			},

			// MI backend
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					// The backend receives the launch configuration and is initialized only after
					// the simulator service has finished.
					IMIBackend backend = fLaunch.getServiceFactory().createService(IMIBackend.class,
							fSession, fLaunch.getLaunchConfiguration());
					backend.initialize(requestMonitor);
				}
			},

			// Command Control service (CLI).
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					// Create and initialize Command Control service (CLI).
					fCommandControl = fLaunch.getServiceFactory()
							.createService(ICommandControlService.class, fSession, fLaunch.getLaunchConfiguration());
					fCommandControl.initialize(requestMonitor);
				}
			},

			// Add the CLI process
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					String label = getCLILabel();
					// Adds a CLI process labelled by getCLILabel to the launch. The call is
					// synchronous, so the monitor is completed here.
					fLaunch.addCLIProcessFromExecutorThread(label);
					requestMonitor.done(); // return directly
				}
			},

			// Hardware and OS
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IGDBHardwareAndOS hardwareAndOS = fLaunch.getServiceFactory()
							.createService(IGDBHardwareAndOS.class, fSession, fLaunch.getLaunchConfiguration());
					hardwareAndOS.initialize(requestMonitor);
				}
			},

			// Processes service.
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IProcesses processes = fLaunch.getServiceFactory().createService(IProcesses.class,
							fSession);
					processes.initialize(requestMonitor);
				}
			},

			// Run Control
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IRunControl runControl = fLaunch.getServiceFactory()
							.createService(IRunControl.class, fSession);
					runControl.initialize(requestMonitor);
				}
			},

			// Memory service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IMemory memory = fLaunch.getServiceFactory().createService(IMemory.class, fSession);
					memory.initialize(requestMonitor);
				}
			},

			// Modules service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IModules modules = fLaunch.getServiceFactory().createService(IModules.class, fSession);
					modules.initialize(requestMonitor);
				}
			},

			// Stack service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IStack stack = fLaunch.getServiceFactory().createService(IStack.class, fSession);
					stack.initialize(requestMonitor);
				}
			},

			// Expressions service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IExpressions expressions = fLaunch.getServiceFactory().createService(IExpressions.class,
							fSession);
					expressions.initialize(requestMonitor);
				}
			},

			// C/C++ source lookup service.
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					fSourceLookup = (CSourceLookup) fLaunch.getServiceFactory().createService(ISourceLookup.class,
							fSession);
					fSourceLookup.initialize(requestMonitor);
				}
			},

			// Set the source lookup director on the command control context
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					// Requires the command control context to implement ISourceLookupDMContext and
					// the launch's source locator to be a CSourceLookupDirector, since both are
					// cast. It depends on the earlier steps that set fCommandControl and
					// fSourceLookup.
					ISourceLookup.ISourceLookupDMContext sourceLookupDmc = (ISourceLookup.ISourceLookupDMContext) fCommandControl.getContext();
					fSourceLookup.setSourceLookupDirector(sourceLookupDmc, (CSourceLookupDirector)fLaunch.getSourceLocator());
					requestMonitor.done(); // return directly
				}
			},

			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					// Generic DSF breakpoints service, created before the MPD breakpoints manager
					// in the next step.
					IBreakpoints breakpoints = fLaunch.getServiceFactory()
							.createService(IBreakpoints.class, fSession);
					breakpoints.initialize(requestMonitor);
				}
			},

			// MPD Bkpts manager
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					MpdBreakpointsManager breakpoints = fLaunch.getServiceFactory()
							.createService(MpdBreakpointsManager.class, fSession);
					breakpoints.initialize(requestMonitor);
				}
			},

			// Registers service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IRegisters registers = fLaunch.getServiceFactory().createService(IRegisters.class,
							fSession);
					registers.initialize(requestMonitor);
				}
			},

			// Disassembly service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IDisassembly disassembly = fLaunch.getServiceFactory()
							.createService(IDisassembly.class, fSession);
					disassembly.initialize(requestMonitor);
				}
			},

			// Trace service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IGDBTraceControl traceService = fLaunch.getServiceFactory()
							.createService(IGDBTraceControl.class, fSession, fLaunch.getLaunchConfiguration());
					// When the factory returns no trace service, the step completes without one
					// instead of failing the sequence.
					if (traceService != null) {
						traceService.initialize(requestMonitor);
					} else {
						requestMonitor.done();
					}
				}
			},

			// MPD Breakpoints Syncronizer
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					// Created after both the breakpoints service and the MPD breakpoints manager
					// have been initialized.
					MpdBreakpointsSynchronizer mpdBkptsSync = fLaunch.getServiceFactory()
							.createService(MpdBreakpointsSynchronizer.class, fSession);
					mpdBkptsSync.initialize(requestMonitor);
				}
			},

			// Focus synchronizer service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IGDBFocusSynchronizer focusSync = fLaunch.getServiceFactory()
							.createService(IGDBFocusSynchronizer.class, fSession);
					// As with the trace service, a null focus synchronizer lets the sequence
					// continue without one.
					if (focusSync == null) {
						requestMonitor.done();
					} else {
						focusSync.initialize(requestMonitor);
					}
				}
			},

			
			
			// *** begin MPD specific requirements ***
			// MPD registers service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					// The MPD-specific services start here, after every generic service step has
					// completed.
					IMpdRegisters mpdRegisters = fLaunch.getServiceFactory()
							.createService(IMpdRegisters.class, fSession);
					mpdRegisters.initialize(requestMonitor);
				}
			},

			// MPD events service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IMpdEvents mpdEvents = fLaunch.getServiceFactory()
							.createService(IMpdEvents.class, fSession);
					mpdEvents.initialize(requestMonitor);
				}
			},

			// AttachHostcode service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IAttachHostcodeService attachHostcode = fLaunch.getServiceFactory().createService(
							IAttachHostcodeService.class, fSession);
					attachHostcode.initialize(requestMonitor);
				}
			},
			
			// MPD tools service
			new Step() {
				@Override
				public void execute(RequestMonitor requestMonitor) {
					IMpdTools mpdTools = fLaunch.getServiceFactory().createService(IMpdTools.class, fSession);
					mpdTools.initialize(requestMonitor);
				}
			}

			// *** end MPD specific requirements ***
			
			
	};

	/**
	 * The sequence runs on the session's executor and reports to the given progress monitor. The
	 * two LaunchMessages strings are the task names for running the sequence and for rolling it
	 * back.
	 */
	public MpdServicesLaunchSequence(DsfSession session, MpdLaunch launch, IProgressMonitor pm) {
		super(session.getExecutor(), pm, LaunchMessages.getString("ServicesLaunchSequence_0"), LaunchMessages.getString("ServicesLaunchSequence_1"));
		fSession = session;
		fLaunch = launch;
	}

	@Override
	public Step[] getSteps() {
		return fSteps;
	}
	
	/**
	 * Label given to the CLI process added by the fourth step. Subclasses can override it to use
	 * another name.
	 */
	protected String getCLILabel() {
		return "mpd";
	}

}
