package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdToolsListCommandsInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * 
 * Return the list of commands that the MpdTools service layer supports at this time
 * 
 *  Note layers can be added so this may return a different list depending on the current service configuration
 * 
 */
public class MpdToolsListCommands extends MICommand<MpdToolsListCommandsInfo> {

	public MpdToolsListCommands(IDMContext ctx) {
		// The string is sent as the MI command verbatim, so it must match the name the MpdTools
		// layer registers.
		super(ctx, "-mpd-list-commands");
	}
	
	@Override
	public MpdToolsListCommandsInfo getResult(MIOutput out) {
		// Parsing of the reply is left entirely to MpdToolsListCommandsInfo.
		return new MpdToolsListCommandsInfo(out);
	}	

}
