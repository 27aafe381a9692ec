/*
 * Stand-in for CDT's MIFrame: a stack frame as GDB/MI describes it in a "frame" tuple
 * (level, addr, func, file, fullname, line, from).
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

public class MIFrame {

	private int fLevel;
	private String fAddress = "";
	private String fFunction = "";
	private String fFile = "";
	private String fFullName = "";
	private int fLine = -1;
	private String fFrom = "";

	public MIFrame(MITuple tuple) {
		for (MIResult result : tuple.getMIResults()) {
			if (!(result.getMIValue() instanceof MIConst)) {
				continue;
			}
			String str = ((MIConst) result.getMIValue()).getString();
			switch (result.getVariable()) {
			case "level": fLevel = toInt(str, 0); break;
			case "addr": fAddress = str; break;
			case "func": fFunction = str; break;
			case "file": fFile = str; break;
			case "fullname": fFullName = str; break;
			case "line": fLine = toInt(str, -1); break;
			case "from": fFrom = str; break;
			default:
			}
		}
	}

	private static int toInt(String str, int dflt) {
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	public int getLevel() { return fLevel; }
	public String getAddress() { return fAddress; }
	public String getFunction() { return fFunction; }
	public String getFile() { return fFile; }
	public String getFullName() { return fFullName; }
	public int getLine() { return fLine; }
	/** The library the frame's code comes from, when there is no source. */
	public String getFrom() { return fFrom; }

	@Override
	public String toString() {
		return "frame " + fLevel + " " + fAddress + " " + fFunction + " " + fFile + ':' + fLine;
	}
}
