/*
 * Stand-in for CDT's GDB/MI output model: a target program stream record.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MITargetStreamOutput extends MIStreamRecord {

	public MITargetStreamOutput(String cstring) {
		super(cstring);
	}

	@Override
	protected char getPrefix() {
		return '@';
	}
}
