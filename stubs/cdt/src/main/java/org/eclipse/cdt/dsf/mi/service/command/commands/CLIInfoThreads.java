/*
 * Stand-in for CDT's CLIInfoThreads: "info threads" (CLI) for a process.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.CLIInfoThreadsInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class CLIInfoThreads extends MIInterpreterExecConsole<CLIInfoThreadsInfo> {

	public CLIInfoThreads(IContainerDMContext ctx) {
		super(ctx, "info threads");
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new CLIInfoThreadsInfo(output);
	}
}
