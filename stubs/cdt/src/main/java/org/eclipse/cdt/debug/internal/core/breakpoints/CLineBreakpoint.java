/*
 * Stand-in for CDT's C/C++ line breakpoint: a C breakpoint on a line of a source file. Its marker
 * holds the file's path (org.eclipse.cdt.debug.core.sourceHandle) and the line (IMarker.LINE_NUMBER).
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class CLineBreakpoint extends CBreakpoint {

	public CLineBreakpoint() {
	}

	public CLineBreakpoint(IResource resource, Map<String, Object> attributes, boolean add) throws CoreException {
		super(resource, attributes, add);
	}

	@Override
	public String getMarkerType() {
		return "org.eclipse.cdt.debug.core.cLineBreakpointMarker"; //$NON-NLS-1$
	}

	/** "app.c [line: 21]", then the type, ignore count and condition. */
	@Override
	protected String getMarkerMessage() throws CoreException {
		IMarker marker = ensureMarker();
		return (new Path(marker.getAttribute("org.eclipse.cdt.debug.core.sourceHandle", "")).lastSegment() //$NON-NLS-1$ //$NON-NLS-2$
				+ " [line: " + marker.getAttribute(IMarker.LINE_NUMBER, -1) + "] " + super.getMarkerMessage()).trim(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
