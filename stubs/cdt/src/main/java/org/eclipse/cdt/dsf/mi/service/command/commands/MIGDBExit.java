/*
 * Stand-in for CDT's MIGDBExit: "-gdb-exit", which ends the debugger.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIGDBExit extends MICommand<MIInfo> {

	public MIGDBExit(IDMContext ctx) {
		super(ctx, "-gdb-exit");
	}
}
