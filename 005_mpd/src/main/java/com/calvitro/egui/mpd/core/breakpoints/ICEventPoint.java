package com.calvitro.egui.mpd.core.breakpoints;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.debug.core.DebugException;

/**
 * Contract for event points; the marker type and attribute key are the identifiers stored in the
 * workspace marker.
 */
public interface ICEventPoint extends ICBreakpoint {
	/**
	 * Changing this string orphans markers already persisted under the old type.
	 */
	public static final String C_EVENTPOINT_MARKER = "com.calvitro.egui.mpd.core.cEventPointMarker";

	/** Breakpoint attribute storing the event point path (value <code>"com.calvitro.egui.mpd.core.eventpoint_path"</code>). This attribute is a <code>String</code>. */
	public static final String EVENTPOINT_PATH = "com.calvitro.egui.mpd.core.eventpoint_path";

	String getEventPointPath() throws DebugException;
}
