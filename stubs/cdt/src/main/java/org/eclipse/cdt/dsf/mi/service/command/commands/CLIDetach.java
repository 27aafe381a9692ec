/*
 * Stand-in for CDT's CLIDetach: "detach" (CLI), which detaches the debugger from the target.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CLIDetach extends MIInterpreterExecConsole<MIInfo> {

	public CLIDetach(IDMContext ctx) {
		super(ctx, "detach");
	}
}
