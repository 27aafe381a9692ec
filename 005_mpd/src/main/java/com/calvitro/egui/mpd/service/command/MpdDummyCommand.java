/*
 * An MI command whose text is the literal "dummy". Its result is a plain MIInfo.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MpdDummyCommand extends MICommand<MIInfo> {
    public MpdDummyCommand(IDMContext ctx) {
        super(ctx, "dummy");
    }

    /**
     * Returning false tells MICommand not to add thread or frame options, so the command text
     * stays bare.
     */
    @Override
    public boolean supportsThreadAndFrameOptions() {
        return false;
    }
}
