/*
 * Defines an event-point breakpoint whose settings live on a workspace marker of its own marker
 * type. The path is read back from that marker and also forms the breakpoint's label.
 */
package com.calvitro.egui.mpd.core.breakpoints;

import java.util.HashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;

public class CEventPoint extends MpdCBreakpoint implements ICEventPoint {
	public CEventPoint() {
		super();
	}

	public CEventPoint(IResource resource, HashMap<String, Object> attributes, boolean add) throws CoreException {
		super(resource, attributes, add);
	}

	@Override
	public String getMarkerType() {
		return C_EVENTPOINT_MARKER;
	}

	@Override
	public String getEventPointPath() throws DebugException {
		// When the marker has no path attribute, this returns an empty string instead of null.
		return ensureMarker().getAttribute(EVENTPOINT_PATH, "");
	}

	@Override
	protected String getMarkerMessage() throws CoreException {
		return "Event Point: " + getEventPointPath();
    }
}
