/*
 * Stand-in for CDT's GDB/MI output model: an async record "token<prefix>class,results".
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.MIParser;

public abstract class MIAsyncRecord extends MIOOBRecord {

	private final int fToken;
	private final String fAsyncClass;
	private final MIResult[] fResults;

	protected MIAsyncRecord(int token, String asyncClass, MIResult[] results) {
		fToken = token;
		fAsyncClass = asyncClass;
		fResults = results;
	}

	/** The token of the command that caused the record, or -1. */
	public int getToken() {
		return fToken;
	}

	public String getAsyncClass() {
		return fAsyncClass;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}

	/** The character that starts the record: '*', '+' or '='. */
	protected abstract char getPrefix();

	@Override
	public String toString() {
		return (fToken >= 0 ? Integer.toString(fToken) : "") + getPrefix() + fAsyncClass
				+ (fResults.length > 0 ? ',' + MIParser.join(fResults) : "");
	}
}
