/*
 * Debug-services factory for MPD sessions, extending the GDB factory. createService first checks
 * the requested class against the MPD-only service types and builds the first one that matches.
 * Anything else goes to the base factory, which calls the overridden builders below and so gets
 * MPD implementations for the backend, command control, run control, processes, breakpoints,
 * memory, registers and focus synchronizer. The base MI breakpoint manager and synchronizer
 * builders log and return null. The MPD versions are reachable only through the createService
 * checks.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.launch.MpdLaunch;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControl;
import org.eclipse.cdt.dsf.gdb.service.GdbDebugServicesFactory;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsSynchronizer;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunchConfiguration;

public class MpdDebugServicesFactory extends GdbDebugServicesFactory implements IDsfDebugServicesFactory
{
	/**
	 * Passed to the base factory as its version string.
	 */
	public static final String MPD_VERSION_EQUIVALENT = "7.5";
	
	public MpdDebugServicesFactory() {
		super(MPD_VERSION_EQUIVALENT);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <V> V createService(Class<V> clazz, DsfSession session, Object... optionalArguments){
		// isAssignableFrom is true for the named class or any subtype of it, so a request for a
		// subtype still gets the plain MPD instance. The checks run in order and the first match
		// wins.
		if (MpdBreakpointsManager.class.isAssignableFrom(clazz)) {
			return (V) createMpdBreakpointManagerService(session);
		}
		if (MpdBreakpointsSynchronizer.class.isAssignableFrom(clazz)) {
			return (V) createMpdBreakpointsSynchronizerService(session);
		}
		if (IMpdSimulator.class.isAssignableFrom(clazz)) {
			// A simulator is built only when exactly one optional argument is given and it is an
			// MpdLaunch. Any other argument list falls through to the later checks and finally to
			// the base factory.
			if (optionalArguments.length == 1 && optionalArguments[0] instanceof MpdLaunch) {
				return (V) createMpdSimulatorService(session, (MpdLaunch) optionalArguments[0]);
			}
		}
		if (IMpdRegisters.class.isAssignableFrom(clazz)) {
			return (V) createMpdRegistersService(session);
		}
		if (IMpdEvents.class.isAssignableFrom(clazz)) {
			return (V) createMpdEventsService(session);
		}
		if (IAttachHostcodeService.class.isAssignableFrom(clazz)) {
			return (V) createAttachHostcodeService(session);
		}
		if (IMpdTools.class.isAssignableFrom(clazz)) {
			return (V) createMpdToolsService(session);
		}
		// Every class not matched above, including a simulator request without a launch argument,
		// is handled by the GDB factory.
		return super.createService(clazz, session, optionalArguments);
	}
	
	protected IMpdSimulator createMpdSimulatorService(DsfSession session,
			MpdLaunch launch) {
		return new MpdSimulator(session, launch);
	}

	protected IMpdRegisters createMpdRegistersService(DsfSession session) {
		return new MpdRegisters(session);
	}

	protected IMpdEvents createMpdEventsService(DsfSession session) {
		return new MpdEvents(session);
	}
	
	@Override
    protected IMIBackend createBackendGDBService(DsfSession session, ILaunchConfiguration lc) {
    	return new MpdBackend(session, lc);
    }
    
    @Override
    protected ICommandControl createCommandControl(DsfSession session, ILaunchConfiguration config) {
    	// Each command control gets its own new MpdCommandFactory, which the control keeps for
    	// getCommandFactory.
    	return new MpdControl(session, config, new MpdCommandFactory());
    }
    
    @Override
    protected IRunControl createRunControlService(DsfSession session) {
        return new MpdRunControl(session);
    }
    
    @Override
	protected IProcesses createProcessesService(DsfSession session) {
		return new MpdProcesses(session);
	}
	
	@Override
    protected IBreakpoints createBreakpointService(DsfSession session) {
		return new MpdBreakpoints(session);
		}

	@Override
	protected IMemory createMemoryService(DsfSession session) {
        return new MpdMemory(session);
    }

	@Override
	protected IRegisters createRegistersService(DsfSession session) {
		// Fully qualified because this package's own MpdRegisters backs IMpdRegisters. The two are
		// different classes.
		return new com.calvitro.egui.mpd.service.registers.MpdRegisters(session);
	}
	
	protected IAttachHostcodeService createAttachHostcodeService(DsfSession session) {
		return new AttachHostcodeService(session);
	}
	
	protected IMpdTools createMpdToolsService(DsfSession session) {
		return new MpdTools2(session);
	}
	
	@Override
	protected MIBreakpointsManager createBreakpointManagerService(DsfSession session) {
		// Not used
		MpdPlugin.log("Unexpected attempt to create " + MIBreakpointsManager.class.getName());
		// Returning null means the base never gets an MI breakpoint manager. MpdBreakpointsManager
		// comes only from createService.
		return null;
	};
	@Override
	protected MIBreakpointsSynchronizer createBreakpointsSynchronizerService(DsfSession session) {
		// Not used
		MpdPlugin.log("Unexpected attempt to create " + MIBreakpointsSynchronizer.class.getName());
		return null;
	};
	
	protected MpdBreakpointsManager createMpdBreakpointManagerService(DsfSession session) {
		// The manager is created for the standard C breakpoint debug model id.
		return new MpdBreakpointsManager(session, ICBreakpoint.C_BREAKPOINTS_DEBUG_MODEL_ID);
	};
	protected MpdBreakpointsSynchronizer createMpdBreakpointsSynchronizerService(DsfSession session) {
		return new MpdBreakpointsSynchronizer(session);
	};
	
	@Override
	protected MpdMockFocusSynchronizer createFocusSynchronizerService(DsfSession session) {
		// The focus synchronizer is replaced by the MPD class that only registers and refuses
		// focus changes.
		return new MpdMockFocusSynchronizer(session);
	}
	
}
