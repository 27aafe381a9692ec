/*
 * Stand-in for CDT's MISignalEvent: the target stopped on a signal (reason "signal-received",
 * "signal-name", "signal-meaning"), e.g. an interrupt.
 */
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIFrame;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

@Immutable
public class MISignalEvent extends MIStoppedEvent {

	private final String fName;
	private final String fMeaning;

	protected MISignalEvent(IExecutionDMContext ctx, int token, MIResult[] results, MIFrame frame, String name, String meaning) {
		super(ctx, token, results, frame);
		fName = name;
		fMeaning = meaning;
	}

	public String getName() {
		return fName;
	}

	public String getMeaning() {
		return fMeaning;
	}

	public static MISignalEvent parse(IExecutionDMContext dmc, int token, MIResult[] results) {
		return new MISignalEvent(dmc, token, results, frameOf(results), valueOf(results, "signal-name"),
				valueOf(results, "signal-meaning"));
	}
}
