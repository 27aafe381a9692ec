/*
 * Builds a dynamic printf insert command that hands every argument unchanged to the CDT MI command
 * and changes only how the reply is parsed, so the result comes back as an MpdBreakInsertInfo.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdBreakInsertInfo;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIDPrintfInsert;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Dynamic printf command that returns MPD break insert information.
 */
public class MpdDPrintfInsert extends MIDPrintfInsert {

    public MpdDPrintfInsert(IBreakpoints.IBreakpointsTargetDMContext ctx, boolean isTemporary, String condition,
            int ignoreCount, int tid, boolean disabled, boolean allowPending, String location, String printfStr) {
        super(ctx, isTemporary, condition, ignoreCount, tid, disabled, allowPending, location, printfStr);
    }

    /**
     * The declared return type stays MIBreakInsertInfo, so callers that need MPD breakpoint fields
     * cast the breakpoints they get, as the reply tests do.
     */
    @Override
    public MIBreakInsertInfo getResult(MIOutput output) {
        // Dynamic printfs share the MPD break insert result parser.
        return new MpdBreakInsertInfo(output);
    }
}
