/*
 * Base for console commands: subclasses pass the command text, which runs via interpreter-exec in
 * the "console" interpreter, and bind V to their reply type.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIInterpreterExec;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

/**
 * Executes a command in the "console" interpreter.
 */
public class MpdTclInterpreterExec<V extends MIInfo> extends MIInterpreterExec<V> 
{
	public MpdTclInterpreterExec(IDMContext ctx, String cmd) 
	{	
		super(ctx, "console", cmd);
	}
}
