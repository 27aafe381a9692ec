/*
 * Command-control service for an MPD debug session, built on the GDB control glue. It supplies the
 * MPD launch sequence, run-control event processor, backend process and control context to the
 * base class. After base initialization succeeds, it also registers itself under
 * IMpdCommandControl. On a shutdown event it stops command processing and announces the exit of
 * every container the processes service has cached. On an MpdRefreshAllEvent it flushes the cache
 * of each tracked service that implements ICachingService.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.launch.MpdFinalLaunchSequence;
import com.calvitro.egui.mpd.service.command.MpdBackendCLIProcess;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.MpdRunControlEventProcessor;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitorWithProgress;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.internal.provisional.service.IExecutionContextTranslator;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.IMemory;
import org.eclipse.cdt.dsf.debug.service.IModules;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.ISignals;
import org.eclipse.cdt.dsf.debug.service.ISourceLookup;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.debug.service.ISymbols;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.internal.service.IGDBFocusSynchronizer;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.IGDBHardwareAndOS;
import org.eclipse.cdt.dsf.gdb.service.IGDBTraceControl;
import org.eclipse.cdt.dsf.gdb.service.command.GDBBackendProcessWithoutIO;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControlDMContext;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControlGlue;
import org.eclipse.cdt.dsf.mi.service.IMIBackend;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIRunControl;
import org.eclipse.cdt.dsf.mi.service.MIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.AbstractMIControlGlue;
import org.eclipse.cdt.dsf.mi.service.command.IEventProcessor;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.events.MpdRefreshAllEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.osgi.framework.BundleContext;

public class MpdControl extends GDBControlGlue implements IMpdCommandControl {
	
	/**
	 * The same factory instance is handed to the base constructor and kept here, so
	 * getCommandFactory can return it with its MPD type rather than the base type.
	 */
	private MpdCommandFactory fMpdFactory;
	
	/**
	 * Control context that doubles as the MPD platform context, so one object is both the
	 * command-control context and the platform context for lookups through DMContexts. Its group
	 * id is a fixed value, not that of any container.
	 */
	private class MpdControlDMContext extends GDBControlDMContext implements IMpdProcesses.IMpdPlatformDMContext {
		public MpdControlDMContext(String sessionId, String commandControlId) {
			super(sessionId, commandControlId);
		}

		@Override
		public String getGroupId() {
			return "";
		}		
	}

	public MpdControl(DsfSession session, ILaunchConfiguration config, MpdCommandFactory factory) {
		super(session, true, true, config, factory);
		fMpdFactory = factory;
		
	}

    @Override
    protected BundleContext getBundleContext() {
        return MpdPlugin.getBundleContext();
    }
    
    @Override
    protected Sequence getCompleteInitializationSequence(Map<String, Object> attributes, RequestMonitorWithProgress rm) {
    	// The complete initialization is an MpdFinalLaunchSequence over the session, the launch
    	// attributes and the caller's progress monitor.
    	return new MpdFinalLaunchSequence(getSession(), attributes, rm);
    }

    @Override
    public void initialize(final RequestMonitor requestMonitor) {
        // Registration is chained after the base initialization. If the base fails, the wrapping
        // monitor passes the error to requestMonitor and doInitialize never runs.
        super.initialize(
            new ImmediateRequestMonitor(requestMonitor) {
                @Override
                protected void handleSuccess() {
                    doInitialize(requestMonitor);
                }});
    }

    private void doInitialize(RequestMonitor requestMonitor) {
        // Lets other services find this instance through the services tracker under
        // IMpdCommandControl.
        register(new String[]{IMpdCommandControl.class.getName()}, 
                 new Hashtable<String,String>());

        // Completed only after registration, so anything waiting on initialization can already
        // look the service up.
        requestMonitor.done();
    }

    public MpdCommandFactory getCommandFactory() {
    	return fMpdFactory;
    }
    
    @Override
    protected IEventProcessor createMIRunControlEventProcessor(AbstractMIControlGlue connection, ICommandControlService.ICommandControlDMContext controlDmc) {
    	// Run-control output from the backend is turned into DSF events by the MPD event processor
    	// instead of the GDB one.
    	return new MpdRunControlEventProcessor(connection, controlDmc);
   }

    @DsfServiceEventHandler 
    public void eventDispatched(ICommandControlService.ICommandControlShutdownDMEvent e) {
        // Command processing is stopped first, so the exit events below are dispatched after no
        // more commands are processed.
        stopCommandProcessing();
        
        // If no IMpdProcesses service is tracked, no exit events are sent.
        IMpdProcesses procService = getServicesTracker().getService(IMpdProcesses.class);
		if (procService != null) {
			Set<IMIContainerDMContext> cachedContainersBeingDebugged = procService.getCachedContainersBeingDebugged();
			// Each cached container gets its own ContainerExitedDMEvent, dispatched with this
			// service's properties.
			cachedContainersBeingDebugged.forEach(cont -> getSession().dispatchEvent(new MIProcesses.ContainerExitedDMEvent(cont), getProperties()));
		}
    }
  
    @Override
    protected String getTargetThreadId(MICommand<MIInfo> command) {
    	// We want to keep the thread id in the command if the command 
    	// targets only this specific thread level
		IMIExecutionDMContext execCtx = DMContexts.getAncestorOfType(
				command.getContext(), IMIExecutionDMContext.class);
		// An execution context takes priority over a container. A command aimed at a thread inside
		// a process yields that thread's id. A command aimed only at the process yields its group
		// id. A command with neither ancestor yields null.
		if (execCtx != null) {
			return execCtx.getThreadId();
		}
		IMIContainerDMContext containerCtx = DMContexts.getAncestorOfType(
				command.getContext(), IMIContainerDMContext.class);
		if (containerCtx != null) {
			// if context is process context, we return the group id
			return containerCtx.getGroupId();
		}
		return null;
	}
    
    @Override
    protected boolean isSuspended(IDMContext targetContext) {
    	IMIRunControl runControl = getServicesTracker().getService(IMIRunControl.class);
    	// The targetContext argument is not used. The run-control service is asked with a null
    	// context, so the answer does not depend on which thread or process the command targets.
    	return runControl.isSuspended(null);
    }

    @Override
    public List<String> getFeatures() {
    	// A fixed one-element list, the same whatever backend is running.
    	return Arrays.asList("data-read-memory-bytes"); //$NON-NLS-1$
    }
    
    @Override
    protected ICommandControlService.ICommandControlDMContext createComandControlContext() {
        // The context carries the session id and this service's id, and is created as the MPD
        // subtype so it also serves as the platform context.
        return new MpdControlDMContext(getSession().getId(), getId());
    }
    
    @Override
	protected Process createBackendProcess() throws IOException {
		IGDBBackend backend = getServicesTracker()
				.getService(IGDBBackend.class);
		// With full GDB console support, the process wraps the backend without its I/O. Otherwise
		// the MPD CLI process is used.
		if (backend.isFullGdbConsoleSupported()) {
			return new GDBBackendProcessWithoutIO(this, backend);
		} else {
			return new MpdBackendCLIProcess(this, backend);
		}
	}

    @Override
    public boolean isDiscardingEvents() {
        return super.isDiscardingEvents();
    }

    
    @DsfServiceEventHandler 
    public void eventDispatched(MpdRefreshAllEvent e) {
    	// A HashSet removes duplicates when one object is registered under several of these types,
    	// such as this service under ICommandControlService. Every absent service and the trailing
    	// null collapse into a single null element, which the isInstance filter then drops.
    	Set<IDsfService> allservices = new HashSet<IDsfService>(Arrays.asList(
    			getServicesTracker().getService(IMpdRegisters.class),
    			getServicesTracker().getService(IRegisters.class),
    			getServicesTracker().getService(IMpdEvents.class),
    			getServicesTracker().getService(ICommandControlService.class),
    			getServicesTracker().getService(IMIBackend.class),
    			getServicesTracker().getService(IRunControl.class),
    			getServicesTracker().getService(IProcesses.class),
    			getServicesTracker().getService(IBreakpoints.class),
    			getServicesTracker().getService(IMemory.class),
    			getServicesTracker().getService(IAttachHostcodeService.class),
    			getServicesTracker().getService(IMpdTools.class),
    			getServicesTracker().getService(MpdBreakpointsManager.class),
    			getServicesTracker().getService(MpdBreakpointsSynchronizer.class),
    			getServicesTracker().getService(IGDBTraceControl.class),
    			getServicesTracker().getService(IGDBHardwareAndOS.class),
    			getServicesTracker().getService(IGDBFocusSynchronizer.class),
    			getServicesTracker().getService(IDisassembly.class),
    			getServicesTracker().getService(IExpressions.class),
    			getServicesTracker().getService(IModules.class),
    			getServicesTracker().getService(ISourceLookup.class),
    			getServicesTracker().getService(ISignals.class),
    			getServicesTracker().getService(IStack.class),
    			getServicesTracker().getService(ISymbols.class),
    			getServicesTracker().getService(IExecutionContextTranslator.class),
    			null ));
    	
		List<ICachingService> list = allservices.stream()
						.filter(ICachingService.class::isInstance)
						.map(ICachingService.class::cast)
						.collect(Collectors.toList());
    	
    	// Each caching service is flushed once with a null context. MpdMemory, for one, treats a
    	// context with no memory ancestor as a request to flush every memory cache it has handed
    	// out.
    	list.forEach(s -> s.flushCache(null));
    }
}
