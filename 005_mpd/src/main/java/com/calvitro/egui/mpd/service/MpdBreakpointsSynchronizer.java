/*
 * Keeps platform breakpoints in step with the breakpoints the debug back-end reports. It extends
 * the MI synchronizer glue so that two extra kinds, event points and register watchpoints, are
 * created, matched and looked up alongside ordinary breakpoints. Initialization runs in two
 * stages: the superclass finishes first, then the command-control, processes and
 * breakpoints-manager services are fetched and this service registers itself under three names.
 * For a back-end breakpoint, the overridden hooks give the two extra kinds an empty file name,
 * line -1 and no function, create the matching platform object, and tag its marker with any
 * processor association. Lookups by attributes and matching against platform breakpoints branch on
 * the kind and otherwise defer to the inherited logic.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdDebugUtils;
import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.core.breakpoints.ICEventPoint;
import com.calvitro.egui.mpd.core.breakpoints.ICRegWatchpoint;
import com.calvitro.egui.mpd.core.breakpoints.MpdBreakpointExtension;
import com.calvitro.egui.mpd.service.command.output.MpdBreakpoint;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpoint2;
import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.IMIBreakpointsSynchronizer;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.MIBreakpoints;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsSynchronizerGlue;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.osgi.framework.BundleContext;

/******************************************************************************
 * Breakpoints Synchronizer
 * 
 * This class is used to synchronize the platform breakpoints and
 * the breakpoints maintained by the debug back-end.
 */
public class MpdBreakpointsSynchronizer extends MIBreakpointsSynchronizerGlue {

    /**
     * These three fields stay null until doInitialize succeeds. getBreakpointsTargetContext checks
     * the first two for null and returns null before then; flushCache does no such check.
     */
    private IMICommandControl   fConnection;
    private IMIProcesses        fMIProcesses;
    /**
     * Gives flushCache the set of target contexts it walks.
     */
    private MpdBreakpointsManager  fMIBreakpointsManager;
    public MpdBreakpointsSynchronizer(DsfSession session) {
        super(session);
    }

    @Override
    protected BundleContext getBundleContext() {
        // Ties service tracking and registration to this plugin's bundle context.
        return MpdPlugin.getBundleContext();
    }
    
    @Override
    public void initialize(final RequestMonitor rm) {
        // The wrapper runs doInitialize only after the superclass initialization succeeds. If that
        // step fails, the status reaches rm through the parent monitor and doInitialize never
        // runs.
        super.initialize(
            new ImmediateRequestMonitor(rm) {
                @Override
                protected void handleSuccess() {
                    doInitialize(rm);
                }
            });
    }

    /**
     * Fetches the three services this class depends on, then either fails rm or registers the
     * service and completes rm. It is called only from the success handler above.
     */
    private void doInitialize(final RequestMonitor rm) {
        fConnection      = getServicesTracker().getService( IMICommandControl.class );
        fMIProcesses     = getServicesTracker().getService( IMIProcesses.class );
        fMIBreakpointsManager = getServicesTracker().getService( MpdBreakpointsManager.class );

        // If any service is missing, initialization ends with an error status and registration is
        // skipped, so no other service can look this instance up.
        if ( fConnection == null || 
             fMIProcesses == null || 
             fMIBreakpointsManager == null ) 
        {
            rm.setStatus( new Status( IStatus.ERROR, MpdPlugin.PLUGIN_ID, "Service is not available" ) );
            rm.done();
        }
        else 
        {
            // Registering under the concrete class, the glue class and the interface means a
            // lookup by any of the three names finds this instance. The property table is empty.
            register( new String[] { MpdBreakpointsSynchronizer.class.getName(),
                                     MIBreakpointsSynchronizerGlue.class.getName(),
                                     IMIBreakpointsSynchronizer.class.getName() }, 
                                     new Hashtable<String,String>());

            rm.done();
        }
    }
        
    @Override
    protected ICBreakpoint createPlatformBreakpoint0(String fileName, MIBreakpoint miBpt) throws CoreException {
        // The explicit cast selects the MpdBreakpoint overload at compile time; without it, this
        // call would resolve back to this same method and recurse.
        if (miBpt instanceof MpdBreakpoint) {
            return createPlatformBreakpoint0( fileName, (MpdBreakpoint)miBpt );
        }
        // Only a plain MIBreakpoint reaches this point. With assertions enabled it fails here;
        // otherwise the inherited creation handles it.
        assert (miBpt instanceof MpdBreakpoint) : miBpt;
        return super.createPlatformBreakpoint0( fileName, miBpt );
    }

    /**
     * Builds the platform object by kind: event point, register watchpoint, or the inherited
     * creation for anything else. It then copies any processor association onto the new
     * breakpoint's marker.
     */
    protected ICBreakpoint createPlatformBreakpoint0(String fileName, MpdBreakpoint mpdBpt) throws CoreException {
        ICBreakpoint bp;
        if (mpdBpt.isEventPoint()) {
            bp = createPlatformEventPoint(fileName, mpdBpt);
        }
        else if (mpdBpt.isRegWatchPoint()) {
            bp = createPlatformRegWatchPoint(fileName, mpdBpt);
        }
        else {
            bp = super.createPlatformBreakpoint0( fileName, mpdBpt );
        }

        // If we received a processor association with the breakpoint.
        String processor = mpdBpt.getProcessor();
        // A null or empty processor leaves the marker untouched, and the breakpoint is returned as
        // created.
        if (processor != null && processor.length() > 0) {
            // Set the association attribute on the breakpoint marker
            IMarker m = bp.getMarker();
            // A missing or deleted marker raises a REQUEST_FAILED DebugException, so the caller
            // gets an exception instead of the breakpoint.
            if (m == null || !m.exists()) {
                throw new DebugException(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, 
                                                    DebugException.REQUEST_FAILED, 
                                                    "Breakpoint is missing marker", 
                                                    null));
            }
            // The processor is stored under the context-filter attribute, the same key the
            // breakpoint extension defines.
            m.setAttribute(MpdBreakpointExtension.CONTEXT_FILTER_ATTR, processor);
            // Only ICBreakpoint2 offers refreshMessage; other breakpoint types keep their existing
            // message after the attribute change.
            if (bp instanceof ICBreakpoint2) {
                ICBreakpoint2 bp2 = (ICBreakpoint2)bp;
                bp2.refreshMessage();
            }
        }
        
        return bp;
    }

    /**
     * The type flags start at 0 and gain only TEMPORARY. The file name is ignored: the event point
     * is identified by the back-end path, together with the enabled state, ignore count and
     * condition.
     */
    private ICBreakpoint createPlatformEventPoint(String fileName, MpdBreakpoint miBpt) throws CoreException {
        int type = 0;
        if (miBpt.isTemporary()) {
            type |= ICBreakpointType.TEMPORARY;
        }
        return MpdDebugUtils.createEventPoint(type, 
                                              miBpt.getPath(), 
                                              miBpt.isEnabled(), 
                                              miBpt.getIgnoreCount(), 
                                              miBpt.getCondition(), 
                                              false);
    }

    /**
     * Uses the same flag rule as event points. Here the processor and register identify the
     * watchpoint instead of a source location.
     */
    private ICBreakpoint createPlatformRegWatchPoint(String fileName, MpdBreakpoint miBpt) throws CoreException {
        int type = 0;
        if (miBpt.isTemporary()) {
            type |= ICBreakpointType.TEMPORARY;
        }

        String register = miBpt.getRegister();
        return MpdDebugUtils.createRegWatchPoint(type, 
                                                 miBpt.getProcessor(), 
                                                 register, 
                                                 miBpt.isEnabled(), 
                                                 miBpt.getIgnoreCount(), 
                                                 miBpt.getCondition(), 
                                                 false);
    }

    /**
     * Event points and register watchpoints carry no source location, so this hook and the three
     * below return neutral values for them: "" here, -1 for the line, false for the function check
     * and "" for the function name. All other breakpoints use the inherited lookups.
     */
    @Override
    protected String getFileName(MIBreakpoint miBpt) {
        if (miBpt instanceof MpdBreakpoint) {
            MpdBreakpoint mpdBreakpoint = (MpdBreakpoint)miBpt;
            if (mpdBreakpoint.isEventPoint() || mpdBreakpoint.isRegWatchPoint()) {
                return "";
            }
        }
        return super.getFileName(miBpt);
    }

    /**
     * Returns -1 for the two extra kinds, as described above.
     */
    @Override
    protected int getLineNumber(MIBreakpoint miBpt) {
        if (miBpt instanceof MpdBreakpoint) {
            MpdBreakpoint mpdBreakpoint = (MpdBreakpoint)miBpt;
            if (mpdBreakpoint.isEventPoint() || mpdBreakpoint.isRegWatchPoint()) {
                return -1;
            }
        }
        return super.getLineNumber(miBpt);
    }

    /**
     * Keeps the two extra kinds from ever being treated as function breakpoints.
     */
    @Override
    protected boolean isFunctionBreakpoint(MIBreakpoint miBpt) {
        if (miBpt instanceof MpdBreakpoint) {
            MpdBreakpoint mpdBreakpoint = (MpdBreakpoint)miBpt;
            if (mpdBreakpoint.isEventPoint() || mpdBreakpoint.isRegWatchPoint()) {
                return false;
            }
        }
        return super.isFunctionBreakpoint(miBpt);
    }

    @Override
    protected String getFunctionName(MIBreakpoint miBpt) {
        if (miBpt instanceof MpdBreakpoint) {
            MpdBreakpoint mpdBreakpoint = (MpdBreakpoint)miBpt;
            if (mpdBreakpoint.isEventPoint() || mpdBreakpoint.isRegWatchPoint()) {
                return "";
            }
        }
        return super.getFunctionName(miBpt);
    }

    /**
     * Finds the back-end breakpoint already created in context that matches the attributes of a
     * platform breakpoint. If the context has no created breakpoints, rm completes with no data.
     */
    @Override
    public void getTargetBreakpoint(IBreakpoints.IBreakpointsTargetDMContext context, Map<String, Object> attributes, DataRequestMonitor<MIBreakpoint> rm) {
        Collection<MIBreakpoint> breakpoints = getCreatedTargetBreakpoints(context);
        if (breakpoints == null)
        {
            rm.done();
            return;
        }

        // The BREAKPOINT_TYPE attribute selects the matcher. A missing or unknown type falls
        // through to the inherited lookup.
        String type = (String)attributes.get(MIBreakpoints.BREAKPOINT_TYPE);
        if (MpdBreakpoints.EVENTPOINT.equals(type))
        {
            // Missing hardware or temporary attributes arrive as null, and
            // compareBreakpointTypeAttributes treats null as false. Either way rm receives the
            // match, or null when nothing matches.
            rm.done(getTargetEventPoint(breakpoints, 
                                        (String)attributes.get(MpdBreakpoints.EVENTPOINT_PATH),
                                        (Boolean)attributes.get(MIBreakpoints.IS_HARDWARE),
                                        (Boolean)attributes.get(MIBreakpoints.IS_TEMPORARY)));
        }
        else if (MpdBreakpoints.REGWATCHPOINT.equals(type))
        {
            rm.done(getTargetRegWatchPoint(breakpoints, 
                                           (String)attributes.get(MpdBreakpoints.REGWATCHPOINT_PROCESSOR),
                                           (String)attributes.get(MpdBreakpoints.REGWATCHPOINT_REGISTER),
                                           (Boolean)attributes.get(MIBreakpoints.IS_HARDWARE),
                                           (Boolean)attributes.get(MIBreakpoints.IS_TEMPORARY)));
        }
           
        // Otherwise default to normal breakpoint logic.
        else
        {
            super.getTargetBreakpoint(context, attributes, rm);
        }
    }

    /**
     * Scans the collection in order and returns the first event point whose path equals
     * eventPointPath exactly and whose hardware and temporary flags agree. It returns null if none
     * matches. A null eventPointPath never matches.
     */
    private MIBreakpoint getTargetEventPoint(Collection<MIBreakpoint> targetBreakpoints, 
                                               String eventPointPath,
                                               Boolean isHardware,
                                               Boolean isTemporary)
    {
        for(Iterator<MIBreakpoint> itr = targetBreakpoints.iterator(); itr.hasNext();) {
            MIBreakpoint miBpt = itr.next();
            // A non-Mpd entry fails the assertion when assertions are enabled; otherwise the
            // instanceof check skips it.
            assert (miBpt instanceof MpdBreakpoint) : miBpt;
            if (miBpt instanceof MpdBreakpoint) {
                MpdBreakpoint mpdBreakpoint = (MpdBreakpoint)miBpt;
                    
                // Verify the target eventpoint path
                if (!mpdBreakpoint.isEventPoint() ||
                    eventPointPath == null ||
                    !eventPointPath.equals(mpdBreakpoint.getPath()))
                {
                    continue;
                }

                // Verify the breakpoint type attributes
                if (!compareBreakpointTypeAttributes(mpdBreakpoint, isHardware, isTemporary))
                {
                    continue;
                }

                return miBpt;
            }
        }
        return null;
    }

    /**
     * Works like getTargetEventPoint, but requires exact equality on both the processor and the
     * register. A null processor or register in the attributes means no match.
     */
    private MIBreakpoint getTargetRegWatchPoint(Collection<MIBreakpoint> targetBreakpoints, 
        String processor,
        String register,
        Boolean isHardware,
        Boolean isTemporary)
    {
        for(Iterator<MIBreakpoint> itr = targetBreakpoints.iterator(); itr.hasNext();) {
            MIBreakpoint miBpt = itr.next();
            assert (miBpt instanceof MpdBreakpoint) : miBpt;
            if (miBpt instanceof MpdBreakpoint) {
                MpdBreakpoint mpdBreakpoint = (MpdBreakpoint)miBpt;
                    
                // Verify the target watchpoint processor and register
                if (!mpdBreakpoint.isRegWatchPoint() ||
                    processor == null ||
                    !processor.equals(mpdBreakpoint.getProcessor()) ||
                    register == null ||
                    !register.equals(mpdBreakpoint.getRegister()))
                {
                    continue;
                }
   
                // Verify the breakpoint type attributes
                if (!compareBreakpointTypeAttributes(mpdBreakpoint, isHardware, isTemporary))
                {
                    continue;
                }

                return miBpt;
            }
        }
        return null;
    }
    
    /**
     * Treats a null flag as false. For example, isHardware null with isTemporary TRUE matches only
     * a breakpoint that is not hardware and is temporary.
     */
    private boolean compareBreakpointTypeAttributes(MIBreakpoint miBpt, 
                                                    Boolean isHardware, 
                                                    Boolean isTemporary) 
    {
        if (isHardware == null)
        {
            isHardware = Boolean.FALSE;
        }
        if (isTemporary == null)
        {
            isTemporary = Boolean.FALSE;
        }

        if (miBpt.isHardware() != isHardware.booleanValue() ||
            miBpt.isTemporary() != isTemporary.booleanValue())
        {
            return false;
        }
        return true;
    }

    /**
     * For event points and register watchpoints the answer is final. A platform breakpoint of the
     * wrong interface gives false, and the inherited check is never consulted for these two kinds.
     */
    @Override
    protected boolean isPlatformBreakpoint(ICBreakpoint b, MIBreakpoint miBpt, String fileName) {
        assert (miBpt instanceof MpdBreakpoint) : miBpt;

        if (miBpt instanceof MpdBreakpoint) {
            MpdBreakpoint mpdBreakpoint = (MpdBreakpoint)miBpt;
            if (mpdBreakpoint.isEventPoint()) {
                if (b instanceof ICEventPoint && isPlatformEventPoint((ICEventPoint)b, mpdBreakpoint)) {
                    return true;
                }
                return false;
            }
            if (mpdBreakpoint.isRegWatchPoint()) {
                if (b instanceof ICRegWatchpoint && isPlatformRegWatchPoint((ICRegWatchpoint)b, mpdBreakpoint)) {
                    return true;
                }
                return false;
            }
        }
        
        return super.isPlatformBreakpoint(b, miBpt, fileName);
    }

    /**
     * Paths match when either one ends with the other, so "/a/b/evt" and "b/evt" match in both
     * directions, while "evt" and "evt2" do not. Empty paths are rejected first, because every
     * string ends with "" and would otherwise match anything.
     */
    private boolean isPlatformEventPoint(ICEventPoint plBpt, MpdBreakpoint mpdBreakpoint) {
        try {
            String plPath = plBpt.getEventPointPath();
            String miPath = mpdBreakpoint.getPath();
            if (plPath == null || plPath.isEmpty() || miPath == null || miPath.isEmpty()) {
                return false;
            }
            // Match if either path is a suffix of the other
            if (plPath.endsWith(miPath)) {
                return true;
            }
            if (miPath.endsWith(plPath)) {
                return true;
            }
        }                    
        catch(CoreException e) {
            // Log it and assume it doesn't match.
            MpdPlugin.log(e.getStatus());
            return false;
        }
        return false;
    }

    /**
     * Requires exact equality with the back-end breakpoint's processor first, then its register. A
     * null value read from the platform breakpoint means no match.
     */
    private boolean isPlatformRegWatchPoint(ICRegWatchpoint plBpt, MpdBreakpoint mpdBreakpoint) {
        try {
            String processor = plBpt.getRegWatchPointProcessor();
            if (processor == null || !processor.equals(mpdBreakpoint.getProcessor())) {
                return false;
            }
            String register = plBpt.getRegWatchPointRegister();
            if (register == null || !register.equals(mpdBreakpoint.getRegister())) {
                return false;
            }
        }                    
        catch(CoreException e) {
            // Log it and assume it doesn't match.
            MpdPlugin.log(e.getStatus());
            return false;
        }
        return true;
    }

    /**
     * Tries each group id of the back-end breakpoint and returns the breakpoints-target ancestor
     * of the first container context that resolves. If the fields are still unset, it returns
     * null.
     */
    @Override
    protected IBreakpoints.IBreakpointsTargetDMContext getBreakpointsTargetContext(MIBreakpoint miBpt) {
        if (fConnection == null || fMIProcesses == null) {
            return null;
        }
    
        // A null miBpt yields an empty array, so the loop is skipped and the inherited default is
        // used.
        String[] groupIds = miBpt != null ? miBpt.getGroupIds() : new String[0];
    
        for (String groupId : groupIds) {
            // Container contexts are built from the command control's root context. A group id
            // that resolves to no container, or to one without a breakpoints-target ancestor,
            // moves the loop on to the next id.
            IRunControl.IContainerDMContext contContext = fMIProcesses.createContainerContextFromGroupId(fConnection.getContext(), groupId);
            if (contContext != null) {
                IBreakpoints.IBreakpointsTargetDMContext breakpointsTargetDMContext = DMContexts.getAncestorOfType(contContext, IBreakpoints.IBreakpointsTargetDMContext.class);
                if (breakpointsTargetDMContext != null) {
                    return breakpointsTargetDMContext;
                }
            }
        }
    
        // Couldn't find a container context that matches.  Use the default.
        return super.getBreakpointsTargetContext(miBpt);
    }

    @Override
    protected Collection<MIBreakpoint> getCreatedTargetBreakpoints(IBreakpoints.IBreakpointsTargetDMContext context) {
        // Pure delegation to the inherited collection, which getTargetBreakpoint relies on and
        // treats null as "none created".
        return super.getCreatedTargetBreakpoints(context);
    }

    /**
     * Synchronizes every context tracked by the breakpoints manager. The context argument is not
     * used. The call needs doInitialize to have succeeded, because the manager field is null
     * before then.
     */
    public void flushCache(IDMContext context) {
        // Makes one synchronize call per tracked target context, with the flag set to true, in the
        // collection's iteration order.
        Collection<IBreakpoints.IBreakpointsTargetDMContext> contexts = fMIBreakpointsManager.getTrackedBreakpointTargetContexts();
        for (Iterator<IBreakpoints.IBreakpointsTargetDMContext> itr=contexts.iterator(); itr.hasNext(); ) {
            IBreakpoints.IBreakpointsTargetDMContext dmc = itr.next();
            synchronize(dmc, true);
        }
    }
    
}
