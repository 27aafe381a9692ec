/*
 * Stand-in for CDT's CLISource: "source <file>" (CLI), which runs the commands of a file.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class CLISource extends MIInterpreterExecConsole<MIInfo> {

	public CLISource(ICommandControlDMContext ctx, String file) {
		super(ctx, "source " + file);
	}
}
