/*
 * Stand-in for the project's glue over CDT's GDB 7.4 breakpoints service (the class the project's
 * MpdBreakpoints extends and registers under): behaves as its parent.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBBreakpointsGlue_7_4 extends GDBBreakpoints_7_2 {

	public GDBBreakpointsGlue_7_4(DsfSession session) {
		super(session);
	}
}
