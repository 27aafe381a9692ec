/*
 * Stand-in for DSF-GDB's services launch sequence: creates the services of a GDB session through
 * the launch's factory and initializes them one after the other (backend, command control, the
 * debugger's process added to the launch, then the debug services), on the session's executor.
 * Services the factory does not make (null) are skipped.
 */
package org.eclipse.cdt.dsf.gdb.launching;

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
import org.eclipse.cdt.dsf.gdb.service.IGDBHardwareAndOS;
import org.eclipse.cdt.dsf.gdb.service.IGDBTraceControl;
import org.eclipse.cdt.dsf.mi.service.CSourceLookup;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsSynchronizer;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.IProgressMonitor;

public class ServicesLaunchSequence extends Sequence {

	private final DsfSession fSession;
	private final GdbLaunch fLaunch;
	private ICommandControlService fCommandControl;
	private CSourceLookup fSourceLookup;

	/** A step that creates the service of the type (with the configuration when asked) and initializes it. */
	private class ServiceStep extends Step {
		private final Class<?> fType;
		private final boolean fWithConfig;

		ServiceStep(Class<?> type, boolean withConfig) {
			fType = type;
			fWithConfig = withConfig;
		}

		@Override
		public void execute(RequestMonitor rm) {
			Object service = fWithConfig
					? fLaunch.getServiceFactory().createService(fType, fSession, fLaunch.getLaunchConfiguration())
					: fLaunch.getServiceFactory().createService(fType, fSession);
			if (service instanceof ICommandControlService) {
				fCommandControl = (ICommandControlService) service;
			} else if (service instanceof CSourceLookup) {
				fSourceLookup = (CSourceLookup) service;
			}
			// Every step here skips a service the factory returns as null, whereas CDT's own
			// sequence calls initialize directly on most of the services it creates.
			if (service == null) {
				rm.done();
			} else {
				((IDsfService) service).initialize(rm);
			}
		}

		@Override
		public String getTaskName() {
			return fType.getSimpleName();
		}
	}

	private final Step[] fSteps = new Step[] {
			new ServiceStep(IMIBackend.class, true),
			new ServiceStep(ICommandControlService.class, true),
			new Step() {
				@Override
				public void execute(RequestMonitor rm) {
					String label = fLaunch.getCLILabel();
					fLaunch.addCLIProcessFromExecutorThread(label != null ? label : fLaunch.getGDBPath().lastSegment());
					rm.done();
				}
			},
			new ServiceStep(IGDBHardwareAndOS.class, true),
			new ServiceStep(IProcesses.class, false),
			new ServiceStep(IRunControl.class, false),
			new ServiceStep(IMemory.class, false),
			new ServiceStep(IModules.class, false),
			new ServiceStep(IStack.class, false),
			new ServiceStep(IExpressions.class, false),
			new ServiceStep(ISourceLookup.class, false),
			new Step() {
				@Override
				public void execute(RequestMonitor rm) {
					if (fSourceLookup != null && fLaunch.getSourceLocator() instanceof CSourceLookupDirector) {
						fSourceLookup.setSourceLookupDirector((ISourceLookup.ISourceLookupDMContext) fCommandControl.getContext(),
								(CSourceLookupDirector) fLaunch.getSourceLocator());
					}
					rm.done();
				}
			},
			new ServiceStep(IBreakpoints.class, false),
			new ServiceStep(MIBreakpointsManager.class, false),
			new ServiceStep(IRegisters.class, false),
			new ServiceStep(IDisassembly.class, false),
			new ServiceStep(IGDBTraceControl.class, true),
			new ServiceStep(MIBreakpointsSynchronizer.class, false),
			new ServiceStep(IGDBFocusSynchronizer.class, false),
	};

	public ServicesLaunchSequence(DsfSession session, GdbLaunch launch, IProgressMonitor pm) {
		super(session.getExecutor(), pm, LaunchMessages.getString("ServicesLaunchSequence_0"), //$NON-NLS-1$
				LaunchMessages.getString("ServicesLaunchSequence_1")); //$NON-NLS-1$
		fSession = session;
		fLaunch = launch;
	}

	@Override
	public Step[] getSteps() {
		return fSteps;
	}
}
