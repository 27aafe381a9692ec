/*
 * Stand-in for CDT's MIBreakpointHitEvent: the target stopped at a breakpoint
 * (reason "breakpoint-hit", "bkptno").
 */
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIFrame;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

@Immutable
public class MIBreakpointHitEvent extends MIStoppedEvent {

	private final String fNumber;

	protected MIBreakpointHitEvent(IExecutionDMContext ctx, int token, MIResult[] results, MIFrame frame, String number) {
		super(ctx, token, results, frame);
		fNumber = number;
	}

	/** The number of the breakpoint hit. */
	public String getNumber() {
		return fNumber;
	}

	public static MIBreakpointHitEvent parse(IExecutionDMContext dmc, int token, MIResult[] results) {
		return new MIBreakpointHitEvent(dmc, token, results, frameOf(results), valueOf(results, "bkptno"));
	}
}
