/*
 * Sends the parameterless MI command -mpd-list-register-groups for the given context; getResult
 * wraps the reply in MpdListRegisterGroupsInfo, which parses the group names while it is
 * constructed.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

//Lists the defined register groups of multicore architectures.
public class MpdListRegisterGroups extends MICommand<MpdListRegisterGroupsInfo> {

    public MpdListRegisterGroups(IDMContext ctx) {
		super(ctx, "-mpd-list-register-groups");
	}

	@Override
	public MpdListRegisterGroupsInfo getResult(MIOutput out) {
		return new MpdListRegisterGroupsInfo(out);
	}

}
