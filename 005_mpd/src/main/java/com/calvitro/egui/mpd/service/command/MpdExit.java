/*
 * Sends the literal "quit" and expects only a plain MIInfo in reply.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MpdExit extends MICommand<MIInfo> {
    public MpdExit(IDMContext ctx) {
        super(ctx, "quit");
    }
}
