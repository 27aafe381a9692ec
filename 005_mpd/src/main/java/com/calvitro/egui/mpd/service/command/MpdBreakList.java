/*
 * Lists breakpoints with the standard MI break-list command and parses the reply into
 * MpdBreakListInfo.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdBreakListInfo;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIBreakList;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakListInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Break list command that returns MPD break list information.
 *
 */
public class MpdBreakList extends MIBreakList implements ICommand<MIBreakListInfo>{
	
    /**
     * Parameterized Constructor
     */
    public MpdBreakList(IBreakpoints.IBreakpointsTargetDMContext ctx) {
		super(ctx);
    }

    /**
     * The narrowed return type gives callers the MPD form without a cast.
     */
    @Override
    public MpdBreakListInfo getResult(MIOutput output) {
        return new MpdBreakListInfo(output);
    }
}
