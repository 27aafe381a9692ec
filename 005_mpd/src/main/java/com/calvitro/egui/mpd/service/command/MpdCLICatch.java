/*
 * Issues the standard CLI catch command for an event and its arguments, and parses the reply into
 * MpdCLICatchInfo.
 */
package com.calvitro.egui.mpd.service.command;

import com.calvitro.egui.mpd.service.command.output.MpdCLICatchInfo;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICatch;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Catch command that returns MPD catch information.
 *
 */
public class MpdCLICatch extends CLICatch {

	/**
	 * Parameterized Constructor
	 */
	public MpdCLICatch(IBreakpoints.IBreakpointsTargetDMContext ctx, String event, String[] args) {
		super(ctx, event, args);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.cdt.dsf.mi.service.command.commands.CLICatch#getResult(org.eclipse.cdt.dsf.mi.service.command.output.MIOutput)
	 */
	@Override
	public MIInfo getResult(MIOutput MIresult) {
		// The declared type stays MIInfo, so callers that need the MPD catch data cast the result
		// to MpdCLICatchInfo.
		return new MpdCLICatchInfo(MIresult);
	}

}
