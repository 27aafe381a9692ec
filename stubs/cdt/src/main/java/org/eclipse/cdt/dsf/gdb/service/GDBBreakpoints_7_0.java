/*
 * Stand-in for CDT's GDB 7.0 breakpoints service, a class name the project registers under:
 * behaves as its parent.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.mi.service.MIBreakpoints;
import org.eclipse.cdt.dsf.service.DsfSession;

/**
 * This stub adds nothing to MIBreakpoints. CDT's class overrides parent methods.
 */
public class GDBBreakpoints_7_0 extends MIBreakpoints {

	public GDBBreakpoints_7_0(DsfSession session) {
		super(session);
	}
}
