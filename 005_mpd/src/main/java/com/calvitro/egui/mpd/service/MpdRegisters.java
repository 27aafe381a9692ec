/*
 * Serves register groups, the registers in a group and register values for a DSF debug session by
 * sending MPD commands through two command caches. getRegisterGroups turns the listed group names
 * into group contexts under a container. getRegisters looks up the process name through
 * IMpdProcesses, lists the register names of a group and numbers each register by its position in
 * that list. getRegisterData fetches the values of the whole group and picks the entry at that
 * position. initialize must finish before any query, and run-control events switch or clear the
 * caches so that values are fetched again after each stop.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.cdt.enhancements.CommandCache;
import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.command.MpdCommandFactory;
import com.calvitro.egui.mpd.service.command.MpdListRegisterGroupNamesInfo;
import com.calvitro.egui.mpd.service.command.MpdListRegisterGroupValuesInfo;
import com.calvitro.egui.mpd.service.command.MpdListRegisterGroupsInfo;
import com.calvitro.egui.mpd.service.command.MpdRegisterValue;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IProcesses.IThreadDMData;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExitedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IResumedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IStartedDMEvent;
import org.eclipse.cdt.dsf.debug.service.IRunControl.ISuspendedDMEvent;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.IMIProcessDMContext;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class MpdRegisters extends AbstractDsfService implements IMpdRegisters, ICachingService {

    /**
     * Provides the execution data whose name is passed to the group-names and group-values
     * commands.
     */
    private IMpdProcesses fProcesses;
    /**
     * Set in doInitialize from the MPD command control; it builds every command this service
     * sends.
     */
    MpdCommandFactory fCommandFactory;

    /**
     * Holds the group lists and register-name lists; it is cleared only by start, exit and
     * flushCache, not by a suspend.
     */
    private CommandCache fRegistersCache;
    /**
     * Holds the group value lists; it is cleared on every suspend so that values read after a stop
     * reflect that stop.
     */
    CommandCache fRegistersValueCache;

    /**
     * Immutable result of getRegisterGroupData, carrying only the group name; toString returns
     * that name.
     */
    protected static class MpdRegisterGroupDMData implements IMpdRegisterGroupDMData {
        private final String fGroupName;

        private MpdRegisterGroupDMData(String groupName) {
            fGroupName = groupName;
        }

        @Override
        public String getName() {
            return fGroupName;
        }

        @Override
        public String toString() {
            return fGroupName;
        }
    }

    /**
     * Name/value pair returned by getRegisterData, with both parts kept as the strings the MPD
     * command reported.
     */
    protected static class MpdRegisterDMData implements IMpdRegisterDMData {
        private String fName;
        private String fValue;

        public MpdRegisterDMData(String name, String value) {
            fName = name;
            fValue = value;
        }

        @Override
        public String getName() {
            return fName;
        }

        @Override
        public String getValue() {
            return fValue;
        }

        @Override
        public String toString() {
            return fName + "=" + fValue;
        }
    }

    /**
     * Identifies a register group by name, normally parented by a container context; two groups
     * are equal only if the base context comparison and the names both match.
     */
    protected static class MPDRegisterGroupDMC extends AbstractDMContext implements IMpdRegisterGroupDMContext {
        private String fName;

        public MPDRegisterGroupDMC(MpdRegisters service, IContainerDMContext context, String groupName) {
            super(service, new IDMContext[] { context });
            // equals and hashCode dereference fName, so the name must not be null.
            assert (groupName != null);
            fName = groupName;
        }
        /**
         * Builds a group with no parent contexts, so ancestor lookups from it find no container or
         * process; the name is not checked here but must still be non-null for equals and
         * hashCode.
         */
        public MPDRegisterGroupDMC(String sessionId, String groupName) {
            super(sessionId, new IDMContext[] {});
            fName = groupName;
        }

        @Override
        public String getName() {
            return fName;
        }

        @Override
        public boolean equals(Object obj) {
            // baseEquals is evaluated first, so the cast runs only after the base comparison has
            // already passed.
            if (super.baseEquals(obj) && ((MPDRegisterGroupDMC) obj).fName.equals(fName)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return super.baseHashCode() ^ fName.hashCode();
        }

        @Override
        public String toString() {
            return baseToString() + ".group[" + fName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Identifies one register by name and by its index in the group's full name list;
     * getRegisterData uses that index to pick the register's entry from the group values array.
     */
    protected static class MPDRegisterDMC extends AbstractDMContext implements IMpdRegisterDMContext {
        private String fRegName; // register name
        private int fRegNo; // register number

        public MPDRegisterDMC(MpdRegisters service, IMpdRegisterGroupDMContext context, String regName, int regNo) {
            super(service, new IDMContext[] { context });
            fRegName = regName;
            fRegNo = regNo;
        }

        @Override
        public String getRegName() {
            return fRegName;
        }

        public int getRegNo() {
            return fRegNo;
        }

        @Override
        public boolean equals(Object obj) {
            // Both the name and the index must match, together with the base context comparison.
            if (super.baseEquals(obj) && ((MPDRegisterDMC) obj).fRegName.equals(fRegName)
                    && ((MPDRegisterDMC) obj).fRegNo == fRegNo) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // XORs the base hash with the name hash and the index, which is consistent with
            // equals.
            return super.baseHashCode() ^ fRegName.hashCode() ^ fRegNo;
        }

        @Override
        public String toString() {
            return baseToString() + ".register[" + fRegNo + "," + fRegName + "]"; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public MpdRegisters(DsfSession session) {
        super(session);
    }

    @Override
    public void initialize(final RequestMonitor rm) {
        super.initialize(new ImmediateRequestMonitor(rm) {
            @Override
            protected void handleSuccess() {
                doInitialize(rm);
            }
        });
    }

    /**
     * The IMpdCommandControl, IMpdProcesses and ICommandControlService services must already be
     * registered, because their lookups here are used without a null check.
     */
    protected void doInitialize(RequestMonitor rm) {
        // Get MpdCommandFactory
        fCommandFactory = getServicesTracker().getService(IMpdCommandControl.class).getCommandFactory();
        fProcesses = getServicesTracker().getService(IMpdProcesses.class);

        final ICommandControlService controlService = getServicesTracker().getService(ICommandControlService.class);
        fRegistersCache = new CommandCache(getSession(), controlService);
        // Marks the command control context available from the start; the suspend and resume
        // handlers later switch availability for the contexts named in their events.
        fRegistersCache.setContextAvailable(controlService.getContext(), true);

        fRegistersValueCache = new CommandCache(getSession(), controlService);
        fRegistersValueCache.setContextAvailable(controlService.getContext(), true);

        // Subscribes the @DsfServiceEventHandler methods below to session events; shutdown removes
        // the subscription.
        getSession().addServiceEventListener(this, null);

        // Registers under both the interface name and the class name, so a lookup by either one
        // finds this service.
        register(new String[] {
                IMpdRegisters.class.getName(),
                MpdRegisters.class.getName() }, new Hashtable<String, String>());

        rm.done();
    }

    @Override
    public void shutdown(RequestMonitor rm) {
        getSession().removeServiceEventListener(this);
        unregister();
        super.shutdown(rm);
    }

    @Override
    protected BundleContext getBundleContext() {
        return MpdPlugin.getBundleContext();
    }

    @Override
    public void getRegisterGroups(IDMContext context, final DataRequestMonitor<IMpdRegisterGroupDMContext[]> rm) {
        IContainerDMContext contDmc = DMContexts.getAncestorOfType(context, IContainerDMContext.class);
        if (contDmc == null) {
            rm.setStatus(
                    new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE,
                            "Container context is null, unable to get Register Groups", null)); //$NON-NLS-1$
            rm.done();
            return;
        }
        // The command goes through fRegistersCache, so a repeated request for the same container
        // can reuse an earlier reply until that cache is reset.
        fRegistersCache.execute(fCommandFactory.createMpdListRegisterGroups(contDmc),
                new DataRequestMonitor<MpdListRegisterGroupsInfo>(getExecutor(), rm) {
                    @Override
                    protected void handleSuccess() {
                        String[] registerGroups = getData().getRegisterGroups();
                        // With no groups, rm completes successfully with no data set, so the
                        // caller gets null rather than an empty array.
                        if (registerGroups.length == 0) {
                            rm.done();
                            return;
                        }

                        MPDRegisterGroupDMC[] mpdRegisterGroupDMC = new MPDRegisterGroupDMC[registerGroups.length];
                        for (int i = 0; i < registerGroups.length; i++) {
                            mpdRegisterGroupDMC[i] = new MPDRegisterGroupDMC(MpdRegisters.this, contDmc,
                                    registerGroups[i]);
                        }
                        rm.setData(mpdRegisterGroupDMC);
                        rm.done();
                    }
                });
    }

    @Override
    public void getRegisters(IDMContext dmc, final MpdMatcher matcher,
            final DataRequestMonitor<IMpdRegisterDMContext[]> rm) {

        // dmc must be, or descend from, an MPDRegisterGroupDMC; any other group type is rejected
        // with INVALID_HANDLE.
        MPDRegisterGroupDMC regGroupDmc = DMContexts.getAncestorOfType(dmc, MPDRegisterGroupDMC.class);

        if (regGroupDmc == null) {
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INVALID_HANDLE,
                    "Register Group context is null, unable to get Registers", null)); //$NON-NLS-1$
            rm.done();
            return;
        }

        // The process context comes from the same ancestry, and its execution data supplies the
        // name that the group-names command needs.
        IMIProcessDMContext procDmc = DMContexts.getAncestorOfType(dmc, IMIProcessDMContext.class);
        fProcesses.getExecutionData(procDmc, new DataRequestMonitor<IThreadDMData>(getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                fRegistersCache.execute(fCommandFactory.createMpdListRegisterGroupNames(regGroupDmc,
                        getData().getName(), regGroupDmc.getName()),
                        new DataRequestMonitor<MpdListRegisterGroupNamesInfo>(getExecutor(), rm) {
                            @Override
                            protected void handleSuccess() {
                                String[] registerNames = getData().getRegisterGroupNames();

                                List<IMpdRegisterDMContext> regDmcs = new ArrayList<>();
                                // i is the position in the full, unfiltered name list, so regNo
                                // stays aligned with the values array; for names [r0,r1,sp] where
                                // the matcher accepts only sp, one context is built with regNo 2.
                                for (int i = 0; i < registerNames.length; i++) {
                                    if (matcher.match(registerNames[i])) {
                                        MPDRegisterDMC regDmc = new MPDRegisterDMC(MpdRegisters.this,
                                                regGroupDmc, registerNames[i], i);
                                        regDmcs.add(regDmc);
                                    }
                                }
                                // done(data) sets the filtered array and completes rm; if nothing
                                // matches, the array is empty.
                                rm.done(regDmcs.toArray(new IMpdRegisterDMContext[regDmcs.size()]));
                            }
                        });
            }
        });
    }

    @Override
    public void getRegisterGroupData(IMpdRegisterGroupDMContext dmc,
            DataRequestMonitor<IMpdRegisterGroupDMData> rm) {
        assert (dmc instanceof MPDRegisterGroupDMC);
        if (dmc instanceof MPDRegisterGroupDMC) {
            String name = ((MPDRegisterGroupDMC) dmc).getName();
            rm.setData(new MpdRegisterGroupDMData(name));
        }
        else {
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
                    "Unable to resolve Group Data, Invalid Register Group provided", null)); //$NON-NLS-1$
        }
        rm.done();
    }

    @Override
    public void getRegisterData(IDMContext dmc, DataRequestMonitor<IMpdRegisterDMData> rm) {

        IMpdRegisterDMContext regDmc = DMContexts.getAncestorOfType(dmc, IMpdRegisterDMContext.class);
        IExecutionDMContext execDmc = DMContexts.getAncestorOfType(dmc, IExecutionDMContext.class);
        IMpdRegisterGroupDMContext groupDmc = DMContexts.getAncestorOfType(dmc, IMpdRegisterGroupDMContext.class);
        IMIProcessDMContext procDmc = DMContexts.getAncestorOfType(dmc, IMIProcessDMContext.class);
        assert (execDmc != null);
        assert (procDmc != null);

        // All four contexts must resolve and the register and group must be this service's own
        // classes; otherwise rm fails with INTERNAL_ERROR and no command is sent.
        if (!(regDmc instanceof MPDRegisterDMC) || !(groupDmc instanceof MPDRegisterGroupDMC) || (execDmc == null) || (procDmc == null)) {
            rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
                    "Unable to resolve Register Data, Invalid Register provided", null)); //$NON-NLS-1$
            rm.done();
            return;
        }

        MPDRegisterGroupDMC mpdRegisterGroupDMC = (MPDRegisterGroupDMC) groupDmc;
        MPDRegisterDMC mpdRegisterDmc = (MPDRegisterDMC) regDmc;

        fProcesses.getExecutionData(procDmc, new DataRequestMonitor<IThreadDMData>(getExecutor(), rm) {
            @Override
            protected void handleSuccess() {
                String proc = getData().getName();
                // Each request fetches the values of the whole group through fRegistersValueCache,
                // so reading several registers of one group after the same stop can reuse one
                // reply.
                fRegistersValueCache.execute(
                        fCommandFactory.createMpdListRegisterGroupValues(execDmc, proc, mpdRegisterGroupDMC.getName()),
                        new DataRequestMonitor<MpdListRegisterGroupValuesInfo>(getExecutor(), rm) {
                            @Override
                            protected void handleSuccess() {
                                // The value is picked by index rather than by name; for regNo 2,
                                // values[2] is used, and its name is compared with the register
                                // name only when assertions are enabled.
                                MpdRegisterValue[] values = getData().getRegisterGroupValues();
                                int regNo = mpdRegisterDmc.getRegNo();
                                String name = mpdRegisterDmc.getRegName();
                                assert (values.length > regNo);
                                assert (values[regNo].getName().equals(mpdRegisterDmc.getRegName()));
                                String value = values[regNo].getValue();
                                rm.setData(new MpdRegisterDMData(name, value));
                                rm.done();
                            }
                        });
            }
        });
    }

    @Override
    public void flushCache(IDMContext context) {
        fRegistersCache.reset();
        fRegistersValueCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatched(ISuspendedDMEvent e) {
        fRegistersCache.setContextAvailable(e.getDMContext(), true);
        fRegistersValueCache.setContextAvailable(e.getDMContext(), true);
        fRegistersValueCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatched(IResumedDMEvent e) {
        fRegistersCache.setContextAvailable(e.getDMContext(), false);
        fRegistersValueCache.setContextAvailable(e.getDMContext(), false);
    }

    @DsfServiceEventHandler
    public void eventDispatched(IStartedDMEvent e) {
        fRegistersCache.reset();
        fRegistersValueCache.reset();
    }

    @DsfServiceEventHandler
    public void eventDispatched(IExitedDMEvent e) {
        fRegistersCache.reset();
        fRegistersValueCache.reset();
    }
}
