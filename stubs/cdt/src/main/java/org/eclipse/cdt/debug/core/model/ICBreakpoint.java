/*
 * Stand-in for CDT's C/C++ breakpoint: a platform breakpoint with a condition, an ignore count,
 * type bits (ICBreakpointType), a count of the debug sessions it is installed in, and
 * debugger-specific extensions.
 */
package org.eclipse.cdt.debug.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

public interface ICBreakpoint extends IBreakpoint {

	/** The debug model of C/C++ breakpoints. */
	String C_BREAKPOINTS_DEBUG_MODEL_ID = "org.eclipse.cdt.debug.core"; //$NON-NLS-1$

	/** Marker attribute: the ignore count (int). */
	String IGNORE_COUNT = "org.eclipse.cdt.debug.core.ignoreCount"; //$NON-NLS-1$

	/** Marker attribute: the condition (String). */
	String CONDITION = "org.eclipse.cdt.debug.core.condition"; //$NON-NLS-1$

	/** Marker attribute: the type bits of ICBreakpointType (int). */
	String TYPE = "org.eclipse.cdt.debug.core.breakpointType"; //$NON-NLS-1$

	/** Whether a debug session has installed the breakpoint. */
	boolean isInstalled() throws CoreException;

	int incrementInstallCount() throws CoreException;

	int decrementInstallCount() throws CoreException;

	void resetInstallCount() throws CoreException;

	String getCondition() throws CoreException;

	void setCondition(String condition) throws CoreException;

	int getIgnoreCount() throws CoreException;

	void setIgnoreCount(int ignoreCount) throws CoreException;

	int getType() throws CoreException;

	/**
	 * The extension of the given debug model for this breakpoint, created on first use from the
	 * contributions to org.eclipse.cdt.debug.core.BreakpointExtension whose marker type this
	 * breakpoint's marker is; a CoreException if there is none.
	 */
	<V extends ICBreakpointExtension> V getExtension(String debugModelId, Class<V> extensionType) throws CoreException;
}
