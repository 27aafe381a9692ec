/*
 * Sets a watchpoint with the standard MI break-watch command and parses the reply as MPD
 * break-insert info.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdBreakInsertInfo;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.commands.MIBreakWatch;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Watchpoint command that returns MPD break insert information.
 *
 */
public class MpdBreakWatch extends MIBreakWatch {

	/**
	 * Parameterized Constructor
	 */
    public MpdBreakWatch(IBreakpoints.IBreakpointsTargetDMContext ctx, boolean isRead, boolean isWrite, String expression) {
        super(ctx, isRead, isWrite, expression);
    }

    /**
     * The constructor passes its arguments on unchanged; only reply parsing differs from the base
     * command.
     */
    @Override
    public MIBreakInsertInfo getResult(MIOutput output) {
        return new MpdBreakInsertInfo(output);
    }

}
