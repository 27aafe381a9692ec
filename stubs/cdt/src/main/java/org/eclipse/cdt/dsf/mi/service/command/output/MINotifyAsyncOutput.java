/*
 * Stand-in for CDT's GDB/MI output model: an async notify record (=thread-selected, =mpd-refresh-all, ...).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MINotifyAsyncOutput extends MIAsyncRecord {

	public MINotifyAsyncOutput(int token, String asyncClass, MIResult[] results) {
		super(token, asyncClass, results);
	}

	@Override
	protected char getPrefix() {
		return '=';
	}
}
