/*
 * Stand-in for CDT's GDB 7.6 memory service (which the project's MpdMemory extends): behaves as
 * its parent.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBMemory_7_6 extends GDBMemory_7_0 {

	public GDBMemory_7_6(DsfSession session) {
		super(session);
	}
}
