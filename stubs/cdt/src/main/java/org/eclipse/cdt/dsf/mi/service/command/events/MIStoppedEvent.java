/*
 * Stand-in for CDT's MIStoppedEvent: the target stopped ("*stopped"); carries the frame it
 * stopped in when the record has one. Subclasses give the reason where it matters.
 */
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIConst;
import org.eclipse.cdt.dsf.mi.service.command.output.MIFrame;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;
import org.eclipse.cdt.dsf.mi.service.command.output.MITuple;

@Immutable
public class MIStoppedEvent extends MIEvent<IExecutionDMContext> {

	private final MIFrame fFrame;

	protected MIStoppedEvent(IExecutionDMContext ctx, int token, MIResult[] results, MIFrame frame) {
		super(ctx, token, results);
		fFrame = frame;
	}

	/** The frame the target stopped in, or null. */
	public MIFrame getFrame() {
		return fFrame;
	}

	public static MIStoppedEvent parse(IExecutionDMContext dmc, int token, MIResult[] results) {
		return new MIStoppedEvent(dmc, token, results, frameOf(results));
	}

	/** The "frame" tuple of the results, or null. */
	protected static MIFrame frameOf(MIResult[] results) {
		if (results != null) {
			for (MIResult result : results) {
				if (result.getVariable().equals("frame") && result.getMIValue() instanceof MITuple) {
					return new MIFrame((MITuple) result.getMIValue());
				}
			}
		}
		return null;
	}

	/** The string value of the first result with the variable, or "". */
	protected static String valueOf(MIResult[] results, String variable) {
		if (results != null) {
			for (MIResult result : results) {
				if (result.getVariable().equals(variable) && result.getMIValue() instanceof MIConst) {
					return ((MIConst) result.getMIValue()).getString();
				}
			}
		}
		return "";
	}
}
