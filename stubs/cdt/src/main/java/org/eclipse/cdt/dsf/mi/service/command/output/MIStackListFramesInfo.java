/*
 * Stand-in for CDT's MIStackListFramesInfo: the reply to -stack-list-frames,
 * stack=[frame={...},...], innermost frame first.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

public class MIStackListFramesInfo extends MIInfo {

	private final MIFrame[] fFrames;

	public MIStackListFramesInfo(MIOutput record) {
		super(record);
		List<MIFrame> frames = new ArrayList<MIFrame>();
		MIResultRecord rr = record.getMIResultRecord();
		if (rr != null) {
			for (MIResult result : rr.getMIResults()) {
				if (result.getVariable().equals("stack") && result.getMIValue() instanceof MIList) {
					for (MIResult frame : ((MIList) result.getMIValue()).getMIResults()) {
						if (frame.getMIValue() instanceof MITuple) {
							frames.add(new MIFrame((MITuple) frame.getMIValue()));
						}
					}
				}
			}
		}
		fFrames = frames.toArray(new MIFrame[frames.size()]);
	}

	public MIFrame[] getMIFrames() {
		return fFrames;
	}
}
