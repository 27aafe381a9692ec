/*
 * Stand-in for CDT's CLICatch: "catch <event> <args>" (CLI), which sets a catchpoint; the reply is a CLICatchInfo.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.CLICatchInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class CLICatch extends MIInterpreterExecConsole<CLICatchInfo> {

	public CLICatch(IBreakpointsTargetDMContext ctx, String event, String[] args) {
		super(ctx, "catch " + event + (args != null && args.length > 0 ? " " + String.join(" ", args) : ""));
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new CLICatchInfo(output);
	}
}
