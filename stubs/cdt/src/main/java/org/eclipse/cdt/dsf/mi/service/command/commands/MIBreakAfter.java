/*
 * Stand-in for CDT's MIBreakAfter: "-break-after <number> <count>", the breakpoint's ignore
 * count.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIBreakAfter extends MICommand<MIInfo> {

	public MIBreakAfter(IBreakpointsTargetDMContext ctx, String breakpoint, int ignoreCount) {
		super(ctx, "-break-after", new String[] { breakpoint, Integer.toString(ignoreCount) });
	}
}
