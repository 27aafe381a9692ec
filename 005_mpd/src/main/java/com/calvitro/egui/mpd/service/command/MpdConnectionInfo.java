/*
 * Sends "-mpd-connection-info" with no parameters and wraps the reply in MpdConnectionInfoInfo,
 * which does the parsing.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MpdConnectionInfo extends MICommand<MpdConnectionInfoInfo> {

    public MpdConnectionInfo(IDMContext ctx) {
        super(ctx, "-mpd-connection-info");
    }

    /**
     * Command-specific implementation of the conversion to the appropriate
     * MIInfo subclass.
     */
    @Override
    public MpdConnectionInfoInfo getResult(MIOutput record) {
        // Parsing happens inside the result's constructor, so the returned object is fully
        // populated.
        return new MpdConnectionInfoInfo(record);
    }

}
