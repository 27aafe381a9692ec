/*
 * Stand-in for CDT's GDB/MI output model: a log stream record.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MILogStreamOutput extends MIStreamRecord {

	public MILogStreamOutput(String cstring) {
		super(cstring);
	}

	@Override
	protected char getPrefix() {
		return '&';
	}
}
