/*
 * Stand-in for CDT's GDB/MI output model: a C-string constant. getCString() is the text as the backend wrote it between the quotes (C escapes kept); getString() is its value, with the escapes translated.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import org.eclipse.cdt.dsf.mi.service.command.MIParser;

public class MIConst extends MIValue {

	private final String fCString;

	public MIConst(String cstring) {
		fCString = cstring;
	}

	public String getCString() {
		return fCString;
	}

	public String getString() {
		return MIParser.unescape(fCString);
	}

	@Override
	public String toString() {
		return '"' + fCString + '"';
	}
}
