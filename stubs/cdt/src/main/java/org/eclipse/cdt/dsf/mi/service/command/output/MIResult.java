/*
 * Stand-in for CDT's GDB/MI output model: one "variable=value" of a record, tuple or list.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIResult {

	private final String fVariable;
	private final MIValue fValue;

	public MIResult(String variable, MIValue value) {
		fVariable = variable;
		fValue = value;
	}

	public String getVariable() {
		return fVariable;
	}

	public MIValue getMIValue() {
		return fValue;
	}

	@Override
	public String toString() {
		return fVariable + '=' + fValue;
	}
}
