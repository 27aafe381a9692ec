/*
 * Stand-in for CDT's C/C++ function breakpoint: a C breakpoint on the entry of a function. Its
 * marker holds the function's name (org.eclipse.cdt.debug.core.function) and the path of the file
 * it was set in (org.eclipse.cdt.debug.core.sourceHandle).
 */
package org.eclipse.cdt.debug.internal.core.breakpoints;

import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class CFunctionBreakpoint extends CBreakpoint {

	public CFunctionBreakpoint() {
	}

	public CFunctionBreakpoint(IResource resource, Map<String, Object> attributes, boolean add) throws CoreException {
		super(resource, attributes, add);
	}

	@Override
	public String getMarkerType() {
		return "org.eclipse.cdt.debug.core.cFunctionBreakpointMarker"; //$NON-NLS-1$
	}

	/** "Function: drain", then the type, ignore count and condition. */
	@Override
	protected String getMarkerMessage() throws CoreException {
		return ("Function: " + ensureMarker().getAttribute("org.eclipse.cdt.debug.core.function", "") + " " + super.getMarkerMessage()).trim(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
