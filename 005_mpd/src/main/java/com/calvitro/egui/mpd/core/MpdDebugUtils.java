/*
 * Formats and creates the two MPD breakpoint kinds, register watchpoints and event points, on top
 * of the CDT debug utilities it extends. getMpdBreakpointText picks a formatter by breakpoint
 * type, and each formatter appends path, type, contexts, ignore count and condition to one buffer.
 * The create methods fill an attribute map through the matching set method and hand it, with the
 * workspace root as resource, to the breakpoint constructor.
 */
package com.calvitro.egui.mpd.core;

import com.ibm.icu.text.MessageFormat;
import com.calvitro.egui.mpd.core.breakpoints.CEventPoint;
import com.calvitro.egui.mpd.core.breakpoints.CRegWatchPoint;
import com.calvitro.egui.mpd.core.breakpoints.ICEventPoint;
import com.calvitro.egui.mpd.core.breakpoints.ICRegWatchpoint;
import com.calvitro.egui.mpd.core.breakpoints.MpdBreakpointExtension;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

/*
 * Various debug utility functions
 */
public class MpdDebugUtils  extends CDebugUtils {
	
	/**
	 * Creates a string that represents breakpoint contents
	 * @param breakpoint - breakpoint
	 * @param qualified - flag passed on to the text builders
	 * @return the breakpoint text
	 * @throws CoreException
	 */
	public static String getMpdBreakpointText(IBreakpoint breakpoint, boolean qualified) throws CoreException {
		// Only the two MPD-specific formatters are guarded, so a CoreException from them becomes a
		// text label instead of reaching the caller.
		try {
			if (breakpoint instanceof ICRegWatchpoint) {
				return getRegWatchpointText((ICRegWatchpoint)breakpoint, qualified);
			} else if  (breakpoint instanceof ICEventPoint) {
				return getEventPointText((ICEventPoint)breakpoint, qualified);
			}
		} catch (CoreException e) {
			// Marker existence separates a live breakpoint whose attributes could not be read,
			// which is logged, from one whose marker is already gone.
			IMarker marker = breakpoint.getMarker();
			if (marker != null && marker.exists()) {
				MpdPlugin.log(e);
				return "An exception occurred. See log for details."; //$NON-NLS-1$
			} else {
				// Deleted breakpoint
				return "<deleted breakpoint>"; //$NON-NLS-1$
			}
		}
		// Reached only when the breakpoint is neither kind handled above; the inherited
		// CDebugUtils formatter then builds the text.
		return getBreakpointText(breakpoint, qualified);
	}

    protected static String getEventPointText(ICEventPoint breakpoint, boolean qualified) throws CoreException {
    	// Segments go into one buffer in a fixed order: path first, then type, contexts, ignore
    	// count and condition, with the middle and last steps coming from inherited helpers.
    	StringBuffer label = new StringBuffer();
        appendEventPointPath(breakpoint, label);
        appendBreakpointType(breakpoint, label);
        appendContexts(breakpoint, label);
        appendIgnoreCount( breakpoint, label );
        appendCondition( breakpoint, label );
        return label.toString();
    }

    protected static String getRegWatchpointText(ICRegWatchpoint breakpoint, boolean qualified) throws CoreException {
    	StringBuffer label = new StringBuffer();
        // The path is processor and register joined by a slash, so processor "cpu0" and register
        // "r3" give "cpu0/r3".
        appendRegWatchpointPath(breakpoint, label);
        appendBreakpointType(breakpoint, label);
        appendContexts(breakpoint, label);
        appendIgnoreCount( breakpoint, label );
        appendCondition( breakpoint, label );
        return label.toString();
    }

    protected static StringBuffer appendEventPointPath(ICEventPoint breakpoint, StringBuffer label) throws CoreException {
    	label.append(breakpoint.getEventPointPath());
    	return label;
    }
    protected static StringBuffer appendRegWatchpointPath(ICRegWatchpoint breakpoint, StringBuffer label) throws CoreException {
    	label.append(breakpoint.getRegWatchPointProcessor());
    	label.append("/");
    	label.append(breakpoint.getRegWatchPointRegister());
    	return label;
    }

    protected static void appendContexts( ICBreakpoint breakpoint, StringBuffer buffer ) throws CoreException {
        // Without a marker there is no stored filter to read, so nothing is appended.
        IMarker marker = breakpoint.getMarker();
        if ( marker != null ) {
            String filterString = marker.getAttribute(MpdBreakpointExtension.CONTEXT_FILTER_ATTR, ""); //$NON-NLS-1$
            if (filterString != null) {
            	filterString = filterString.trim();
            	// A blank or whitespace-only filter adds nothing; a filter of " cpu0 " adds "
            	// [contexts: cpu0]", with the leading space separating it from earlier text.
            	if (filterString.length() > 0) {
            		buffer.append( ' ' );
                    buffer.append( MessageFormat.format( "[contexts: {0}]", new String[] { filterString } ) ); //$NON-NLS-1$
            	}
            }
        }
    }
    
    public static ICBreakpoint createEventPoint( int type,
                       String eventPath,
                       boolean isEnabled,
                       int ignoreCount,
                       String condition,
                       boolean register ) throws CoreException {

        // The breakpoint is tied to the workspace root rather than to a file, since an event point
        // is identified by its path attribute.
        HashMap<String,Object> attributes = new HashMap<String,Object>( 10 );
        IResource resource = ResourcesPlugin.getWorkspace().getRoot();
        setEventPointAttributes( attributes, type, eventPath, isEnabled, ignoreCount, condition );
        // The register flag is passed unchanged to the CEventPoint constructor.
        return new CEventPoint( resource, attributes, register );
    }

    /**
     * Fills the caller's map in place, so keys already present under these names are overwritten;
     * the int type from createEventPoint is boxed to Integer on the call.
     */
    public static void setEventPointAttributes( Map<String,Object> attributes,
                           Integer type,
                           String eventPath,
                           boolean isEnabled,
                           int ignoreCount,
                           String condition) {

        // The plugin ID marks the breakpoint as belonging to this plugin.
        attributes.put( IBreakpoint.ID, MpdPlugin.PLUGIN_ID );
        attributes.put( ICEventPoint.EVENTPOINT_PATH, eventPath);
        attributes.put( IBreakpoint.ENABLED, Boolean.valueOf( isEnabled ) );
        attributes.put( ICBreakpoint.IGNORE_COUNT, new Integer( ignoreCount ) );
        attributes.put( ICBreakpoint.CONDITION, condition );
        attributes.put( ICBreakpoint.TYPE, type );
    }

    public static ICBreakpoint createRegWatchPoint( int type,
            String processor,
            String registerName,
            boolean isEnabled,
            int ignoreCount,
            String condition,
            boolean register ) throws CoreException {

            // Same construction as createEventPoint, but the breakpoint is identified by processor
            // and register instead of an event path.
            HashMap<String,Object> attributes = new HashMap<String,Object>( 10 );
            IResource resource = ResourcesPlugin.getWorkspace().getRoot();
            setRegWatchPointAttributes( attributes, type, processor, registerName, isEnabled, ignoreCount, condition );
            return new CRegWatchPoint( resource, attributes, register );
    }

    public static void setRegWatchPointAttributes( Map<String,Object> attributes,
            Integer type,
            String processor,
            String registerName,
            boolean isEnabled,
            int ignoreCount,
            String condition) {

		// Apart from the processor and register keys, the keys written here match those written
		// for event points.
		attributes.put( IBreakpoint.ID, MpdPlugin.PLUGIN_ID );
		attributes.put( ICRegWatchpoint.REGWATCHPOINT_PROCESSOR, processor);
		attributes.put( ICRegWatchpoint.REGWATCHPOINT_REGISTER, registerName);
		attributes.put( IBreakpoint.ENABLED, Boolean.valueOf( isEnabled ) );
		attributes.put( ICBreakpoint.IGNORE_COUNT, new Integer( ignoreCount ) );
		attributes.put( ICBreakpoint.CONDITION, condition );
		attributes.put( ICBreakpoint.TYPE, type );
	}
}
