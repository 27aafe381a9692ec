/*
 * Sends "-mpd-list-register-group-names" for a processor and a register group, then parses the
 * reply into MpdListRegisterGroupNamesInfo.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MpdListRegisterGroupNames extends MICommand<MpdListRegisterGroupNamesInfo> {

    public MpdListRegisterGroupNames(IDMContext ctx, String proc, String group) {
        super(ctx, "-mpd-list-register-group-names");
        // Only proc is asserted, and only when assertions are enabled; group is passed through
        // without any check.
        assert proc != null : "A proc needs to be provided, use IMpdProcesses.getExecutionData(ctx).getName() to get the right value";
        // The parameters are positional, with the processor first: proc "cpu0" and group "core"
        // give the parameters "cpu0" then "core".
        setParameters(new String[]{proc,group});
    }
    
    @Override
    public MpdListRegisterGroupNamesInfo getResult(MIOutput record) {
        return new MpdListRegisterGroupNamesInfo(record);
    }
}
