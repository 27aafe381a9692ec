/*
 * Stand-in for CDT's GDB/MI output model: a tuple {a=..,b=..}; getField() finds a result by its variable.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.MIParser;

public class MITuple extends MIValue {

	private final MIResult[] fResults;
	private final MIValue[] fValues;

	public MITuple(MIResult[] results, MIValue[] values) {
		fResults = results;
		fValues = values;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}

	/** Bare values of the tuple (GDB writes a few tuples without variable names). */
	public MIValue[] getMIValues() {
		return fValues;
	}

	/** The value of the first result with the variable, or null. */
	public MIValue getField(String variable) {
		for (MIResult result : fResults) {
			if (result.getVariable().equals(variable)) {
				return result.getMIValue();
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return '{' + MIParser.join(fResults.length > 0 ? fResults : fValues) + '}';
	}
}
