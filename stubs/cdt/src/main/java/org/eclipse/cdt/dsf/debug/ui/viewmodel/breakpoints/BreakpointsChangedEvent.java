/*
 * Stand-in for CDT's DSF BreakpointsChangedEvent: a view-model event telling that breakpoints of
 * the breakpoint manager were added, removed or changed.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.breakpoints;

import org.eclipse.debug.core.model.IBreakpoint;

public class BreakpointsChangedEvent {

	public enum Type {
		ADDED, REMOVED, CHANGED
	}

	private final Type fType;
	private final IBreakpoint[] fBreakpoints;

	public BreakpointsChangedEvent(Type type, IBreakpoint[] breakpoints) {
		fType = type;
		fBreakpoints = breakpoints;
	}

	public Type getType() {
		return fType;
	}

	public IBreakpoint[] getBreakpoints() {
		return fBreakpoints;
	}

	@Override
	public String toString() {
		return "BreakpointsChangedEvent " + fType + " (" + fBreakpoints.length + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
