/*
 * Models an MPD debug session's processors for the DSF processes service. Each group becomes a
 * container, and each processor becomes an execution context inside its group's container.
 * Processor names separated by '/' are expanded into a tree of hierarchy contexts that sits
 * between the command-control context and the containers. getProcessesBeingDebugged sends the
 * processor-list command through a command cache and hands each new reply to updateDmcMap, which
 * rebuilds the context maps; the container, hierarchy, descendant and processor-data queries call
 * it first so the maps are filled before they are read. Run, stop, start and exit events switch
 * the cache's availability, reset it and set the connected flag that detach reports.
 * attachDebuggerToSimulator runs a sequence that announces the containers, sets up memory and
 * breakpoint tracking, and then reports the current processor as stopped.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.cdt.enhancements.CommandCache;
import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.launch.MpdLaunch;
import com.calvitro.egui.mpd.service.IProcessorInfo.IProcessorDMData;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.MpdConnectionInfoInfo;
import com.calvitro.egui.mpd.service.command.MpdContextInfo;
import com.calvitro.egui.mpd.service.command.MpdListProcessorInfo;
import com.calvitro.egui.mpd.service.command.MpdListProcessorInfo.ProcessorInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IDisassembly.IDisassemblyDMContext;
import org.eclipse.cdt.dsf.debug.service.IMemory.IMemoryDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IStartedDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.BufferedCommandControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.debug.service.command.IEventListener;
import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.cdt.dsf.gdb.service.IGDBMemory;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcessDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.IMIRunControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.events.MIEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIRunningEvent;
import org.eclipse.cdt.dsf.mi.service.command.events.MIStoppedEvent;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * doInitialize registers this one instance under several service names, so lookups by IProcesses,
 * IMIProcesses, IGDBProcesses, IMpdProcesses or IProcessorInfo all reach it; it also takes command
 * output as an IEventListener and flushes through ICachingService.
 */
@SuppressWarnings("restriction")
public class MpdProcesses extends AbstractDsfService implements IMpdProcesses, ICachingService, IEventListener {

    public static final String UNKNOWN_PROCESS_ID = "";

    /**
     * Every hierarchy context reports this group id, and it is the fallback group when a thread id
     * is missing from the current maps.
     */
    public static final String UNIQUE_GROUP_ID = "";

    @Immutable
    private static class MpdThreadDMData implements IMpdThreadDMData {
        final String fName;
        final String fId;
        final String fLeafName;

        /**
         * Arguments come leaf name first, then full name, then id, which differs from the field
         * declaration order.
         */
        public MpdThreadDMData(String leafName, String name, String id) {
            fLeafName = leafName;
            fName = name;
            fId = id;
        }

        public String getId() {
            return fId;
        }

        public String getName() {
            return fName;
        }

        @Override
        public String getLeafName() {
            return fLeafName;
        }

        @Override
        public boolean isDebuggerAttached() {
            // Any processor the target reports counts as attached, so this is constant.
            return true;
        }
    }

    /**
     * Dispatched when a container has started.
     */
    public static class ContainerStartedDMEvent extends AbstractDMEvent<IRunControl.IExecutionDMContext>
            implements IRunControl.IStartedDMEvent {
        public ContainerStartedDMEvent(IRunControl.IContainerDMContext context) {
            super(context);
        }
    }

    /**
     * Dispatched when a container has exited.
     */
    public static class ContainerExitedDMEvent extends AbstractDMEvent<IRunControl.IExecutionDMContext>
            implements IRunControl.IExitedDMEvent {

        public ContainerExitedDMEvent(IRunControl.IContainerDMContext context) {
            super(context);
        }
    }

    /**
     * Resolved from the IGDBControl service in doInitialize and null before then, so no request
     * may reach this service until initialization has completed.
     */
    ICommandControlService fCommandControl;
    /**
     * Carries the processor-list, context and connection-info commands; it is marked unavailable
     * while the target runs and reset on stop, start and exit events.
     */
    CommandCache fContainerCommandCache;
    /**
     * Taken from the IMpdCommandControl service, so MPD-specific commands come from the control's
     * own factory.
     */
    MpdCommandFactory fCommandFactory;

    /**
     * Used to interrupt a running target before terminate and detach send their commands.
     */
    private IGDBBackend fGdbBackend;

    /** Map of processors by id for quick lookup */
    private Map<String, MpdListProcessorInfo.ProcessorInfo> fIdToProcInfo = new HashMap<String, MpdListProcessorInfo.ProcessorInfo>();

    /** Tracking what the most recent processor info is */
    private MpdListProcessorInfo fActiveMpdListProcessorInfo;

    /** Map of containers to associated threads */
    private final Map<MpdContainerDMC,Set<MpdExecutionDMC>> fDmcMap =
        new LinkedHashMap<MpdContainerDMC,Set<MpdExecutionDMC>>();

    /** Map of group-ids to containers */
    private final Map<String,MpdContainerDMC> fGroupIdToContDmc =
        new LinkedHashMap<String,MpdContainerDMC>();

    /** Map of processor ids to containers */
    private final Map<String,MpdContainerDMC> fThreadIdToContDmc =
        new LinkedHashMap<String,MpdContainerDMC>();

    /** Map of processor ids to execution contexts */
    private final Map<String,MpdExecutionDMC> fThreadIdToExecDmc =
        new LinkedHashMap<String,MpdExecutionDMC>();

    /** Map of processor names to execution contexts */
    private final Map<String,MpdExecutionDMC> fProcNameToExecDmc =
        new LinkedHashMap<String,MpdExecutionDMC>();

    /**
     * Platform data per platform context, filled on the first getPlatformData call and never
     * cleared, so the connection-info command runs once per context.
     */
    private final Map<IMpdPlatformDMContext, IPlatformDMData> contextToPlatformMap = new LinkedHashMap<IMpdPlatformDMContext, IPlatformDMData>();

    /**
     * Hierarchy children keyed by parent (the command-control context or another hierarchy
     * context); because hierarchy contexts are equal by full path, processors sharing a prefix add
     * to one entry instead of duplicating it.
     */
    private final Map<IDMContext,Set<MpdHierarchyDMContext>> fHierarchyChildren = new LinkedHashMap<IDMContext, Set<MpdHierarchyDMContext>>();
    /**
     * Containers keyed by their direct parent, so a processor named 'a/b/c' is listed under the
     * hierarchy context whose full path is 'a/b/'.
     */
    private final Map<IDMContext,Set<MpdContainerDMC>> fContainerChildren = new LinkedHashMap<IDMContext, Set<MpdContainerDMC>>();
    /**
     * Read by canDetachDebuggerFromProcess and written only by the started and exited event
     * handlers.
     */
    private boolean fConnected; // If there is an active processor, then we are connected

    @Immutable
    private static class MpdExecutionDMC extends AbstractDMContext
    implements IMpdExecutionDMContext, IThreadDMContext, IDisassemblyDMContext
    {
        /** Thread ID used in command arguments */
        private final String fThreadId;

        private final String fThreadName;

        /**
         * Name with the parent hierarchy's full-path prefix removed; null for contexts built by
         * createExecutionContext for unknown ids.
         */
        private final String fThreadLeafName;

        public MpdExecutionDMC(String sessionId, IMpdContainerDMContext containerDmc, String threadId, String name, String leafName) {
            super(sessionId, new IDMContext[] { containerDmc });
            fThreadLeafName = leafName;
            // The thread id must be non-null and non-empty because equals and hashCode rely on it;
            // the asserts only run with assertions enabled.
            assert threadId != null : "id must be set";
            assert ! threadId.isEmpty() : "id must be non-empty";
            fThreadId = threadId;
            fThreadName = name;
        }

        @Override
        public String getThreadId() {
            return fThreadId;
        }

        @Override
        public String getThreadName() {
            return fThreadName;
        }

        public String getThreadLeafName()
        {
            return fThreadLeafName;
        }

        @Override
        public String toString() {
            return baseToString() + ".thread[" + fThreadId + "," + fThreadName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        @Override
        public boolean equals(Object obj) {
            // baseEquals compares class, session and parents first, which makes the cast below
            // hold.
            if (baseEquals(obj) && Objects.equals(((MpdExecutionDMC) obj).fThreadId, fThreadId)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return baseHashCode() ^ fThreadId.hashCode();
        }
    }

    @Immutable
    private static class MpdContainerDMC extends AbstractDMContext
    implements IMpdContainerDMContext, IMIProcessDMContext,
    IDisassemblyDMContext, IMemoryDMContext, IBreakpointsTargetDMContext
    {
        private final String fId;
        private final String fProcessorName;
        private final String fProcessorLeafName;

        /**
         * processorName and processorLeafName are null for containers made by createProcessContext
         * for ids not in the current list.
         */
        public MpdContainerDMC(String sessionId, IDMContext parent, String groupId, String processorName, String processorLeafName) {
            super(sessionId, new IDMContext[] { parent });
            fId = groupId;
            fProcessorName = processorName;
            fProcessorLeafName = processorLeafName;
        }

        /**
         * The constructor always passes exactly one parent: the command-control context or the
         * innermost hierarchy context.
         */
        public IDMContext getParent(){
            IDMContext[] parents = getParents();
            assert parents.length == 1;
            return parents[0];
        }

        @Override
        public String getGroupId() {
            return fId;
        }

        @Override
        public String getProcId() {
            return fId;
        }

        @Override
        public String toString() {
            return baseToString() + ".threadGroup[" + fId + "," + fProcessorName + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        @Override
        public boolean equals(Object obj) {
            // Identity is the parents plus the group id, compared null-safely; the processor names
            // play no part.
            if (baseEquals(obj)
                    && (((MpdContainerDMC) obj).fId == null ? fId == null : ((MpdContainerDMC) obj).fId.equals(fId)))
                return true;
            return false;
        }

        @Override
        public int hashCode() {
            // A null group id contributes 0, matching the null-safe equals.
            return baseHashCode() ^ (fId == null ? 0 : fId.hashCode());
        }

        @Override
        public String getProcessorName() {
            return fProcessorName;
        }

        @Override
        public String getProcessorLeafName() {
            return fProcessorLeafName;
        }
    }

	@Immutable
    protected static class MpdHierarchyDMContext extends AbstractDMContext implements IMpdHierarchyDMContext
    {
        private String segment;
        private String fullPath;

       public MpdHierarchyDMContext(String sessionId, IDMContext parent, String segment, String fullPath) {
            super(sessionId, new IDMContext[] { parent });
            this.segment = segment;
            this.fullPath = fullPath;
        }

        @Override
        public String getSegment() {
            return segment;
        }

        @Override
        public String getFullPath() {
            return fullPath;
        }

        @Override
        public String toString() { return this.baseToString() + ".hierarchy[" + segment + "]"; }

        @Override
        public boolean equals(Object obj) {
            // Equality is by parents and full path, so a node rebuilt for the same prefix equals
            // the earlier one and works as the same map key.
            if (baseEquals(obj)
                    && Objects.equals(((MpdHierarchyDMContext) obj).fullPath, fullPath)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return baseHashCode() ^ Objects.hash(fullPath);
        }

        @Override
        public String getGroupId() {
            // All hierarchy nodes share one group id because they are not processors and have no
            // processor info.
            return UNIQUE_GROUP_ID;
        }
    }

    /**
     * Utility method used to parse an id, returning 0 when it is not a number
     */
    private static int parseId(String idString) {
        // Only used by an assertion in createContainerContextFromThreadId; '12' gives 12, while
        // 'cpu' or null gives 0.
        try {
            return Integer.parseInt(idString);
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    public MpdProcesses(DsfSession session) {
        super(session);
    }

    @Override
    public void initialize(final RequestMonitor requestMonitor) {
	    // Base initialization must succeed before doInitialize looks up other services; if it
	    // fails, the base error goes to requestMonitor and nothing is registered.
	    super.initialize( new ImmediateRequestMonitor(requestMonitor) {
	        @Override
            protected void handleSuccess() {
	            doInitialize(requestMonitor);
	        }
	    });
    }

    /**
     * Utility to handle any initialization than needs to be done
     * @param requestMonitor
     */
    private void doInitialize(RequestMonitor requestMonitor)
    {
        // IGDBControl, IMpdCommandControl and IGDBBackend must already be running in this session;
        // the factory lookup calls straight into the tracked service.
        fCommandControl = getServicesTracker().getService(IGDBControl.class);

        fCommandFactory = getServicesTracker().getService(IMpdCommandControl.class).getCommandFactory();
        fGdbBackend = getServicesTracker().getService(IGDBBackend.class);

        // The cache sends its commands through a BufferedCommandControl that wraps the real
        // control and runs on this service's executor.
        BufferedCommandControl bufferedCommandControl = new BufferedCommandControl(fCommandControl, getExecutor(), 2);
        fContainerCommandCache = new CommandCache(getSession(), bufferedCommandControl);
        // The cache starts out available for the control context; the running and stopped handlers
        // switch this later.
        fContainerCommandCache.setContextAvailable(fCommandControl.getContext(), true);
        // This session listener registration is what routes the @DsfServiceEventHandler methods
        // below to this instance.
        getSession().addServiceEventListener(this, null);

        fCommandControl.addEventListener(this);

        // Registers under every interface name clients use to look up the processes service,
        // including the processor-info service.
        register(new String[]{
            MpdProcesses.class.getName(),
            IProcesses.class.getName(),
            IMIProcesses.class.getName(),
            IGDBProcesses.class.getName(),
            IMpdProcesses.class.getName(), IProcessorInfo.class.getName()}, new Hashtable<String,String>());

        requestMonitor.done();
    }

    @Override
    public void shutdown(RequestMonitor requestMonitor) {
        // Tears down in the reverse order of doInitialize: listeners first, then service
        // registration, then base shutdown.
        fCommandControl.removeEventListener(this);
        getSession().removeServiceEventListener(this);
        unregister();
        super.shutdown(requestMonitor);
    }

    /**
     * Updates the cached context objects
     * Groups, stored in container objects
     * threads
     */
    private void updateDmcMap(ICommandControlDMContext controlDmc, MpdListProcessorInfo info) {
        // Nothing to do if this info has already been applied
        if (info == fActiveMpdListProcessorInfo)
            return;

        // The new info is recorded before rebuilding, so a repeated delivery of the same reply
        // object stops at the identity check above.
        fActiveMpdListProcessorInfo = info;
        assert info != null : "need info to be able to update";

        // All context maps are cleared and rebuilt from scratch; fIdToProcInfo is not cleared and
        // is only overwritten per id in the second pass.
        fProcNameToExecDmc.clear();
        fThreadIdToExecDmc.clear();
        fDmcMap.clear();
        fThreadIdToContDmc.clear();
        fGroupIdToContDmc.clear();
        fHierarchyChildren.clear();
        fContainerChildren.clear();

        ProcessorInfo[] processorInfos = info.getProcessorInfos();

        // Create the containers before the threads
        for (ProcessorInfo processorInfo: processorInfos) {
            // First pass: containers are built only for processors that lead their own group (no
            // group id, or a group id equal to their id), so the second pass can find every
            // member's container.
            String threadId = processorInfo.getId();
            String groupName = processorInfo.getName();
            String groupId = processorInfo.getGroupId();

            // Example: processor '3' with group id '3' or null creates group '3'; processor '4'
            // with group id '3' is skipped here and joins group '3' in the second pass.
            if (groupId == null || groupId.equals(threadId)) {
                groupId = threadId;

                // Every '/'-separated segment but the last becomes a hierarchy context
                String regex = "/";
                // Example: 'board/cluster/core0' gives three segments; 'board' and 'cluster'
                // become hierarchy contexts with full paths 'board/' and 'board/cluster/', and
                // 'core0' is the leaf.
                String[] groupPath = groupName.split(regex);

                // The chain starts at the command-control context, so top-level hierarchy nodes
                // and containers for names without '/' become its children.
                IDMContext parent = controlDmc;
                StringBuilder pathSoFar = new StringBuilder(groupName.length());
                for(int i=0; i<groupPath.length-1; i++){
                    String segment = groupPath[i];
                    pathSoFar.append(segment);
                    pathSoFar.append(regex);
                    // A fresh node is built every time, but a second processor under 'board/'
                    // builds one equal to the first, so the child set keeps a single entry.
                    MpdHierarchyDMContext child = new MpdHierarchyDMContext(getSession().getId(), parent, segment, pathSoFar.toString());
                    fHierarchyChildren.computeIfAbsent(parent, d -> new LinkedHashSet<>()).add(child);
                    parent = child;
                }

                String leafName = groupPath[groupPath.length-1];
                // Checks that the prefix plus the leaf gives back the full name, for example
                // 'board/cluster/' + 'core0'.
                assert groupName.equals(pathSoFar.append(leafName).toString());
                // The container's parent is the innermost hierarchy node, or the control context
                // when the name has no '/'.
                MpdContainerDMC contDmc = new MpdContainerDMC(getSession().getId(), parent, groupId, groupName, leafName);
                fContainerChildren.computeIfAbsent(parent, d -> new LinkedHashSet<>()).add(contDmc);
                fGroupIdToContDmc.put(groupId, contDmc);
                // Each container starts with an empty thread set that the second pass fills.
                fDmcMap.put(contDmc, new LinkedHashSet<MpdExecutionDMC>());
            }
        }


        // Second pass: records each processor's info and builds its execution context inside its
        // group's container.
        for (ProcessorInfo processorInfo: processorInfos) {
            String threadId = processorInfo.getId();
            fIdToProcInfo.put(threadId, processorInfo);
            String threadName = processorInfo.getName();
            String groupId = processorInfo.getGroupId();
            if(groupId == null){
                // Without a group id the processor is its own group
                groupId = threadId;
            }

            // A member whose group leader is missing from the list has no container yet; with
            // assertions off, a container named after the member is created under the control
            // context so the thread still has a parent.
            MpdContainerDMC contDmc = fGroupIdToContDmc.get(groupId);
            assert contDmc != null;
            if (contDmc == null) {
				contDmc = new MpdContainerDMC(getSession().getId(), controlDmc, groupId, threadName, threadName);
				fGroupIdToContDmc.put(groupId, contDmc);
				fDmcMap.put(contDmc, new LinkedHashSet<MpdExecutionDMC>());
            }

            // The leaf name strips the parent hierarchy's full path, so 'board/cluster/core1'
            // under 'board/cluster/' gives 'core1'; under the control context the full name is
            // kept.
            IDMContext parent = contDmc.getParent();
            String threadLeafName;
            if(parent instanceof MpdHierarchyDMContext){
                MpdHierarchyDMContext mpdHierarchyDMContext = (MpdHierarchyDMContext)parent;
                String fullPath = mpdHierarchyDMContext.getFullPath();
                assert threadName.startsWith(fullPath);
                if(threadName.startsWith(fullPath)){
                    threadLeafName = threadName.substring(fullPath.length());
                }
                else
                {
                    // A member whose name does not start with its leader's hierarchy path keeps
                    // its full name.
                    threadLeafName = threadName;
                }
            }
            else
            {
                threadLeafName = threadName;
            }
            MpdExecutionDMC execDmc = new MpdExecutionDMC(getSession().getId(), contDmc, threadId, threadName, threadLeafName);
            fThreadIdToExecDmc.put(threadId, execDmc);
            // A later processor with the same name replaces the earlier one in this map, which
            // createExecutionContextFromProcessor reads.
            fProcNameToExecDmc.put(threadName, execDmc);
			fDmcMap.get(contDmc).add(execDmc);
            // Lets createContainerContextFromThreadId find the container for any member id, not
            // only for group leaders.
            fThreadIdToContDmc.put(threadId, contDmc);


        }

    }

    //IMpdProcesses
    @Override
    public MpdExecutionDMC[] getExecutionContexts(IMIContainerDMContext containerDmc) {
        // Lookup is by equality, so any context equal to a cached container works; an unknown
        // container gives an empty array.
        Set<MpdExecutionDMC> execDmcs = fDmcMap.getOrDefault(containerDmc, Collections.emptySet());
        return execDmcs.toArray(new MpdExecutionDMC[execDmcs.size()]);
    }

    /**
     * Maps a processor name, as reported by the context command, to its execution context; the
     * result is null before a list has been applied or for an unknown name, and controlDmc is not
     * used.
     */
    public IMIExecutionDMContext createExecutionContextFromProcessor(ICommandControlDMContext controlDmc, String processor) {
        return fProcNameToExecDmc.get(processor);
    }

    @Override
    public IMIContainerDMContext createContainerContextFromThreadId(ICommandControlDMContext controlDmc,
            String threadId) {
        // Thread ids are expected to be positive numeric strings; parseId turns a non-number into
        // 0, which the last assertion rejects.
        assert threadId != null : "id must be set";
        assert !threadId.isEmpty() : "id must be non-empty";
        assert parseId(threadId) != 0 : "id must be non-zero and parseable";

    	// Get the container that this thread we are being asked about resides within

    	IMIContainerDMContext contDmc = fThreadIdToContDmc.get(threadId);
        assert contDmc != null;
    	// With assertions off, an unknown thread id yields the container for the UNIQUE_GROUP_ID
    	// group, which is reused if mapped and otherwise newly built by createProcessContext.
    	if (contDmc == null) {
    	    // non-existent thread
    	    IProcessDMContext dmc = createProcessContext(controlDmc, UNIQUE_GROUP_ID);
    	    contDmc = createContainerContext(dmc, UNIQUE_GROUP_ID);
    	}

    	return contDmc;
    }

    @Override
    public IMIContainerDMContext createContainerContextFromGroupId(ICommandControlDMContext controlDmc,
            String groupId) {
    	// A known group returns its cached container; an unknown group gets a new container under
    	// the control context with null names, and that container is not added to any map.
    	IMIContainerDMContext contDmc = fGroupIdToContDmc.get(groupId);
    	if (contDmc == null) {
    	    // no such group
            IProcessDMContext dmc = createProcessContext(controlDmc, groupId);
    	    contDmc = createContainerContext(dmc, groupId);
    	}
    	return contDmc;
    }

    /**
     * Get the data for the specified execution context
     */
    @Override
    public void getExecutionData(IThreadDMContext dmc, DataRequestMonitor<IThreadDMData> rm)
    {
        // Accepts both execution contexts and containers; a container's group id is used as a
        // processor id, which matches because a group leader's group id equals its own id.
        String threadId = null;
        String leafName = null;
        if(dmc instanceof MpdExecutionDMC){
            MpdExecutionDMC mpdExecutionDMC = (MpdExecutionDMC)dmc;
            threadId = mpdExecutionDMC.getThreadId();
            leafName = mpdExecutionDMC.getThreadLeafName();
        }
        else if(dmc instanceof MpdContainerDMC){
            MpdContainerDMC mpdContainerDMC = (MpdContainerDMC)dmc;
            threadId = mpdContainerDMC.getGroupId();
            leafName = mpdContainerDMC.getProcessorLeafName();
        }
        else
        {
            // Any other context type fails with INVALID_HANDLE.
            assert false: "unknown dmc type";
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE, "Invalid DMC type", null));
            rm.done();
            return;
        }
        assert fIdToProcInfo.containsKey(threadId): "threadId not known";
        // Processor info comes from fIdToProcInfo, so this only succeeds after a processor list
        // has been applied.
        if (fIdToProcInfo.containsKey(threadId)) {
        	ProcessorInfo info = fIdToProcInfo.get(threadId);
        	String procName = info.getName();
        	String procInfo = getProcAndPseDetails(info);

            // The leaf name is preferred for display; contexts built with null names fall back to
            // the full processor name.
            String shortName = leafName;
            if(shortName == null || shortName.isEmpty()){
                shortName = procName;
            }

            rm.setData(new MpdThreadDMData(shortName, procName, procInfo));
        } else {
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE, "Could not get thread info", null));
        }
        rm.done();
    }

    private String getProcAndPseDetails(ProcessorInfo info) {
        // Joins variant and type with one space, skipping nulls: variant 'X' and type 'Y' give 'X
        // Y', type 'Y' alone gives 'Y', and both null give an empty string; the pse field is not
        // read.
        StringBuilder sb = new StringBuilder();
        if(info.getVariant() != null)
            sb.append(info.getVariant());
        if(info.getType() != null){
            if(sb.length() > 0)
                sb.append(" ");
            sb.append(info.getType());
        }
        return sb.toString();
    }

    /**
     * Returns the array of context for items being debugged
     */
    @Override
    public void getProcessesBeingDebugged(final IDMContext dmc, final DataRequestMonitor<IDMContext[]> rm)
    {
        // If a container is specified, then we're going to return the execution context within
    	// that container. If a container is not specified, we're going to return all containers
    	// for this control context.
        ICommandControlService.ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlService.ICommandControlDMContext.class);
        assert controlDmc != null : "Need a control dmc to talk to mpd";
        // The container is found as an ancestor, so an execution context inside a container also
        // returns that container's threads.
        final MpdContainerDMC containerDmc = DMContexts.getAncestorOfType(dmc, MpdContainerDMC.class);
        if (containerDmc != null){
            // Create array of Execution contexts and return
            rm.setData(getExecutionContexts(containerDmc));
            rm.done();
        } else {
                // The list command goes through fContainerCommandCache; when the cache hands back
                // the same reply object again, updateDmcMap's identity check skips the rebuild.
                fContainerCommandCache.execute(fCommandFactory.createMpdListProcessor(controlDmc),
                    new DataRequestMonitor<MpdListProcessorInfo>(getExecutor(), rm) {
                @Override
                protected void handleCompleted() {
                    // Because handleCompleted is overridden, a failed command leaves the maps
                    // untouched, and the caller still gets the last applied containers with no
                    // error status.
                    if (isSuccess()) {
                        updateDmcMap(controlDmc, getData());
                    }

                    // Retrieve and return list of container contexts
                    Set<? extends IMpdContainerDMContext> keySet = fDmcMap.keySet();
                    rm.setData(keySet.toArray(new IMpdContainerDMContext[keySet.size()]));
                    rm.done();
                }
            });
        }
    }

    @Override
    public void getContainers(IDMContext dmc, DataRequestMonitor<IMpdContainerDMContext[]> rm) {
        ICommandControlService.ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlService.ICommandControlDMContext.class);
        assert controlDmc != null : "Need a control dmc to talk to mpd";
        // fetches cached version if it already exists:
        getProcessesBeingDebugged(controlDmc, new DataRequestMonitor<IDMContext[]>(getExecutor(), rm){
            @Override
            protected void handleSuccess() {
                IDMContext[] data = getData();
                assert data instanceof IMpdContainerDMContext[];
                rm.done((IMpdContainerDMContext[])data);
            }
        });
    }

    @Override
    public void getChildHierarchies(IDMContext parent, DataRequestMonitor<IDMContext[]> rm) {
        // fetches cached version if it already exists:
        getProcessesBeingDebugged(parent, new DataRequestMonitor<IDMContext[]>(getExecutor(), rm){
                    @Override
                    protected void handleCompleted() {
                // Lookup is by equality: the control context yields the top-level nodes, a
                // hierarchy node yields its sub-nodes, and anything else yields an empty array;
                // errors from the refresh are ignored.
                Set<? extends IDMContext> set = fHierarchyChildren.get(parent);
                if(set == null || set.isEmpty()){
                    rm.setData(new IDMContext[]{});
                }
                else {
                    rm.setData(set.toArray(new IDMContext[set.size()]));
                }
                rm.done();
            }
        });
    }

    @Override
    public void getChildContainers(IDMContext parent, DataRequestMonitor<IDMContext[]> rm) {
        // fetches cached version if it already exists:
        getProcessesBeingDebugged(parent, new DataRequestMonitor<IDMContext[]>(getExecutor(), rm){
            @Override
            protected void handleCompleted() {
                // Same pattern for containers; for example, the 'board/cluster/' node yields the
                // container for 'board/cluster/core0'.
                Set<? extends IDMContext> set = fContainerChildren.get(parent);
                if(set == null || set.isEmpty()){
                    rm.setData(new IDMContext[]{});
                }
                else{
                    rm.setData(set.toArray(new IDMContext[set.size()]));
                }
                rm.done();
            }
        });
    }

    @Override
    public void getDescendentContainers(final Object[] selections, final DataRequestMonitor<IMpdContainerDMContext[]> rm) {
        // Always refreshes from the control context, then filters the full container list by the
        // selections.
        getProcessesBeingDebugged(fCommandControl.getContext(), new DataRequestMonitor<IDMContext[]>(getExecutor(), rm){
            @Override
            protected void handleCompleted() {
                Set<IMpdContainerDMContext> matching = new LinkedHashSet<>();
                IDMContext[] allContainers = getData();

                // Copies the contexts into an IMpdContainerDMContext[] so that whole-list answers
                // have the declared element type.
                IMpdContainerDMContext[] allProcessors = new IMpdContainerDMContext[allContainers.length];
                for(int i=0; i<allContainers.length; i++){
                    allProcessors[i] = (IMpdContainerDMContext)allContainers[i];
                }
                for (Object selection : selections){
                    // Selecting the launch or the platform selects every processor, so the method
                    // returns the full list at once.
                    if (selection instanceof MpdLaunch ||
                        selection instanceof IMpdPlatformDMContext) {
                        rm.setData(allProcessors);
                        rm.done();
                        return;
                    }

                    // Selections that do not adapt to a DM context are skipped.
                    IDMContext selectionContext = Adapters.adapt(selection, IDMContext.class);
                    if(selectionContext == null){
                        continue;
                    }

                    // A selection inside a container, such as a thread or the container itself,
                    // adds that container directly.
                    IMpdContainerDMContext containerDMContext = DMContexts.getAncestorOfType(selectionContext, IMpdContainerDMContext.class);
                    if(containerDMContext != null){
                        matching.add(containerDMContext); // it might already be in there, but we included this special case in case the dmc is a container with no children
                    }
                    // A selection above the containers, such as a hierarchy node, adds each
                    // container beneath it; containers already matched are not checked again.
                    for(IMpdContainerDMContext dmc : allProcessors){
                        if(matching.contains(dmc)){
                            continue;
                        }
                        if(dmc.equals(selectionContext) || DMContexts.isAncestorOf(dmc, selectionContext)){
                            matching.add(dmc);
                        }
                    }
                    // Stops early once every container matches and returns the full list in its
                    // original order.
                    if(matching.size() == allProcessors.length){
                        // every processor already matches
                        rm.setData(allProcessors);
                        rm.done();
                        return;
                    }
                }

                // Otherwise the order follows the selections, then list order within each
                // selection; with no matches the array is empty.
                rm.setData(matching.toArray(new IMpdContainerDMContext[matching.size()]));
                rm.done();
            }
        });
    }

    @Override
    public Set<IMIContainerDMContext> getCachedContainersBeingDebugged() {
        // A read-only view of the live key set, so it changes whenever updateDmcMap rebuilds the
        // map.
        return Collections.unmodifiableSet(fDmcMap.keySet());
    }

    @Override
    public void canTerminate(IThreadDMContext thread,
            DataRequestMonitor<Boolean> rm) {
        // Terminating is always allowed because terminate ends the whole backend rather than one
        // thread.
        rm.setData(true);
        rm.done();
    }

    /**
     * terminate the mpd backend
     */
    @Override
    public void terminate(IThreadDMContext dmc, RequestMonitor rm) {
        // Whatever thread is passed in, the result is an MI gdb-exit sent on its control context,
        // which ends the whole session.
        ICommandControlService.ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlService.ICommandControlDMContext.class);
        assert controlDmc != null : "Need a control dmc to talk to mpd";

        IMIRunControl runControl = getServicesTracker().getService(IMIRunControl.class);
        // A target that is not accepting commands is interrupted first, and the exit is queued
        // only after the interrupt succeeds; if the interrupt fails, its error reaches rm and no
        // exit is sent.
        if (runControl != null && !runControl.isTargetAcceptingCommands()) {
            fGdbBackend.interruptAndWait(0, new RequestMonitor(getExecutor(), rm) {
                @Override
                protected void handleSuccess() {
                fCommandControl.queueCommand(fCommandFactory.createMIGDBExit(controlDmc),
                        new DataRequestMonitor<MIInfo>(getExecutor(), rm));
            }
            });
        } else {
        fCommandControl.queueCommand(fCommandFactory.createMIGDBExit(controlDmc),
                new DataRequestMonitor<MIInfo>(getExecutor(), rm));
        }
    }

    @Override
    public void attachDebuggerToSimulator(final ICommandControlDMContext controlDmc, final DataRequestMonitor<IMIContainerDMContext[]> rm) {
        // Announces the simulator's containers, sets up their memory and breakpoint tracking,
        // then reports the current processor as stopped.

        class StartedSubmitter extends Sequence {
            /**
             * Set by the first step and read by every later step, so the steps must keep this
             * order.
             */
            IMIContainerDMContext[] containers;

            StartedSubmitter() {
                super(MpdProcesses.this.getExecutor(), rm);
            }

            @Override
            public Step[] getSteps() {
                return fSteps;
            }

            // Queue up all the initial Started events.
            private Step[] fSteps = new Step[] {
                new Step() {
                    @Override
                    public void execute(RequestMonitor stepRm) {
                        // Loading the list first is required: later steps loop over the
                        // containers, and the final stopped event needs the processor-name map
                        // filled; the containers also become rm's result.
                        getProcessesBeingDebugged(controlDmc, new DataRequestMonitor<IDMContext[]>(getExecutor(), stepRm) {
                            @Override
                            protected void handleSuccess() {
                                containers = (IMIContainerDMContext[]) getData();
                                rm.setData(containers);
                                stepRm.done();
                            }
                        }
                        );
                    }},
                new Step() {
                    @Override
                    public void execute(RequestMonitor rm) {
                        for (IMIContainerDMContext container : containers) {
                            // The IStartedDMEvent handler in this class sets fConnected and resets
                            // the command cache for each of these events.
                            getSession().dispatchEvent(new ContainerStartedDMEvent(container), getProperties());
                        }
                        rm.done();
                    }},
                    
                new Step() {
                        @Override
                        public void execute(RequestMonitor rm) {
                            // Counts one completion per container whether memory is set up or
                            // skipped; with zero containers the step completes at once.
                            CountingRequestMonitor countingRequestMonitor = new CountingRequestMonitor(getExecutor(), rm);
                            countingRequestMonitor.setDoneCount(containers.length);
                            IGDBMemory memory = getServicesTracker().getService(IGDBMemory.class);
                            for(IMIContainerDMContext container : containers){
                                IMemoryDMContext memContext = DMContexts.getAncestorOfType(container, IMemoryDMContext.class);
                                // Containers are memory contexts themselves, so memContext is the
                                // container, and memory setup only needs the memory service to be
                                // present.
                                if (memory != null && memContext != null) {
                                    memory.initializeMemoryData(memContext, countingRequestMonitor);
                            } else {
                                    countingRequestMonitor.done();
                                }
                            }
                        }},
                        
                        new Step() {
                            @Override
                            public void execute(RequestMonitor rm) {
                                CountingRequestMonitor countingRequestMonitor = new CountingRequestMonitor(getExecutor(), rm);
                                countingRequestMonitor.setDoneCount(containers.length);
                                // The breakpoints manager must be present; each container is
                                // registered as a breakpoint target, and with zero containers the
                                // step completes at once.
                                IMIBreakpointsManager bpmService = getServicesTracker().getService(IMIBreakpointsManager.class);
                                for(IMIContainerDMContext container : containers){
                                bpmService.startTrackingBpForProcess(container, countingRequestMonitor);
                            }
                            }},
                    new Step() {
                        @Override
                        public void execute(RequestMonitor rm) {
                            // now retrieve the current processor and report it as stopped.
                            fContainerCommandCache.execute(fCommandFactory.createMpdContext(controlDmc),
                                new DataRequestMonitor<MpdContextInfo>(getExecutor(), rm){
                                    @Override
                                    protected void handleSuccess() {
                                        MpdContextInfo contextInfo = getData();
                                        String processor = contextInfo.getProcessor();
                                        
                                        IMIExecutionDMContext execDmc = createExecutionContextFromProcessor(controlDmc, processor);
                                        
                                        @SuppressWarnings({ "unchecked", "rawtypes" })
                                        MIEvent<IRunControl.IExecutionDMContext> stopped = (MIEvent)MIStoppedEvent.parse(execDmc, -1, new MIResult[]{});
                                        fCommandControl.getSession().dispatchEvent(stopped, fCommandControl.getProperties());
                                        rm.done();
                                    }
                                });
                        }}
            };
        }

        // The immediate executor starts the sequence on the calling thread.
        ImmediateExecutor.getInstance().execute(new StartedSubmitter());
    }

    @Override
    public void canDetachDebuggerFromProcess(IDMContext dmc, DataRequestMonitor<Boolean> rm) {
        // True only between a container started event and a container exited event.
        rm.done(fConnected);
    }

    @Override
    public void detachDebuggerFromProcess(IDMContext dmc, RequestMonitor rm) {
        // Passes this service's backend, control and MPD command factory to the shared detach
        // routine.
        doDetachDebuggerFromProcess(fGdbBackend, fCommandControl, fCommandFactory, dmc, rm);
    }

    @Override
    public IMIContainerDMContext createContainerContextFromUniqueId(ICommandControlDMContext controlDmc) {
        // Returns the first container in list order and ignores the control context; returns null
        // when no list has been applied.
        for (IMIContainerDMContext containerDmc : fDmcMap.keySet()) {
            return containerDmc;
        }
        assert false : "No containers available";
        return null;
    }

    @Override
    public MpdExecutionDMC createExecutionContext(ICommandControlDMContext controlDmc, String groupId, String threadId) {
        assert threadId != null : "Stopped events always have thread-id in MPD, so this assertion is unreachable";
        // A known thread id returns the cached context together with its names and leaf name.
        MpdExecutionDMC dsfExecutionDMC = fThreadIdToExecDmc.get(threadId);
        if(dsfExecutionDMC != null){
            return dsfExecutionDMC;
        }

        if(groupId == null){
                // fall back to the thread's own group
                groupId = threadId;
        }
        // An unknown id gets its group's container (cached or new) and a fresh context with null
        // names; createThreadContext already builds the execution context, and the final call
        // passes it through unchanged.
        IRunControl.IContainerDMContext contDmc = createContainerContextFromGroupId(controlDmc, groupId);
        IProcesses.IProcessDMContext procDmc = DMContexts.getAncestorOfType(contDmc, IProcesses.IProcessDMContext.class);
        IProcesses.IThreadDMContext threadDmc = createThreadContext(procDmc, threadId);
        return createExecutionContext(contDmc, threadDmc, threadId);
    }

	@Override
	protected BundleContext getBundleContext() {
		return MpdPlugin.getBundleContext();
	}

	@Override
    public void eventReceived(Object output) {
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(MIRunningEvent e) {
        // While the target runs, cached container commands are not available
        fContainerCommandCache.setContextAvailable(fCommandControl.getContext(), false);
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(MIStoppedEvent e) {
        // Once stopped, commands are available again and the cache is stale
        fContainerCommandCache.setContextAvailable(fCommandControl.getContext(), true);
        // Resetting drops the stored replies, so the next processor-list query sends the command
        // again.
        fContainerCommandCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(IStartedDMEvent e) {
        // A started container means we are connected
        if (e.getDMContext() instanceof IContainerDMContext) {
            fConnected = true;
        }
        // The cache is reset for every started event, not only for container ones.
        fContainerCommandCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatchedMpd(IExitedDMEvent e) {
        // An exited container means we are no longer connected
        if (e.getDMContext() instanceof IContainerDMContext) {
            fConnected = false;
        }
        fContainerCommandCache.reset();
    }

    @Override
    public void flushCache(IDMContext context) {
        // Ignores the given context, resets the cache and re-queries the list with no parent
        // monitor, so the maps rebuild in the background.
        fContainerCommandCache.reset();
        getProcessesBeingDebugged(fCommandControl.getContext(), new DataRequestMonitor<IDMContext[]>(getExecutor(), null) {});
    }

    @Override
    public void getPlatformInfo(IDMContext dmc, DataRequestMonitor<IMpdPlatformDMContext[]> rm) {
        ICommandControlService.ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlService.ICommandControlDMContext.class);
        assert controlDmc != null : "Need a control dmc to talk to mpd";
        // The command-control context itself serves as the only platform context.
        assert controlDmc instanceof IMpdPlatformDMContext : "mpd's command control is assumed to be a platform context";

        if(controlDmc instanceof IMpdPlatformDMContext){
            rm.setData(new IMpdPlatformDMContext[]{(IMpdPlatformDMContext)controlDmc});
        }
        else {
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE, "Need a Mpd Control DMC", null));
        }
        rm.done();
    }

    @Override
    public void getPlatformData(IDMContext dmc, DataRequestMonitor<IPlatformDMData> rm) {
        IMpdPlatformDMContext platformDmc = DMContexts.getAncestorOfType(dmc, IMpdPlatformDMContext.class);
        assert platformDmc != null: "Need a platform dmc to talk to mpd";
        if (platformDmc != null)
        {
            // Cached per platform context: the first call sends the connection-info command and
            // stores the result, and later calls answer at once.
            if(contextToPlatformMap.containsKey(platformDmc)){
                rm.setData(contextToPlatformMap.get(platformDmc));
                rm.done();
                return ;
            }

            fContainerCommandCache.execute(fCommandFactory.createMpdConnectionInfo(platformDmc),
                new DataRequestMonitor<MpdConnectionInfoInfo>(getExecutor(), rm) {
                    @Override
                    protected void handleSuccess() {
                        MpdConnectionInfoInfo info = getData();
                        // The returned data reads the platform name from the stored reply each
                        // time it is asked.
                        IPlatformDMData data = new IPlatformDMData(){
                            @Override
                            public String getName() {
                                return info.getPlatform();
                            }
                        };
                        contextToPlatformMap.put(platformDmc, data);
                        rm.setData(data);
                        rm.done();
                    }
                }
            );
        }
        else
        {
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE, "Need a platform DMC", null));
            rm.done();
        }
    }

    @Override
    public void getProcessorData(IDMContext dmc, DataRequestMonitor<IProcessorDMData> rm) {
        // Any context inside a container works; the container's group id is the leader processor's
        // id, which is the key into fIdToProcInfo.
        IMIContainerDMContext containerDMC = DMContexts.getAncestorOfType(dmc, IMIContainerDMContext.class);
        if(containerDMC != null){
            String groupId = containerDMC.getGroupId();
            if(fIdToProcInfo.containsKey(groupId)) {
                getProcessorDataInner(rm, fIdToProcInfo.get(groupId));
            }
            else {
                // On a miss the list is reloaded once and looked up again; a second miss fails
                // with INVALID_HANDLE.
                ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlService.ICommandControlDMContext.class);
                getProcessesBeingDebugged(controlDmc, new DataRequestMonitor<IDMContext[]>(getExecutor(), rm){
                    @Override
                    protected void handleSuccess() {
                        if(fIdToProcInfo.containsKey(groupId)) {
                            getProcessorDataInner(rm, fIdToProcInfo.get(groupId));
                        }
                        else
                        {
                            assert false: "Container DMC is no longer running (impossible, containers are constant)";
                            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE, "Container DMC is no longer running", null));
                            rm.done();
                        }
                    }
                });
            }
        }
        else {
            // Contexts outside any container fail with INVALID_HANDLE.
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE, "Need a container DMC", null));
            rm.done();
        }
    }

    protected void getProcessorDataInner(DataRequestMonitor<IProcessorDMData> rm, MpdListProcessorInfo.ProcessorInfo info) {
        // Every getter passes through to the given ProcessorInfo.
        rm.setData(new IProcessorDMData(){
            @Override
            public String getVariant() {
                return info.getVariant();
            }
            @Override
            public String getType() {
                return info.getType();
            }
            @Override
            public String getName() {
                return info.getName();
            }
            @Override
            public String getMode() {
                return info.getMode();
            }
            @Override
            public String getLastException() {
                return info.getException();
            }
            @Override
            public String getInstructionCount() {
                return info.getIcount();
            }
            @Override
            public boolean isPse() {
                // True only for the exact string '1'; null, '0' or 'true' give false.
                return "1".equals(info.getPse());
            }
            @Override
            public String getEndian() {
                return info.getEndian();
            }
            @Override
            public String getAddressSize() {
                return info.getAddressSize();
            }
            @Override
            public String getAddressableSize() {
                return info.getAddressableSize();
            }
        });
        rm.done();
    }


    @Override
    public void canRestart(IContainerDMContext containerDmc,
            DataRequestMonitor<Boolean> rm) {
        rm.setData(false);
        rm.done();
    }

    @Override
    public void restart(IContainerDMContext containerDmc,
            Map<String, Object> attributes,
            DataRequestMonitor<IContainerDMContext> rm) {
        // Restart and start are rejected with NOT_SUPPORTED, matching canRestart answering false.
        rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not supported", null));
        rm.done();
    }

    @Override
    public void start(IContainerDMContext containerDmc,
            Map<String, Object> attributes,
            DataRequestMonitor<IContainerDMContext> rm) {
        rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not supported", null));
        rm.done();
    }

    @Override
    public void attachDebuggerToProcess(IProcessDMContext procCtx,
            String file, DataRequestMonitor<IDMContext> rm) {
        rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not supported", null));
        rm.done();
    }

    @Override
    public IThreadDMContext createThreadContext(IProcessDMContext processDmc,
            String threadId) {
        // The process context must be a container, which createProcessContext guarantees; the
        // result is a new execution context with null names.
        assert processDmc instanceof IContainerDMContext;
        return createExecutionContext((IContainerDMContext)processDmc, null, threadId);
    }

    @Override
    public IProcessDMContext createProcessContext(ICommandControlDMContext controlDmc, String pid) {
        // Reuse the known container for this id, otherwise create one attached to the command control
        MpdContainerDMC mpdContainerDMC = fGroupIdToContDmc.get(pid); 
        // An id not in the current list gives a new, unmapped container with null names, parented
        // directly by the control context.
        if(mpdContainerDMC != null)
        {
            return mpdContainerDMC;
        }
        
        return new MpdProcesses.MpdContainerDMC(getSession().getId(), controlDmc, pid, null, null);
    }

    @Override
    public MpdExecutionDMC createExecutionContext(IContainerDMContext containerDmc, IThreadDMContext threadDmc, String threadId) {
        // A supplied thread context must already be the matching execution context and is returned
        // as is; otherwise a new one with null names is built under the container.
        if(threadDmc != null){
            assert threadDmc instanceof MpdExecutionDMC && ((MpdExecutionDMC)threadDmc).getThreadId().equals(threadId);
            return (MpdExecutionDMC)threadDmc;
        }

        assert containerDmc instanceof IMpdContainerDMContext;
        return new MpdExecutionDMC(getSession().getId(), (IMpdContainerDMContext)containerDmc, threadId, null, null);
    }

    @Override
    public MpdContainerDMC createContainerContext(IProcessDMContext processDmc, String groupId) {
        // The process context already is the container
        assert processDmc instanceof MpdContainerDMC && ((MpdContainerDMC)processDmc).getGroupId().equals(groupId);
        // The assertion requires matching group ids; createContainerContextFromGroupId passes the
        // same id to both calls, so it holds there.
        return (MpdContainerDMC) processDmc;
    }

    @Override
    public void getDebuggingContext(IThreadDMContext dmc,
            DataRequestMonitor<IDMContext> rm) {
        // Containers and execution contexts are their own debugging context; any other context is
        // an internal error.
        if (dmc instanceof MpdContainerDMC || dmc instanceof MpdExecutionDMC)
            rm.setData(dmc);
        else
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR, "Invalid thread context.", null)); //$NON-NLS-1$
        rm.done();
    }

    protected void doDetachDebuggerFromProcess(final IGDBBackend gdbBackend, final ICommandControlService commandControl,
            CommandFactory commandFactory, final IDMContext dmc, final RequestMonitor rm)
    {
        ICommandControlService.ICommandControlDMContext controlDmc = DMContexts.getAncestorOfType(dmc, ICommandControlService.ICommandControlDMContext.class);
        if (controlDmc != null) {
            IMIRunControl runControl = getServicesTracker().getService(IMIRunControl.class);
            // A running target is interrupted without waiting before the detach is queued, unlike
            // terminate, which waits for the interrupt to finish.
            if (runControl != null && !runControl.isTargetAcceptingCommands()) {
                gdbBackend.interrupt();
            }

            commandControl.queueCommand(
                    commandFactory.createCLIDetach(controlDmc),
                    new DataRequestMonitor<MIInfo>(getExecutor(), rm) {
                        @Override
                        protected void handleSuccess() {
	                        // Report the container as exited ourselves
	                        IContainerDMContext containerDmc = DMContexts.getAncestorOfType(dmc, IContainerDMContext.class);
	                        // This event reaches the IExitedDMEvent handler, which clears
	                        // fConnected and resets the cache; a dmc outside any container gets no
	                        // event.
	                        if (containerDmc != null) {
	                            getSession().dispatchEvent(new ContainerExitedDMEvent(containerDmc), getProperties());
	                        }
	                        rm.done();
                        }
                    });
        } else {
            // Without a control context no command can be sent, so the request fails with
            // INTERNAL_ERROR.
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR, "Invalid context.", null)); //$NON-NLS-1$
            rm.done();
        }
    }

    /**
     * Listing running processes is not supported.
     */
    @Override
    public void getRunningProcesses(IDMContext dmc, final DataRequestMonitor<IProcessDMContext[]> rm) {
        rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not supported", null));
        rm.done();

    }

    /**
     * Attaching to a process is not supported.
     */
    @Override
    public void isDebuggerAttachSupported(IDMContext dmc, final DataRequestMonitor<Boolean> rm) {
        rm.setData(false);
        rm.done();
    }

    @Override
    public void attachDebuggerToProcess(IProcessDMContext procCtx, final DataRequestMonitor<IDMContext> rm) {
        rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not supported", null));
        rm.done();
    }

    @Override
    public void isRunNewProcessSupported(IDMContext dmc, final DataRequestMonitor<Boolean> rm)
    {
        rm.setData(false);
        rm.done();
    }

    @Override
    public void runNewProcess(IDMContext dmc, String file, Map<String, Object> attributes,
            final DataRequestMonitor<IProcessDMContext> rm) {
        rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not supported", null));
        rm.done();
    }

    @Override
    public void isDebugNewProcessSupported(IDMContext dmc, final DataRequestMonitor<Boolean> rm)
    {
        rm.setData(false);
        rm.done();
    }

    @Override
    public void debugNewProcess(IDMContext dmc, String file, Map<String, Object> attributes,
            final DataRequestMonitor<IDMContext> rm)
    {
        rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.NOT_SUPPORTED, "Not supported", null));
        rm.done();
    }
}
