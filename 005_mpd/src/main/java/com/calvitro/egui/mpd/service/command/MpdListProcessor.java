/*
 * Sends "-mpd-list-processor-info" with no parameters and returns the parsed MpdListProcessorInfo.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MpdListProcessor extends MICommand<MpdListProcessorInfo> {

    public MpdListProcessor(IDMContext ctx) {
        super(ctx, "-mpd-list-processor-info");
    }

    @Override
    public MpdListProcessorInfo getResult(MIOutput out) {
        return new MpdListProcessorInfo(out);
    }

}
