/*
 * Stand-in for CDT's MIBreakDelete: "-break-delete <number>...", which deletes breakpoints.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIBreakDelete extends MICommand<MIInfo> {

	public MIBreakDelete(IBreakpointsTargetDMContext ctx, String[] numbers) {
		super(ctx, "-break-delete", numbers);
	}
}
