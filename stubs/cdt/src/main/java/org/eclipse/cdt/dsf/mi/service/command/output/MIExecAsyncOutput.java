/*
 * Stand-in for CDT's GDB/MI output model: an async exec state record (*running, *stopped).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIExecAsyncOutput extends MIAsyncRecord {

	public MIExecAsyncOutput(int token, String asyncClass, MIResult[] results) {
		super(token, asyncClass, results);
	}

	@Override
	protected char getPrefix() {
		return '*';
	}
}
