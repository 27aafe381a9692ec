/*
 * Stand-in for CDT's MIBreakEnable: "-break-enable <number>...", which enables breakpoints.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIBreakEnable extends MICommand<MIInfo> {

	public MIBreakEnable(IBreakpointsTargetDMContext ctx, String[] numbers) {
		super(ctx, "-break-enable", numbers);
	}
}
