/*
 * Stand-in for CDT's GDB/MI output model: an async status record (+download).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIStatusAsyncOutput extends MIAsyncRecord {

	public MIStatusAsyncOutput(int token, String asyncClass, MIResult[] results) {
		super(token, asyncClass, results);
	}

	@Override
	protected char getPrefix() {
		return '+';
	}
}
