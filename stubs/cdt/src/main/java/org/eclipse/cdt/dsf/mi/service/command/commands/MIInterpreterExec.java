/*
 * Stand-in for CDT's MIInterpreterExec: "-interpreter-exec <interpreter> <command>", which runs
 * a command of another interpreter (the CLI "console") through MI.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIInterpreterExec<V extends MIInfo> extends MICommand<V> {

	public MIInterpreterExec(IDMContext ctx, String interpreter, String cmd) {
		super(ctx, "-interpreter-exec", new String[] { interpreter, cmd });
	}
}
