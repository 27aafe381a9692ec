/*
 * Stand-in for CDT's MIBreakWatch: "-break-watch [-r | -a] expression" (write, read or access
 * watchpoint); the reply is an MIBreakInsertInfo.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIBreakWatch extends MICommand<MIBreakInsertInfo> {

	public MIBreakWatch(IBreakpointsTargetDMContext ctx, boolean isRead, boolean isWrite, String expression) {
		super(ctx, "-break-watch", isRead && isWrite ? new String[] { "-a" } : isRead ? new String[] { "-r" } : new String[0],
				new String[] { expression });
	}

	@Override
	public MIBreakInsertInfo getResult(MIOutput output) {
		return new MIBreakInsertInfo(output);
	}
}
