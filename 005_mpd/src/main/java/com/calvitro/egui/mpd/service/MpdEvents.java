/*
 * Exposes processor and register event points as DSF data-model contexts, and links each one to a
 * platform breakpoint that turns it on or off. Event names come from a list-events command, which
 * runs through a shared command cache and needs the processor name. getEvents filters that list by
 * the context's ancestry (a single register, a register group or a processor) and returns
 * MpdEventDMC objects. getEventData and setPlatformBreakpoint both find an event's breakpoint
 * through getPlatformBreakpoint, which needs processor data and, where it can get it, register
 * data to build the lookup key. Run-control events switch the command cache on and off and reset
 * it.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.cdt.enhancements.CommandCache;
import com.calvitro.egui.mpd.core.MpdDebugUtils;
import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.core.breakpoints.ICEventPoint;
import com.calvitro.egui.mpd.core.breakpoints.ICRegWatchpoint;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.MpdListEventsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.service.IDsfService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.osgi.framework.BundleContext;

/**
 * MPD Event (EventPoint) service.
 *
 * This class 'wraps' the processor and register data and creates event contexts
 * and event data for the caller to see. Events are enabled or disabled through
 * platform event points and register watchpoints.
 */
public class MpdEvents extends AbstractDsfService implements IMpdEvents, ICachingService {

    /**
     * Builds the list-events command. It is taken from the command-control service in
     * doInitialize, so it is null until initialization succeeds.
     */
    private MpdCommandFactory fCommandFactory;

    /**
     * Holds list-events results. Its availability and contents are driven by the run-control event
     * handlers at the end of the class, and flushCache clears it.
     */
    private CommandCache fCommandCache;

    /**
     * Supplies the processor name and PSE flag. Both build the list-events command and decide
     * which breakpoint key an event uses.
     */
    private IMpdProcesses fProcesses;

    /**
     * Register service, used to expand a register group into registers and to get the register
     * name that goes into breakpoint paths and watchpoint lookups.
     */
    IMpdRegisters fMpdRegisters;

    /**
     * Immutable summary of a set of events, built by getEventsInstalledAndEnabled: whether at
     * least one, and whether every one, has a registered, enabled and installed breakpoint.
     */
    private static class MpdEventsHaveInstalledAndEnabled implements IMpdEventsHaveInstalledAndEnabled {

        private final boolean anyInstalledAndEnabled;

        private final boolean allInstalledAndEnabled;

        private MpdEventsHaveInstalledAndEnabled(boolean anyInstalledAndEnabled, boolean allInstalledAndEnabled) {
            this.anyInstalledAndEnabled = anyInstalledAndEnabled;
            this.allInstalledAndEnabled = allInstalledAndEnabled;
        }

        @Override
        public boolean anyInstalledAndEnabled() {
            return anyInstalledAndEnabled;
        }

        @Override
        public boolean allInstalledAndEnabled() {
            return allInstalledAndEnabled;
        }
    }

    /**
     * Snapshot of one event's name and breakpoint state, taken by getEventData when it is called.
     * It does not follow later changes to the breakpoint.
     */
    protected static class MpdEventDMData implements IMpdEventDMData {

        private boolean fIsInstalledAndEnabled;

        private String fName;

        public MpdEventDMData(String name, boolean isInstalledAndEnabled) {
            fName = name;
            fIsInstalledAndEnabled = isInstalledAndEnabled;
        }

        @Override
        public String getName() {
            return fName;
        }

        @Override
        public boolean isInstalledAndEnabled() {
            return fIsInstalledAndEnabled;
        }
    }

    /**
     * Data-model context for one event, whose parent is the register or container context it was
     * listed under. getPlatformBreakpoint walks that parent to find processor and register data.
     */
    protected static class MpdEventDMC extends AbstractDMContext implements IMpdEventDMContext {

        private boolean fIsRegWatchpoint;

        private String fName;

        /**
         * Named event context. The name is what remains of the listed event path after getEvents
         * strips the processor or processor/register prefix.
         */
        public MpdEventDMC(IDsfService service, IDMContext parent, String name) {
            super(service, new IDMContext[] { parent });
            fIsRegWatchpoint = false;
            fName = name;
        }

        /**
         * Register-watchpoint context. The flag is set and the name is fixed, so it compares
         * unequal to a named event context even if that context's name has the same text.
         */
        public MpdEventDMC(IDsfService service, IDMContext parent) {
            super(service, new IDMContext[] { parent });
            fIsRegWatchpoint = true;
            fName = "regwatch"; //$NON-NLS-1$
        }

        public String getName() {
            return fName;
        }

        public boolean isRegWatchpoint() {
            return fIsRegWatchpoint;
        }

        @Override
        public boolean equals(Object obj) {
            // baseEquals checks the concrete class and the parents first, which makes the casts
            // safe. Two contexts are then equal only if their name and watchpoint flag also match.
            if (super.baseEquals(obj) 
                    && ((MpdEventDMC) obj).fName.equals(fName)
                    && ((MpdEventDMC) obj).fIsRegWatchpoint == fIsRegWatchpoint)
                return true;
            else
                return false;
        }

        @Override
        public int hashCode() {
            // Kept consistent with equals: it combines the parent hash, the name hash and a
            // different constant for each flag value, so the two constructor kinds hash apart.
            return super.baseHashCode() ^ fName.hashCode() ^ (fIsRegWatchpoint ? 43 : 47);
        }

        @Override
        public String toString() {
            // Example: an event named OVF prints as the base context text followed by .event[OVF].
            return baseToString() + ".event[" + fName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public MpdEvents(DsfSession session) {
        super(session);
    }

    @Override
    public void initialize(final RequestMonitor requestMonitor) {
        // doInitialize runs only after the base service initializes successfully. On failure the
        // parent monitor gets the error and no service references are fetched.
        super.initialize(new RequestMonitor(getExecutor(), requestMonitor) {
            @Override
            public void handleSuccess() {
                doInitialize(requestMonitor);
            }
        });
    }

    /**
     * Every service reference and the cache are set before the listener is added and the service
     * is registered, so handlers and clients that reach this service through the registry find
     * them set.
     */
    private void doInitialize(final RequestMonitor requestMonitor) {
        // Get a reference to the service that performs MPD command control.
        fCommandFactory = getServicesTracker().getService(IMpdCommandControl.class).getCommandFactory();
        // Get a reference to the process service to determine what
        // processor is associated with the running process.
        fProcesses = getServicesTracker().getService(IMpdProcesses.class);
        // Get a reference to the register service.
        fMpdRegisters = getServicesTracker().getService(IMpdRegisters.class);
        // Create the cache for the event list command results.
        ICommandControlService controlService = getServicesTracker().getService(ICommandControlService.class);
        // The cache sends its commands through the same command-control service whose context is
        // marked available on the next line.
        fCommandCache = new CommandCache(getSession(), controlService);
        // This tells the cache it is valid to do caching
        fCommandCache.setContextAvailable(controlService.getContext(), true);
        // Subscribes the @DsfServiceEventHandler methods below. Without this the cache would never
        // be toggled or reset on run-control events.
        getSession().addServiceEventListener(this, null);
        // Register this service.
        register(new String[] { IMpdEvents.class.getName() }, new Hashtable<String, String>());
        requestMonitor.done();
    }

    @Override
    public void shutdown(RequestMonitor rm) {
        // Listener removal and unregistration undo doInitialize and run before the base shutdown.
        getSession().removeServiceEventListener(this);
        unregister();
        super.shutdown(rm);
    }

    @Override
    public void getEvents(final IDMContext ctx, MpdMatcher matcher, final DataRequestMonitor<IMpdEventDMContext[]> rm) {
        // Gets an IMIContainerDMContext from the passed context, or kills the query if it isn't available or valid
        final IMIContainerDMContext contDmc = DMContexts.getAncestorOfType(ctx, IMIContainerDMContext.class);
        // Events are listed per processor, so a context with no container ancestor cannot be
        // served and fails at once.
        if (contDmc == null) {
            rm.done(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, "Unsupported Context", null)); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }

        // Get the processor name
        fProcesses.getProcessorData(contDmc, new DataRequestMonitor<IProcessorInfo.IProcessorDMData>(getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                final IProcessorInfo.IProcessorDMData processorData = getData();
                // The list-events command takes the processor name, which is why this step waits
                // for processor data. The request goes through fCommandCache rather than straight
                // to the command service.
                fCommandCache.execute(fCommandFactory.createMpdListEvents(contDmc, processorData.getName()),
                        new DataRequestMonitor<MpdListEventsInfo>(MpdEvents.this.getExecutor(), rm) {
                            @Override
                            protected void handleSuccess() {
                                MpdListEventsInfo data = getData();
                                String[] events = data.getEvents();
                                
                                // The most specific ancestor wins: a register context narrows the
                                // list to that register's events, a register group expands to its
                                // registers, and anything else returns processor-level events.
                                IMpdRegisters.IMpdRegisterDMContext mpdReg = 
                                        DMContexts.getAncestorOfType(ctx, IMpdRegisters.IMpdRegisterDMContext.class);
                                if (mpdReg != null) {
                                    getEventsForIndividualRegister(mpdReg, processorData, events, rm);
                                } else {
                                    IMpdRegisters.IMpdRegisterGroupDMContext mpdRegGroup = 
                                            DMContexts.getAncestorOfType(ctx, IMpdRegisters.IMpdRegisterGroupDMContext.class);
                                    if (mpdRegGroup != null) {
                                        // The group path does not use the list fetched above. It
                                        // queries again for each register through getEvents.
                                        getEventsForRegisterGroup(mpdRegGroup, matcher, rm);
                                    } else {
                                        getEventsForProcessor(contDmc, processorData, events, rm);
                                    }
                                }
                            }
                        });
            }
        });
    }

    /**
     * Keeps the events under processor/register and strips that prefix. Example: for processor P0
     * and register CTRL the prefix is P0/CTRL/, so P0/CTRL/OVF yields OVF and P0/STAT/OVF is
     * dropped. What remains may still contain slashes, and each new context's parent is the
     * register context.
     */
    private void getEventsForIndividualRegister(IMpdRegisters.IMpdRegisterDMContext mpdReg, IProcessorInfo.IProcessorDMData processorData, String[] events, DataRequestMonitor<IMpdEventDMContext[]> rm) {
        String regName = mpdReg.getRegName();
        String prefix = processorData.getName() + '/' + regName + '/';
        IMpdEventDMContext[] result = Arrays.asList(events).stream()
                .filter(eventName -> eventName.startsWith(prefix))
                .map(eventName -> eventName.substring(prefix.length()))
                .map(eventName -> new MpdEventDMC(MpdEvents.this, mpdReg, eventName))
                .toArray(i -> new IMpdEventDMContext[i]);
        rm.done(result);
    }
    
    /**
     * Keeps only events directly under the processor. Example with prefix P0/: P0/START yields
     * START, while P0/CTRL/OVF becomes CTRL/OVF and the slash filter drops it, leaving register
     * events to register contexts.
     */
    private void getEventsForProcessor(IMIContainerDMContext contDmc, IProcessorInfo.IProcessorDMData processorData, String[] events, DataRequestMonitor<IMpdEventDMContext[]> rm) {
        String prefix = processorData.getName() + '/';
        IMpdEventDMContext[] result = Arrays.asList(events).stream()
                .filter(eventName -> eventName.startsWith(prefix))
                .map(eventName -> eventName.substring(prefix.length()))
                .filter(eventName -> !eventName.contains("/")) //$NON-NLS-1$
                .map(eventName -> new MpdEventDMC(MpdEvents.this, contDmc, eventName))
                .toArray(i -> new IMpdEventDMContext[i]);
        rm.done(result);
    }
    
    /**
     * Makes one getEvents call for each register the group and matcher return, then joins the
     * results into one array.
     */
    private void getEventsForRegisterGroup(IMpdRegisters.IMpdRegisterGroupDMContext mpdRegGroup, MpdMatcher matcher, 
            DataRequestMonitor<IMpdEventDMContext[]> rm) {
        fMpdRegisters.getRegisters(mpdRegGroup, matcher, new DataRequestMonitor<IMpdRegisters.IMpdRegisterDMContext[]>(getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                IMpdRegisters.IMpdRegisterDMContext[] data = getData();
                List<IMpdEventDMContext> allEvents = new ArrayList<>();
                // All child callbacks share allEvents and run on the service executor. The final
                // array follows the order in which children complete, not the register order.
                CountingRequestMonitor crm = new CountingRequestMonitor(MpdEvents.this.getExecutor(), rm) {
                    protected void handleSuccess() {
                        rm.done(allEvents.toArray(new IMpdEventDMContext[allEvents.size()]));
                    }
                };
                // With zero registers the counting monitor completes at once and an empty array is
                // returned. If any child fails, its error reaches crm and rm fails rather than
                // returning a partial list.
                crm.setDoneCount(data.length);
                for (IMpdRegisters.IMpdRegisterDMContext regDmc : data) {
                    getEvents(regDmc, matcher, new DataRequestMonitor<IMpdEventDMContext[]>(MpdEvents.this.getExecutor(), crm) {
                        @Override
                        protected void handleSuccess() {
                            allEvents.addAll(Arrays.asList(getData()));
                            crm.done();
                        }
                    });
                }
            }});
    }

    @Override
    public void getEventData(final IDMContext ctx, final DataRequestMonitor<IMpdEventDMData> rm) {

        // Only an event context, or a context below one, has event data. Any other context fails
        // with an error status.
        final MpdEventDMC eventDMC = DMContexts.getAncestorOfType(ctx, MpdEventDMC.class);
        if (eventDMC != null) {
            // The state of the event is taken from the matching platform breakpoint.
            getPlatformBreakpoint(eventDMC, new DataRequestMonitor<IBreakpoint>(getExecutor(), rm) {
                @Override
                protected void handleSuccess() {
                    // The state is true only for a CDT breakpoint that is registered, enabled and
                    // installed. A missing breakpoint (null data) or a CoreException while reading
                    // leaves it false.
                    boolean isInstalledAndEnabled = false;
                    IBreakpoint breakpoint = getData();
                    try {
                        if (breakpoint instanceof ICBreakpoint) {
                            ICBreakpoint icBreakpoint = (ICBreakpoint) breakpoint;
                            isInstalledAndEnabled = icBreakpoint.isRegistered();
                            isInstalledAndEnabled &= icBreakpoint.isEnabled();
                            isInstalledAndEnabled &= icBreakpoint.isInstalled();
                        }
                    } catch (CoreException e) {
                    }
                    // The name comes from the context, not the breakpoint, so an event with no
                    // breakpoint still reports its name.
                    rm.setData(new MpdEventDMData(eventDMC.getName(), isInstalledAndEnabled));
                    rm.done();
                }});
        } else {
            Status status = new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, "Unknown Event Context", null); //$NON-NLS-1$ //$NON-NLS-2$
            rm.setStatus(status);
            rm.done();
        }
    }

    /**
     * Finds the platform breakpoint for an event and completes rm with null data when there is
     * none. Without processor data the key is the bare event name, and without register data it is
     * processor/event. A PSE processor uses processor/register/event; otherwise the register
     * watchpoint for that processor and register is used, whatever the event name.
     */
    private void getPlatformBreakpoint(final MpdEventDMC ctx, final DataRequestMonitor<IBreakpoint> rm) {

        final String eventName = ctx.getName();
        fProcesses.getProcessorData(ctx, new DataRequestMonitor<IProcessorInfo.IProcessorDMData>(getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                final IProcessorInfo.IProcessorDMData processorData = getData();
                final String processorName = processorData.getName();
                final boolean pse = processorData.isPse();
                fMpdRegisters.getRegisterData(ctx, new DataRequestMonitor<IMpdRegisters.IMpdRegisterDMData>(MpdEvents.this.getExecutor(), rm) {
                    @Override
                    protected void handleSuccess() {
                        IMpdRegisters.IMpdRegisterDMData regData = getData();
                        String regName = regData.getName();
                        if (pse) {
                            // Example: processor P0, register CTRL and event OVF give the path
                            // P0/CTRL/OVF, the same string that createPlatformBreakpoint passes to
                            // addEventPoint.
                            rm.setData(getPlatformBreakpoint(processorName + "/" + regName + "/" + eventName)); //$NON-NLS-1$ //$NON-NLS-2$
                        } else {
                            // On non-PSE processors, every event of a register resolves to the
                            // first watchpoint that matches both the processor and register names.
                            rm.setData(getPlatformBreakpoint(processorName, regName)); 
                        }
                        rm.done();
                    }
                    @Override
                    protected void handleError() {
                        // Register data is unavailable, so the register part is left out, matching
                        // the path that createPlatformBreakpoint uses in the same case.
                        rm.setData(getPlatformBreakpoint(processorName + "/" + eventName)); //$NON-NLS-1$
                        rm.done();
                    }
                });
            }

            // Without processor data, the bare event name is used as the path.
            @Override
            protected void handleError() {
                rm.setData(getPlatformBreakpoint(eventName));
                rm.done();
            }});
    }

    /**
     * Scans all platform breakpoints for the first event point with exactly this path and returns
     * null if none matches. Event points whose path cannot be read are skipped.
     */
    private IBreakpoint getPlatformBreakpoint(String path) {
        for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
            if (b instanceof ICEventPoint) {
                ICEventPoint eventPoint = (ICEventPoint) b;
                try {
                    // The path must match whole: createPlatformBreakpoint builds the same path
                    // for the same event, and another event's path may end with this one.
                    if (eventPoint.getEventPointPath().equals(path)) {
                        return b;
                    }
                } catch (DebugException e) {
                }
            }
        }
        return null;
    }

    /**
     * Same scan for register watchpoints, matching both the processor and register names. The
     * event name plays no part, and watchpoints whose names cannot be read are skipped.
     */
    private IBreakpoint getPlatformBreakpoint(String processor, String register) {
        for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
            if (b instanceof ICRegWatchpoint) {
                ICRegWatchpoint regWatchPoint = (ICRegWatchpoint) b;
                try {
                    if (regWatchPoint.getRegWatchPointProcessor().equals(processor) 
                            && regWatchPoint.getRegWatchPointRegister().equals(register)) {
                        return b;
                    }
                } catch (DebugException e) {
                }
            }
        }
        return null;
    }

    /**
     * Bundle context of the plug-in this service belongs to.
     */
    protected BundleContext getBundleContext() {
        return MpdPlugin.getDefault().getBundle().getBundleContext();
    }

    @Override
    public void setPlatformBreakpoint(IDMContext ctx, final boolean newIsBreakpoint, final MpdMatcher matcher, final DataRequestMonitor<Boolean> rm) {

        // The data starts false. It becomes true only when an event context is found or, for any
        // other context, when at least one child update succeeds.
        rm.setData(false);
        final MpdEventDMC eventDMC = DMContexts.getAncestorOfType(ctx, MpdEventDMC.class);
        if (eventDMC != null) {
            rm.setData(true);
            getPlatformBreakpoint(eventDMC, new DataRequestMonitor<IBreakpoint>(getExecutor(), rm) {
                @Override
                protected void handleSuccess() {
                    try {
                        IBreakpoint breakpoint = getData();
                        // Four cases, by the wanted state and whether a breakpoint exists: keep or
                        // re-enable it, do nothing, delete it, or create one.
                        if (newIsBreakpoint && breakpoint != null) {
                            // Remember whether the breakpoint is currently disabled
                            boolean justDisabled = false;
                            if (!breakpoint.isEnabled()) {
                                justDisabled = true;
                            }
                            // If the platform breakpoint isn't installed, delete the
                            // existing breakpoint and create a new one
                            if (breakpoint instanceof ICBreakpoint) {
                                ICBreakpoint icBreakpoint = (ICBreakpoint) breakpoint;
                                // A breakpoint that is registered but not installed is replaced,
                                // not re-enabled.
                                if (!icBreakpoint.isInstalled()) {
                                    breakpoint.delete();
                                    // createPlatformBreakpoint completes rm asynchronously, so
                                    // the rm.done() below is not reached on this path.
                                    createPlatformBreakpoint(eventDMC, rm);
                                    return;
                                }
                            }
                            // If this event has been disabled, re-enable it
                            if (justDisabled) {
                                // Installed CDT breakpoints and non-CDT breakpoints reach this
                                // point. The breakpoint is kept and only its enabled flag is
                                // changed.
                                breakpoint.setEnabled(true);
                            }
                            rm.done();
                        } else if (!newIsBreakpoint && breakpoint == null){
                            // do nothing!
                            rm.done();
                        } else if (!newIsBreakpoint && breakpoint != null) {
                            // remove the breakpoint
                            breakpoint.delete();
                            rm.done();
                        } else {
                            // We need to add the breakpoint
                            createPlatformBreakpoint(eventDMC, rm);
                        }
                    } catch (CoreException e) {
                        // A failure while deleting or enabling ends the request with an error
                        // status that names the event context.
                        Status status = new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, "Failed to update breakpoint for event " + eventDMC.toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
                        rm.setStatus(status);
                        rm.done();
                    }
                }});
        } else {
            // Any other context applies the same change to each event that getEvents lists below
            // it, calling this method again for each event context.
            getEvents(ctx, matcher, new DataRequestMonitor<IMpdEventDMContext[]>(getExecutor(), rm) {
                @Override
                protected void handleSuccess() {
                    IMpdEventDMContext[] data = getData();
                    CountingRequestMonitor crm = new CountingRequestMonitor(MpdEvents.this.getExecutor(), rm);
                    // With no events the counting monitor finishes at once and rm keeps false. A
                    // failed child makes rm report an error.
                    crm.setDoneCount(data.length);
                    for (IMpdEventDMContext eventDMC: data) {
                        setPlatformBreakpoint(eventDMC, newIsBreakpoint, matcher, new DataRequestMonitor<Boolean>(MpdEvents.this.getExecutor(), crm) {
                            @Override
                            protected void handleSuccess() {
                                // Data shared by all children: one successful child is enough to
                                // make the whole request report true.
                                rm.setData(true);
                                crm.done();
                            }});
                    }
                }});
        }
    }

    /**
     * Creates the breakpoint that getPlatformBreakpoint will later find for this event, with the
     * same fallbacks. That is the bare name without processor data, processor/event without
     * register data, processor/register/event on PSE, and otherwise a register watchpoint.
     */
    private void createPlatformBreakpoint(final MpdEventDMC ctx, final RequestMonitor rm) {

        final String eventName = ctx.getName();
        fProcesses.getProcessorData(ctx, new DataRequestMonitor<IProcessorInfo.IProcessorDMData>(getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                final IProcessorInfo.IProcessorDMData processorData = getData();
                final String processorName = processorData.getName();
                final boolean pse = processorData.isPse();
                fMpdRegisters.getRegisterData(ctx, new DataRequestMonitor<IMpdRegisters.IMpdRegisterDMData>(MpdEvents.this.getExecutor(), rm) {
                    @Override
                    protected void handleSuccess() {
                        IMpdRegisters.IMpdRegisterDMData regData = getData();
                        String regName = regData.getName();
                        if (pse) {
                            String path = processorName + "/" + regName + "/" + eventName; //$NON-NLS-1$ //$NON-NLS-2$
                            addEventPoint(ctx, path, rm);
                        } else {
                            // The watchpoint is identified only by the processor and register
                            // names, so once it is created, lookups for every event of that
                            // register find it.
                            addRegWatchPoint(ctx, processorName, regData, rm);
                        }
                    }
                    @Override
                    protected void handleError() {
                        String path = processorName + "/" + eventName; //$NON-NLS-1$
                        addEventPoint(ctx, path, rm);
                    }
                });
            }
            
            @Override
            protected void handleError() {
                addEventPoint(ctx, eventName, rm);
            }
        });
    }

    /**
     * A creation error becomes an error status on rm. rm is completed in both outcomes.
     */
    private void addRegWatchPoint(MpdEventDMC ctx, String processorName, IMpdRegisters.IMpdRegisterDMData regData, RequestMonitor rm) {
        try {
            MpdDebugUtils.createRegWatchPoint(0, processorName, regData.getName(), true, 0, "", true); //$NON-NLS-1$
        } catch (CoreException e) {
            Status status = new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, "Failed to create breakpoint for event " + ctx.toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
            rm.setStatus(status);
        }
        rm.done();
    }

    /**
     * Same completion pattern as addRegWatchPoint, but for an event point identified by its full
     * path.
     */
    private void addEventPoint(MpdEventDMC ctx, String eventPath, RequestMonitor rm) {
        try {
            MpdDebugUtils.createEventPoint(0, eventPath, true, 0, "", true); //$NON-NLS-1$
        } catch (CoreException e) {
            Status status = new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, "Failed to create breakpoint for event " + ctx.toString(), e); //$NON-NLS-1$ //$NON-NLS-2$
            rm.setStatus(status);
        }
        rm.done();
    }

    /**
     * Reduces the states of all listed events to two flags. Example: states true, false, true give
     * any=true and all=false. With no events the loop never runs, so any=false and all=true.
     */
    @Override
    public void getEventsInstalledAndEnabled(IDMContext dmc, MpdMatcher matcher, 
            DataRequestMonitor<IMpdEventsHaveInstalledAndEnabled> rm) {
        // Get all events
        getEvents(dmc, matcher, new DataRequestMonitor<IMpdEventDMContext[]>(getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                IMpdEventDMContext[] eventDMContexts = getData();
                // Now get data for each event
                List<IMpdEventDMData> data = new ArrayList<IMpdEventDMData>();
                // Children add to data in completion order, but only how many are true or false
                // matters, so the order does not change the result.
                CountingRequestMonitor crm = new CountingRequestMonitor(MpdEvents.this.getExecutor(), rm) {
                    @Override
                    protected void handleSuccess() {
                        boolean anyHaveInstalledAndEnabled = false;
                        boolean allHaveInstalledAndEnabled = true;
                        for (IMpdEventDMData eventDMData : data) {
                            if (eventDMData.isInstalledAndEnabled())
                                anyHaveInstalledAndEnabled = true;
                            else
                                allHaveInstalledAndEnabled = false;
                        }
                        rm.done(new MpdEventsHaveInstalledAndEnabled(anyHaveInstalledAndEnabled, allHaveInstalledAndEnabled));
                    }
                };
                // Zero events complete the counter at once. A failed getEventData fails the whole
                // request instead of counting as false.
                crm.setDoneCount(eventDMContexts.length);
                for (IMpdEventDMContext eventDmc : eventDMContexts) {
                    getEventData(eventDmc, new DataRequestMonitor<IMpdEventDMData>(MpdEvents.this.getExecutor(), crm) {
                        @Override
                        protected void handleSuccess() {
                            data.add(getData());
                            crm.done();
                        }
                    });
                }
            }});
    }

    @Override
    public void flushCache(IDMContext context) {
        // The whole cache is cleared, whatever context is passed.
        fCommandCache.reset();
    }

    /**
     * On suspend the context becomes available for caching again and any
     * previously cached results are discarded.
     */
    @DsfServiceEventHandler
    public void eventDispatched(IRunControl.ISuspendedDMEvent e) {
        // Pairs with the resume handler, which turns caching off for the same context.
        fCommandCache.setContextAvailable(e.getDMContext(), true);
        fCommandCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatched(IRunControl.IResumedDMEvent e) {
        // While the target runs, the cache treats the context as unavailable. Caching returns at
        // the next suspend.
        fCommandCache.setContextAvailable(e.getDMContext(), false);
    }

    @DsfServiceEventHandler
    public void eventDispatched(IRunControl.IStartedDMEvent e) {
        // Start and exit clear cached results but leave the availability flag unchanged.
        fCommandCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatched(IRunControl.IExitedDMEvent e) {
        fCommandCache.reset();
    }    
}
