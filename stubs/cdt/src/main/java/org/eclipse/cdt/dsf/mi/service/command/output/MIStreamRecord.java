/*
 * Stand-in for CDT's GDB/MI output model: a stream record (~ console, @ target, & log) with its text.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.MIParser;

public abstract class MIStreamRecord extends MIOOBRecord {

	private final String fCString;

	protected MIStreamRecord(String cstring) {
		fCString = cstring;
	}

	/** The text, escapes translated. */
	public String getString() {
		return MIParser.unescape(fCString);
	}

	protected abstract char getPrefix();

	@Override
	public String toString() {
		return getPrefix() + "\"" + fCString + '"';
	}
}
