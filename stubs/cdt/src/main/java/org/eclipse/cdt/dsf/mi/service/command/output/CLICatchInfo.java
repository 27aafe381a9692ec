/*
 * Stand-in for CDT's CLICatchInfo: the reply to the CLI "catch" command, whose console output
 * "Catchpoint N (event)" gives the catchpoint, built by createMIBreakpoint(String).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

public class CLICatchInfo extends MIInfo {

	private final MIBreakpoint[] fBreakpoints;

	public CLICatchInfo(MIOutput record) {
		super(record);
		List<MIBreakpoint> list = new ArrayList<MIBreakpoint>();
		for (MIOOBRecord oob : record.getMIOOBRecords()) {
			if (oob instanceof MIConsoleStreamOutput) {
				String text = ((MIConsoleStreamOutput) oob).getString().trim();
				if (text.startsWith("Catchpoint ")) {
					list.add(createMIBreakpoint(text));
				}
			}
		}
		fBreakpoints = list.toArray(new MIBreakpoint[list.size()]);
	}

	protected MIBreakpoint createMIBreakpoint(String catchpoint) {
		return new MIBreakpoint(catchpoint);
	}

	public MIBreakpoint[] getMIBreakpoints() {
		return fBreakpoints;
	}
}
