/*
 * Stand-in for CDT's MIBreakCondition: "-break-condition <number> [expression]"; an empty
 * condition removes it.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIBreakCondition extends MICommand<MIInfo> {

	public MIBreakCondition(IBreakpointsTargetDMContext ctx, String breakpoint, String condition) {
		super(ctx, "-break-condition", condition == null || condition.isEmpty() ? new String[] { breakpoint }
				: new String[] { breakpoint, condition });
	}
}
