package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdTclGetInstalledCommandsInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MpdTclGetInstalledCommands extends MpdTclInterpreterExec<MpdTclGetInstalledCommandsInfo> {

	/**
	 * Obtains the list of installed console commands with the pattern "::ihelp -all".
	 * 
	 * @param ctx
	 */
	public MpdTclGetInstalledCommands(IDMContext ctx) 
	{
		// The command runs as text in the console interpreter and its result is parsed by the
		// matching info class.
		super(ctx,"::ihelp -all");
	}

	@Override
	public MpdTclGetInstalledCommandsInfo getResult(MIOutput output) {
		return new MpdTclGetInstalledCommandsInfo(output);
	}

}
