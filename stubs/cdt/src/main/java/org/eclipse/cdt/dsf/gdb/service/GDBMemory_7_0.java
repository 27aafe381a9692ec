/*
 * Stand-in for CDT's GDB 7.0 memory service, a class name the project registers under: behaves as
 * its parent.
 */
package org.eclipse.cdt.dsf.gdb.service;

import org.eclipse.cdt.dsf.service.DsfSession;

public class GDBMemory_7_0 extends GDBMemory {

	public GDBMemory_7_0(DsfSession session) {
		super(session);
	}
}
