/*
 * Stand-in for CDT's MIBreakInsertInfo: the reply to -break-insert / -break-watch /
 * -dprintf-insert, one breakpoint per "bkpt" (or watchpoint "wpt", "hw-rwpt", "hw-awpt")
 * tuple, each built by createMIBreakpoint(MITuple).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

public class MIBreakInsertInfo extends MIInfo {

	private final MIBreakpoint[] fBreakpoints;

	public MIBreakInsertInfo(MIOutput record) {
		super(record);
		List<MIBreakpoint> list = new ArrayList<MIBreakpoint>();
		MIResultRecord rr = record.getMIResultRecord();
		if (rr != null) {
			for (MIResult result : rr.getMIResults()) {
				String var = result.getVariable();
				String type = var.equals("wpt") ? "hw watchpoint" : var.equals("hw-rwpt") ? "read watchpoint"
						: var.equals("hw-awpt") ? "acc watchpoint" : null;
				if ((var.equals("bkpt") || type != null) && result.getMIValue() instanceof MITuple) {
					MIBreakpoint bp = createMIBreakpoint((MITuple) result.getMIValue());
					if (type != null) {
						bp.setTypeIfUnknown(type);
					}
					list.add(bp);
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
