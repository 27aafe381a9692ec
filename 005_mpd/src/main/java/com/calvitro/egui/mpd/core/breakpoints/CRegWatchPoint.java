/*
 * Defines a register watchpoint breakpoint backed by a marker of its own type. The names of the
 * processor and register it watches are stored as marker attributes and read back on request.
 */
package com.calvitro.egui.mpd.core.breakpoints;

import java.text.MessageFormat;
import java.util.HashMap;

import org.eclipse.cdt.debug.core.CDebugUtils;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;

public class CRegWatchPoint extends MpdCBreakpoint implements ICRegWatchpoint {
	public CRegWatchPoint() {
		super();
	}

	public CRegWatchPoint(IResource resource, HashMap<String, Object> attributes, boolean add) throws CoreException {
		super(resource, attributes, add);
	}

	@Override
	public String getMarkerType() {
		return C_REGWATCHPOINT_MARKER;
	}

	@Override
	public String getRegWatchPointProcessor() throws DebugException {
		// A missing attribute gives an empty string, not null, for the processor here and for the
		// register below.
		return ensureMarker().getAttribute(REGWATCHPOINT_PROCESSOR, "");
	}

	@Override
	public String getRegWatchPointRegister() throws DebugException {
		return ensureMarker().getAttribute(REGWATCHPOINT_REGISTER, "");
	}

	@Override
	protected String getMarkerMessage() throws CoreException {
		// The label is built from the CDT breakpoint text for this breakpoint, not from the
		// processor or register attributes.
		return MessageFormat.format("Reg Watch Point: {0}", new String[] {CDebugUtils.getBreakpointText(this, false)});
	}
}
