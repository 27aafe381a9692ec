/*
 * Adapts the DSF MI breakpoint manager glue to the MPD debug model, which adds eventpoints,
 * register watchpoints and per-processor context filters. Initialization runs the parent's setup
 * first, then caches the platform breakpoint manager and MpdRunControl and registers the service.
 * When a target breakpoint is reported as added, the processor name is merged into the marker's
 * context filter. The breakpoint is then recorded in the parent's per-target maps for each target
 * whose MpdBreakpointsSynchronizer lists it as created. The conversion overrides translate
 * eventpoint and register-watchpoint attributes between platform and target keys, and changes to
 * those keys force reinstallation.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.breakpoints.ICEventPoint;
import com.calvitro.egui.mpd.core.breakpoints.ICRegWatchpoint;
import com.calvitro.egui.mpd.core.breakpoints.MpdBreakpointExtension;
import com.calvitro.egui.mpd.service.command.output.MpdBreakpoint;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpoint2;
import org.eclipse.cdt.debug.core.model.ICBreakpointExtension;
import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.IDsfBreakpointExtension;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.mi.service.IMIBreakpointsManager;
import org.eclipse.cdt.dsf.mi.service.MIBreakpoints;
import org.eclipse.cdt.dsf.mi.service.MIBreakpointsManagerGlue;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.internal.propertytester.StringMatcher;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

public class MpdBreakpointsManager extends MIBreakpointsManagerGlue{

	/**
	 * Extension key used by getFilterExtension to fetch the MPD extension of a CDT breakpoint.
	 */
	public static final String MPD_DEBUG_MODEL_ID = "com.calvitro.egui.mpd";
	
	/**
	 * Marker attribute key that convertToTargetBreakpoint copies into MIBreakpoints.THREAD_ID.
	 */
	private static final String ATTR_THREAD_ID = "org.eclipse.cdt.dsf.gdb.threadID";

	/**
	 * Both fields stay null until doInitialize runs, so breakpointAdded and
	 * convertToTargetBreakpoint rely on initialize having succeeded.
	 */
	private MpdRunControl fMpdRunControl;
	private IBreakpointManager fBreakpointManager;
	
	public MpdBreakpointsManager(DsfSession session, String debugModelId) {
		super(session, debugModelId);
	}

	/**
	 * The cast assumes the extension registered for MPD_DEBUG_MODEL_ID implements
	 * IDsfBreakpointExtension.
	 */
	@SuppressWarnings("restriction")
	protected IDsfBreakpointExtension getFilterExtension(ICBreakpoint bp) throws CoreException {
		return (IDsfBreakpointExtension)bp.getExtension(MPD_DEBUG_MODEL_ID, ICBreakpointExtension.class);
	}
	
	@Override
	public void initialize(RequestMonitor rm) {
		// The parent initializes first; doInitialize runs only on its success, otherwise rm
		// finishes with the parent's failure and the cached fields stay unset.
		super.initialize(
			new ImmediateRequestMonitor(rm) {
			   @Override
			   protected void handleSuccess() {
				   doInitialize(rm);
			   }
			});
	}

	private void doInitialize(RequestMonitor rm) {
		fBreakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		fMpdRunControl = getServicesTracker().getService(MpdRunControl.class);
		// Registered under both its own class name and IMIBreakpointsManager, so the service can
		// be looked up by either type, with no extra properties.
		register(new String[]{MpdBreakpointsManager.class.getName(), IMIBreakpointsManager.class.getName()}, 
                new Hashtable<String, String>());
		// The request monitor completes only after both services are cached.
		rm.done();
	}

	@Override
	@ThreadSafe
	public void breakpointAdded(IBreakpoint breakpoint, MIBreakpoint miBpt, RequestMonitor rm) {
		if(supportsBreakpoint(breakpoint)) {
			// Defaults to the currently active processor; a breakpoint reported as an
			// MpdBreakpoint supplies its own processor instead.
			String processor = fMpdRunControl.getActiveProcessorName();
			if (miBpt instanceof MpdBreakpoint) {
				processor =  ((MpdBreakpoint)miBpt).getProcessor();
			}
			// With no processor name, the context filter is left untouched.
			if (processor != null && processor.length() > 0) {
				IMarker m = breakpoint.getMarker();
				try {
					if (m != null && m.exists()) {
						Set<String> contextNames = MpdBreakpointExtension.getContextNames((ICBreakpoint)breakpoint);
						// An empty filter simply gets the processor as its only entry.
						if (contextNames.isEmpty()) {
							contextNames.add(processor);
						}
						else if (miBpt != null) {
							boolean match = false;
							for (String name : contextNames) {
								if (new StringMatcher(name).match(processor)) {
									match = true;
									break;
								}
							}
							if (!match) {
								contextNames.add(processor);
							}
						}
						// The entries are joined with commas in the set's iteration order and
						// always written back to the marker. refreshMessage then updates the
						// breakpoint's label, and the cast assumes it implements ICBreakpoint2.
						String contexts = String.join(",", contextNames);
						m.setAttribute(MpdBreakpointExtension.CONTEXT_FILTER_ATTR, contexts);
						((ICBreakpoint2)breakpoint).refreshMessage();
					}
				}
				catch (CoreException e) {}					
			}		
		}
		
		// Without a target breakpoint there is nothing to track, so the parent handles the call
		// and completes rm.
		if (miBpt == null) {
			super.breakpointAdded(breakpoint, miBpt, rm);
			return;
		}

		MpdBreakpointsSynchronizer synchronizer = getServicesTracker().getService(MpdBreakpointsSynchronizer.class);
		MpdBreakpoints service = getServicesTracker().getService(MpdBreakpoints.class);

        assert synchronizer != null && service != null;
        
        // When assertions are disabled, a missing service just completes rm without recording
        // anything.
        if ( synchronizer == null || service == null ) {
        	rm.done();
        	return;
        }
   
	    // ensure thread filter is set
		try {
			// Each tracked target's container gets a target filter only if it has no thread
			// filters yet, so existing filters are never overwritten. A CoreException while
			// fetching the extension silently skips this step.
			IDsfBreakpointExtension filterExtension = getFilterExtension((ICBreakpoint) breakpoint);
            for (IBreakpoints.IBreakpointsTargetDMContext dmc : getPlatformToAttributesMaps().keySet()) {
            	IRunControl.IContainerDMContext containerDmc = DMContexts.getAncestorOfType(dmc, IRunControl.IContainerDMContext.class);
                assert containerDmc != null;
                if (filterExtension.getThreadFilters(containerDmc) == null)
                	filterExtension.setTargetFilter(containerDmc);
            }
		} 
		catch (CoreException e) {	
		}
		
      	// The breakpoint is recorded only for targets whose synchronizer list of created
      	// breakpoints contains this exact miBpt.
      	for (Map.Entry<IBreakpoints.IBreakpointsTargetDMContext,Map<ICBreakpoint,Map<String,Object>>> entry : getPlatformToAttributesMaps().entrySet()) {
    		IBreakpoints.IBreakpointsTargetDMContext dmc = entry.getKey();
	        Collection<MIBreakpoint> breakpoints = synchronizer.getCreatedTargetBreakpoints(dmc);

        	if (breakpoints != null) {
                if (breakpoints.contains(miBpt)) {
                	// A null context means the service did not track it, so none of the maps
                	// change for this target.
                	IBreakpoints.IBreakpointDMContext bpDmc = service.trackBreakpoint(dmc, miBpt);        	
                    if (bpDmc != null) {
                    	Map<ICBreakpoint,Vector<IBreakpoints.IBreakpointDMContext>> breakpointIDs = getPlatformToBPsMaps().get(dmc);
                        assert breakpointIDs != null;
                        Map<IBreakpoints.IBreakpointDMContext,ICBreakpoint> targetBPs = getBPToPlatformMaps().get(dmc);
                        assert targetBPs != null;
                     	Map<ICBreakpoint,Set<String>> threadsIDs = getPlatformToBPThreadsMaps().get(dmc);
                        assert threadsIDs != null;
                        // Appending to the existing vector lets one platform breakpoint map to
                        // several target breakpoints on the same target.
                        Vector<IBreakpoints.IBreakpointDMContext> list = breakpointIDs.get(breakpoint);
                        if (list == null) {
                        	list = new Vector<IBreakpoints.IBreakpointDMContext>();
                        }
                        IBreakpoints.IBreakpointDMContext targetBP = bpDmc;
                        list.add(targetBP);
                        breakpointIDs.put((ICBreakpoint)breakpoint, list);
                        // The reverse map lets a target breakpoint context be resolved back to its
                        // platform breakpoint.
                        targetBPs.put(targetBP, (ICBreakpoint)breakpoint);
                        Set<String> thrds = threadsIDs.get(breakpoint);
                        // The thread set is created on demand; being a set, repeated adds of "0"
                        // leave a single entry.
                        if (thrds == null)
                        	thrds = new HashSet<String>();
                        thrds.add("0");
                    	threadsIDs.put((ICBreakpoint)breakpoint, thrds);

                    	// The install count rises once for each target on which the breakpoint is
                    	// tracked.
                    	try {
                    		((ICBreakpoint)breakpoint).incrementInstallCount();
                    	} catch (CoreException e) {
                    	}
                    	
                    	// Also update the attribute map
                    	Map<ICBreakpoint,Map<String,Object>> platformBPs = entry.getValue();
                    	assert platformBPs != null;
						try {
							// A snapshot of the marker's current attributes becomes the
							// breakpoint's attribute map for this target.
							platformBPs.put((ICBreakpoint)breakpoint, breakpoint.getMarker().getAttributes());
						} catch (CoreException e) {
						}
                    }
                }
            }
        }
		// rm completes whether or not any target matched.
		rm.done();
	}
	
	@Override
	protected Map<String, Object> convertToTargetBreakpoint(ICBreakpoint breakpoint, Map<String, Object> attributes) {
        // A fresh map is built only for eventpoints and register watchpoints; every other
        // breakpoint type is converted by the parent.
        Map<String, Object> properties = new HashMap<String, Object>();

        if (breakpoint instanceof ICEventPoint) {
	        properties.put(
			            MIBreakpoints.BREAKPOINT_TYPE, 
			    		MpdBreakpoints.EVENTPOINT);
	        properties.put(
	        			MpdBreakpoints.EVENTPOINT_PATH,
	            		attributes.get(ICEventPoint.EVENTPOINT_PATH));
        }
        else if (breakpoint instanceof ICRegWatchpoint) {
	        properties.put(
			            MIBreakpoints.BREAKPOINT_TYPE, 
			    		MpdBreakpoints.REGWATCHPOINT);
	        properties.put(
		    				MpdBreakpoints.REGWATCHPOINT_PROCESSOR,
	            			attributes.get(ICRegWatchpoint.REGWATCHPOINT_PROCESSOR));
	        properties.put(
		    				MpdBreakpoints.REGWATCHPOINT_REGISTER,
	    					attributes.get(ICRegWatchpoint.REGWATCHPOINT_REGISTER));
        }
        else {
        	return super.convertToTargetBreakpoint(breakpoint, attributes);
        }
        
        // These common attributes are copied for both MPD types; an attribute absent from the
        // input is stored as a null value.
        properties.put(
        			MIBreakpoints.CONDITION, 
            		attributes.get(ICBreakpoint.CONDITION));
        properties.put(
        			MIBreakpoints.IGNORE_COUNT, 
        			attributes.get(ICBreakpoint.IGNORE_COUNT));
        properties.put(
        			MIBreakpoints.IS_ENABLED, 
        			attributes.get(IBreakpoint.ENABLED));
        
        properties.put(
        			MIBreakpoints.THREAD_ID, 
        			attributes.get(ATTR_THREAD_ID));
        
        // For example, a type with both the HARDWARE and TEMPORARY bits set yields true for both
        // flags. A non-Integer or missing type leaves both keys absent.
        Object breakpointType = attributes.get(ICBreakpoint.TYPE);
        if (breakpointType instanceof Integer) {
            boolean isHardware = ((Integer)breakpointType & ICBreakpointType.HARDWARE) == ICBreakpointType.HARDWARE;
            boolean isTemporary = ((Integer)breakpointType & ICBreakpointType.TEMPORARY) == ICBreakpointType.TEMPORARY;
            properties.put(MIBreakpoints.IS_HARDWARE, isHardware);
            properties.put(MIBreakpoints.IS_TEMPORARY, isTemporary);
        }

        // set to false only when the Breakpoints Manager is disabled
        if (!fBreakpointManager.isEnabled())
        	properties.put(MIBreakpoints.IS_ENABLED, false);
        
		return properties;
	}
	
	@Override
	protected boolean supportsThreads(ICBreakpoint breakpoint) {
		// Register watchpoints and eventpoints report no thread support; all other types defer to
		// the parent.
		if (breakpoint instanceof ICRegWatchpoint)
			return false;
		else if  (breakpoint instanceof ICEventPoint)
			return false;		
		return super.supportsThreads(breakpoint);
	}
	
	@Override
	protected Map<String, Object> convertToPlatformAttributes(Map<String, Object> cdtAttributes) {
		// MPD keys are added to the parent's result only when present, so absent attributes are
		// not stored as nulls.
		Map<String, Object> result = super.convertToPlatformAttributes(cdtAttributes);

		if (cdtAttributes.containsKey(ICEventPoint.EVENTPOINT_PATH))
            result.put(
            			MpdBreakpoints.EVENTPOINT_PATH,
            			cdtAttributes.get(ICEventPoint.EVENTPOINT_PATH));

		if (cdtAttributes.containsKey(ICRegWatchpoint.REGWATCHPOINT_PROCESSOR))
            result.put(
            			MpdBreakpoints.REGWATCHPOINT_PROCESSOR,
            			cdtAttributes.get(ICRegWatchpoint.REGWATCHPOINT_PROCESSOR));
		
		if (cdtAttributes.containsKey(ICRegWatchpoint.REGWATCHPOINT_REGISTER))
            result.put(
            			MpdBreakpoints.REGWATCHPOINT_REGISTER,
            			cdtAttributes.get(ICRegWatchpoint.REGWATCHPOINT_REGISTER));

		return result;
	}
	
	@Override
	protected boolean needsResinstallation(Map<String, Object> delta) {
		// A null delta means nothing changed, so no reinstall is needed.
		if (delta == null)
			return false;
		// Any change to an eventpoint path or to a register watchpoint's processor or register
		// forces reinstallation; other changes are judged by the parent.
		if (delta.containsKey(MpdBreakpoints.EVENTPOINT_PATH) || 
			delta.containsKey(MpdBreakpoints.REGWATCHPOINT_PROCESSOR) || 
			delta.containsKey(MpdBreakpoints.REGWATCHPOINT_REGISTER))
			return true;
		return super.needsResinstallation(delta);
	}
	
	@Override
	protected Collection<IBreakpoints.IBreakpointsTargetDMContext> getTrackedBreakpointTargetContexts() {
		// Delegates unchanged to the parent.
		return super.getTrackedBreakpointTargetContexts();
	}

}
