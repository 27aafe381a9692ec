/*
 * Stand-in for CDT's DSF IBreakpointsExtension: breakpoints service additions, among them the
 * suspension caused by breakpoints.
 */
package org.eclipse.cdt.dsf.debug.service;

public interface IBreakpointsExtension extends IBreakpoints {

	/** A suspension caused by hitting breakpoints. */
	interface IBreakpointHitDMEvent extends IRunControl.ISuspendedDMEvent {
		IBreakpointDMContext[] getBreakpoints();
	}
}
