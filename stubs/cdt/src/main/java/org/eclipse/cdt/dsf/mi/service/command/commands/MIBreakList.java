/*
 * Stand-in for CDT's MIBreakList: "-break-list"; the reply is an MIBreakListInfo.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakListInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIBreakList extends MICommand<MIBreakListInfo> {

	public MIBreakList(IBreakpointsTargetDMContext ctx) {
		super(ctx, "-break-list");
	}

	@Override
	public MIBreakListInfo getResult(MIOutput output) {
		return new MIBreakListInfo(output);
	}
}
