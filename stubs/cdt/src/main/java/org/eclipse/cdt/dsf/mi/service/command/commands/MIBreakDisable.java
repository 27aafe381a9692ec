/*
 * Stand-in for CDT's MIBreakDisable: "-break-disable <number>...", which disables breakpoints.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIBreakDisable extends MICommand<MIInfo> {

	public MIBreakDisable(IBreakpointsTargetDMContext ctx, String[] numbers) {
		super(ctx, "-break-disable", numbers);
	}
}
