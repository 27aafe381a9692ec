/*
 * Stand-in for CDT's debug utilities: reading launch attributes with a default, and the text that
 * labels a C/C++ breakpoint (its type bits, ignore count and condition).
 */
package org.eclipse.cdt.debug.core;

import java.util.Map;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.debug.core.model.ICBreakpointType;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

public class CDebugUtils {

	/** The value of the attribute, or the default when the map has no value for it. */
	public static Object getAttribute(Map<String, Object> attributes, String attribute, Object defaultValue) {
		Object value = attributes.get(attribute);
		return value != null ? value : defaultValue;
	}

	/**
	 * The label of a breakpoint: for a C/C++ breakpoint its type, ignore count and condition, for
	 * another breakpoint its marker's message. The qualified flag asks for full names where the
	 * label has any; these labels have none.
	 */
	public static String getBreakpointText(IBreakpoint breakpoint, boolean qualified) throws CoreException {
		if (breakpoint instanceof ICBreakpoint) {
			ICBreakpoint cbp = (ICBreakpoint) breakpoint;
			StringBuffer label = new StringBuffer();
			appendBreakpointType(cbp, label);
			appendIgnoreCount(cbp, label);
			appendCondition(cbp, label);
			return label.toString().trim();
		}
		IMarker marker = breakpoint.getMarker();
		return marker != null ? marker.getAttribute(IMarker.MESSAGE, "") : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Appends " [temporary]", " [hardware]" or " [temporary hardware]" as the type bits say. */
	protected static StringBuffer appendBreakpointType(ICBreakpoint breakpoint, StringBuffer label) throws CoreException {
		int type = breakpoint.getType();
		String words = ((type & ICBreakpointType.TEMPORARY) != 0 ? " temporary" : "") //$NON-NLS-1$ //$NON-NLS-2$
				+ ((type & ICBreakpointType.HARDWARE) != 0 ? " hardware" : ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (!words.isEmpty()) {
			label.append(" [").append(words.trim()).append(']'); //$NON-NLS-1$
		}
		return label;
	}

	/** Appends " [ignore count: N]" when N is positive. */
	protected static StringBuffer appendIgnoreCount(ICBreakpoint breakpoint, StringBuffer label) throws CoreException {
		int ignoreCount = breakpoint.getIgnoreCount();
		if (ignoreCount > 0) {
			label.append(" [ignore count: ").append(ignoreCount).append(']'); //$NON-NLS-1$
		}
		return label;
	}

	/** Appends " if CONDITION" when the breakpoint has a condition. */
	protected static StringBuffer appendCondition(ICBreakpoint breakpoint, StringBuffer label) throws CoreException {
		String condition = breakpoint.getCondition();
		if (condition != null && !condition.trim().isEmpty()) {
			label.append(" if ").append(condition.trim()); //$NON-NLS-1$
		}
		return label;
	}
}
