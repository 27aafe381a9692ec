/*
 * Wraps the standard MI break-insert command so that its reply is parsed into MpdBreakInsertInfo
 * instead of the plain break-insert info. The three constructors pass their arguments unchanged to
 * the matching superclass constructors. They cover a function location alone, a line with
 * condition, ignore count and thread, and a full form that also sets disabled and tracepoint.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdBreakInsertInfo;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIBreakInsert;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
* Break insert command that returns MPD break insert information.
*/
public class MpdBreakInsert extends MIBreakInsert {

        public MpdBreakInsert(IBreakpoints.IBreakpointsTargetDMContext ctx, String func, boolean allowPending) {
                super(ctx, func, allowPending);
        }

        public MpdBreakInsert(IBreakpoints.IBreakpointsTargetDMContext ctx, boolean isTemporary, boolean isHardware,
                        String condition, int ignoreCount, String line, String tid,
                        boolean allowPending) {
                super(ctx, isTemporary, isHardware, condition, ignoreCount, line, tid, allowPending);
        }

        public MpdBreakInsert(IBreakpoints.IBreakpointsTargetDMContext ctx, boolean isTemporary, boolean isHardware,
                        String condition, int ignoreCount, String location, String tid,
                        boolean disabled, boolean isTracepoint, boolean allowPending) {
                super(ctx, isTemporary, isHardware, condition, ignoreCount, location, tid, disabled,
                                isTracepoint, allowPending);
        }

        /* (non-Javadoc)
         * @see org.eclipse.cdt.dsf.mi.service.command.commands.MIBreakInsert#getResult(org.eclipse.cdt.dsf.mi.service.command.output.MIOutput)
         */
        @Override
        public MIBreakInsertInfo getResult(MIOutput output) {
                // Callers that need MPD-specific fields can cast the returned MIBreakInsertInfo to
                // MpdBreakInsertInfo.
                return new MpdBreakInsertInfo(output);
        }
}
