package com.calvitro.egui.mpd.service;

import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMData;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.gdb.service.IGDBProcesses;
import org.eclipse.cdt.dsf.mi.service.IMIContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;

/**
 * This class modifies the one in DSF Debug Services That class is not made with
 * customisation in mind, but we need to make some changes that could be made
 * using the tracker if they were visible outside of org.eclipse.cdt.dsf.debug
 * package. In part it models a platform, most of the interfaces that are
 * supported by the GDB version of this interface are not supported here.
 *
 */
public interface IMpdProcesses extends IGDBProcesses, IProcessorInfo {

    /**
     * @param dmc
     *            the control dmc we are connecting to
     */
    public void attachDebuggerToSimulator(
            ICommandControlService.ICommandControlDMContext dmc,
            DataRequestMonitor<IMIContainerDMContext[]> rm);

    /**
     * Builds a container context for the given control context without a round trip to the
     * backend.
     */
    public IMIContainerDMContext createContainerContextFromUniqueId(
            ICommandControlService.ICommandControlDMContext dmc);

    /**
     * Builds an execution context from the backend's thread id and execution group id strings.
     */
    public IMIExecutionDMContext createExecutionContext(
            ICommandControlService.ICommandControlDMContext dmc, String threadId,
            String execGroupId);

    /**
     * Returns the platform contexts beneath ctx; the platform is the root of the container
     * hierarchy.
     */
    public void getPlatformInfo(IDMContext ctx,
            DataRequestMonitor<IMpdPlatformDMContext[]> rm);

    public void getPlatformData(IDMContext ctx,
            DataRequestMonitor<IPlatformDMData> rm);

    /**
     * The set of containers currently recorded as being debugged, kept without querying the
     * backend.
     */
    public Set<IMIContainerDMContext> getCachedContainersBeingDebugged();


    public static interface IPlatformDMData extends IDMData {
        public String getName();
    }

    /**
     * 
     * TODO there is an alternative rejig of the dmc tree which mixes all the
     * leaves on one level under the PlatformDMC. This is simpler and maybe fits
     * better with the Data Debug model where we don't see "leaves as functions"
     * TODO all the code around Containers is untidy as we have a mix of IMI used
     * by DSF plus dmc specific by eclipse; and we are seeing exactly the sort of
     * code which sits on the old "MinimalDMC - MinimalModel level of the tree
     */
    public interface IMpdContainerDMContext extends IMIContainerDMContext {
        public String getProcessorName();

        public String getProcessorLeafName();
    }

    public interface IMpdExecutionDMContext extends IMIExecutionDMContext {
        public String getThreadName();
    }

    /**
     * Returns the direct children of ctx in the hierarchy, which may be hierarchy nodes or
     * processor containers.
     */
    public void getChildHierarchies(IDMContext ctx,
            DataRequestMonitor<IDMContext[]> rm);

    /**
     * pick out all the (processor) leaf containers below a given node.
     * 
     * @param ctx
     * @param rm
     */
    public void getChildContainers(IDMContext ctx,
            DataRequestMonitor<IDMContext[]> rm);

    /**
     * Collects processor containers below every element of parents in a single result.
     */
    public void getDescendentContainers(Object[] parents,
            DataRequestMonitor<IMpdContainerDMContext[]> rm);

    /**
     * Model only processors for the present - I think we should separate leaves
     * from non-leaves and not permit debugging of non-leaves
     *
     */
    public void getContainers(IDMContext ctx,
            DataRequestMonitor<IMpdContainerDMContext[]> rm);

    public interface IMpdThreadDMData extends IProcesses.IThreadDMData {

		/**
		 * Gives the leaf name of the processor owning this thread.
		 */
		public String getLeafName();
    }

    /**
     * Presently I believe there is only one form of separation between active and
     * inactive dmcs that we need --- platform based active/inactive status?? can
     * easily filter
     */
    public interface IMpdHierarchyDMContext extends IMIContainerDMContext {
        /**
         * The full path identifies the node; the segment is only its last part.
         */
        public String getFullPath();

        public String getSegment();
    }

    public interface IMpdPlatformDMContext extends IMIContainerDMContext {
        public String getGroupId();
    }

}
