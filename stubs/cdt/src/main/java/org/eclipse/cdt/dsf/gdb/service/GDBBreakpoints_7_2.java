/*
 * Stand-in for CDT's GDB 7.2 breakpoints service, a class name the project registers under:
 * behaves as its parent.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBBreakpoints_7_2 extends GDBBreakpoints_7_0 {

	public GDBBreakpoints_7_2(DsfSession session) {
		super(session);
	}
}
