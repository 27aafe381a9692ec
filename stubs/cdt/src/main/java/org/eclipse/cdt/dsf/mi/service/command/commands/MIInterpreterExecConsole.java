/*
 * Stand-in for CDT's MIInterpreterExecConsole: a CLI command run through
 * "-interpreter-exec console".
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIInterpreterExecConsole<V extends MIInfo> extends MIInterpreterExec<V> {

	public MIInterpreterExecConsole(IDMContext ctx, String cmd) {
		super(ctx, "console", cmd);
	}
}
