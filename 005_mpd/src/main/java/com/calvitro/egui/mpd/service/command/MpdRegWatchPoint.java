/*
 * MI command typed so that its reply is parsed as MIBreakInsertInfo, the result type of a
 * breakpoint insertion; the constructor takes the breakpoint-target context together with
 * breakpoint options, a processor and a register name.
 */
package com.calvitro.egui.mpd.service.command;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.commands.MICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;

public class MpdRegWatchPoint extends MICommand<MIBreakInsertInfo> {

    public MpdRegWatchPoint(IBreakpoints.IBreakpointsTargetDMContext ctx, boolean isTemporary, String condition,
            int ignoreCount, int tid, boolean disabled, boolean allowPending, String processor, String register) 
    {
        // the command string format and its parameters are not defined yet
        super(ctx, "ERROR-waiting-for-spec");
    }

}
