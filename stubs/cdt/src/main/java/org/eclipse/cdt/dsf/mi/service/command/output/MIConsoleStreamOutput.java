/*
 * Stand-in for CDT's GDB/MI output model: a console stream record.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIConsoleStreamOutput extends MIStreamRecord {

	public MIConsoleStreamOutput(String cstring) {
		super(cstring);
	}

	@Override
	protected char getPrefix() {
		return '~';
	}
}
