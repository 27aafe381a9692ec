/*
 * Sends "-mpd-context-info" with no parameters and converts the reply into MpdContextInfo.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MpdContext extends MICommand<MpdContextInfo> {

    public MpdContext(IDMContext ctx) {
        super(ctx, "-mpd-context-info");    
    }
    
    @Override
    public MpdContextInfo getResult(MIOutput output) {
        return new MpdContextInfo(output);
    }
}
