/*
 * Stand-in for CDT's second C/C++ breakpoint interface.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;

public interface ICBreakpoint2 extends ICBreakpoint {

	/** Sets the marker's message again from the breakpoint's current attributes. */
	void refreshMessage() throws CoreException;
}
