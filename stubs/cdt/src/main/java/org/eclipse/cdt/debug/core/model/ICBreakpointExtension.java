/*
 * Stand-in for CDT's breakpoint extension: debugger-specific data attached to a C/C++ breakpoint.
 * Extensions are contributed to the extension point org.eclipse.cdt.debug.core.BreakpointExtension
 * and created by ICBreakpoint.getExtension.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;

public interface ICBreakpointExtension {

	/** Called once, with the breakpoint the extension was created for. */
	void initialize(ICBreakpoint breakpoint) throws CoreException;
}
