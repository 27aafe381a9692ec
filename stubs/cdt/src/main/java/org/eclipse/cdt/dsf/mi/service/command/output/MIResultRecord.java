/*
 * Stand-in for CDT's GDB/MI output model: the result record "token^class,results" that answers a command.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.MIParser;

public class MIResultRecord {

	public static final String DONE = "done";
	public static final String RUNNING = "running";
	public static final String ERROR = "error";

	private final int fToken;
	private final String fResultClass;
	private final MIResult[] fResults;

	public MIResultRecord(int token, String resultClass, MIResult[] results) {
		fToken = token;
		fResultClass = resultClass;
		fResults = results;
	}

	/** The command's token, or -1 when the record carried none. */
	public int getToken() {
		return fToken;
	}

	public String getResultClass() {
		return fResultClass;
	}

	public MIResult[] getMIResults() {
		return fResults;
	}

	@Override
	public String toString() {
		return (fToken >= 0 ? Integer.toString(fToken) : "") + '^' + fResultClass
				+ (fResults.length > 0 ? ',' + MIParser.join(fResults) : "");
	}
}
