/*
 * Stand-in for CDT's GDB/MI output model: a list [..]: either of values or of results (as in body=[bkpt={..},..]).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.MIParser;

public class MIList extends MIValue {

	private final MIResult[] fResults;
	private final MIValue[] fValues;

	public MIList(MIResult[] results, MIValue[] values) {
		fResults = results;
		fValues = values;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}

	public MIValue[] getMIValues() {
		return fValues;
	}

	@Override
	public String toString() {
		return '[' + MIParser.join(fResults.length > 0 ? fResults : fValues) + ']';
	}
}
