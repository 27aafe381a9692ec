/*
 * Stand-in for CDT's MIBreakListInfo: the reply to -break-list,
 * BreakpointTable={...,body=[bkpt={...},...]}, each entry built by createMIBreakpoint(MITuple).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

public class MIBreakListInfo extends MIInfo {

	private final MIBreakpoint[] fBreakpoints;

	public MIBreakListInfo(MIOutput record) {
		super(record);
		List<MIBreakpoint> list = new ArrayList<MIBreakpoint>();
		MIResultRecord rr = record.getMIResultRecord();
		if (rr != null) {
			for (MIResult result : rr.getMIResults()) {
				if (result.getVariable().equals("BreakpointTable") && result.getMIValue() instanceof MITuple) {
					MIValue body = ((MITuple) result.getMIValue()).getField("body");
					if (body instanceof MIList) {
						for (MIResult entry : ((MIList) body).getMIResults()) {
							if (entry.getMIValue() instanceof MITuple) {
								list.add(createMIBreakpoint((MITuple) entry.getMIValue()));
							}
						}
						for (MIValue entry : ((MIList) body).getMIValues()) {
							if (entry instanceof MITuple) {
								list.add(createMIBreakpoint((MITuple) entry));
							}
						}
					}
				}
			}
		}
		fBreakpoints = list.toArray(new MIBreakpoint[list.size()]);
	}

	protected MIBreakpoint createMIBreakpoint(MITuple tuple) {
		return new MIBreakpoint(tuple);
	}

	public MIBreakpoint[] getMIBreakpoints() {
		return fBreakpoints;
	}
}
