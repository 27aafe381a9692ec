/*
 * Stand-in for CDT's MIBreakpoint: a breakpoint as GDB/MI describes it in a "bkpt" tuple
 * (number, type, disp, enabled, addr, func, file, fullname, line, cond, ignore, times, thread,
 * thread-groups, exp/what, original-location, script), or as a catchpoint from its CLI text.
 */
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MIBreakpoint {

	private static final Pattern CATCHPOINT = Pattern.compile("Catchpoint\\s+(\\d+)\\s*(?:\\((.*)\\))?");

	private String fNumber = "";
	private String fType;
	private boolean fTemporary;
	private boolean fEnabled = true;
	private boolean fHardware;
	private String fAddress = "";
	private String fFunction = "";
	private String fFile = "";
	private String fFullName = "";
	private int fLine = -1;
	private String fCondition = "";
	private int fIgnoreCount;
	private int fTimes;
	private String fThreadId = "0";
	private String[] fGroupIds = new String[0];
	private String fExpression = "";
	private String fOriginalLocation = "";
	private String fCommands = "";

	public MIBreakpoint(MITuple tuple) {
		parse(tuple);
	}

	public MIBreakpoint(MIBreakpoint other) {
		fNumber = other.fNumber;
		fType = other.fType;
		fTemporary = other.fTemporary;
		fEnabled = other.fEnabled;
		fHardware = other.fHardware;
		fAddress = other.fAddress;
		fFunction = other.fFunction;
		fFile = other.fFile;
		fFullName = other.fFullName;
		fLine = other.fLine;
		fCondition = other.fCondition;
		fIgnoreCount = other.fIgnoreCount;
		fTimes = other.fTimes;
		fThreadId = other.fThreadId;
		fGroupIds = other.fGroupIds.clone();
		fExpression = other.fExpression;
		fOriginalLocation = other.fOriginalLocation;
		fCommands = other.fCommands;
	}

	/** A catchpoint from the text GDB prints for it, "Catchpoint N (event)". */
	public MIBreakpoint(String catchpointText) {
		fType = "catchpoint";
		fExpression = catchpointText.trim();
		Matcher m = CATCHPOINT.matcher(catchpointText);
		if (m.find()) {
			fNumber = m.group(1);
			if (m.group(2) != null) {
				fExpression = m.group(2);
			}
		}
	}

	private void parse(MITuple tuple) {
		for (MIResult result : tuple.getMIResults()) {
			String var = result.getVariable();
			MIValue value = result.getMIValue();
			if (value instanceof MIList && var.equals("thread-groups")) {
				List<String> ids = new ArrayList<String>();
				for (MIValue id : ((MIList) value).getMIValues()) {
					if (id instanceof MIConst) {
						ids.add(((MIConst) id).getString());
					}
				}
				fGroupIds = ids.toArray(new String[ids.size()]);
				continue;
			}
			if (var.equals("script")) {
				fCommands = scriptOf(value);
				continue;
			}
			if (!(value instanceof MIConst)) {
				continue;
			}
			String str = ((MIConst) value).getString();
			switch (var) {
			case "number": fNumber = str; break;
			case "type":
				fType = str;
				fHardware = isHardwareType(str);
				break;
			case "disp": fTemporary = str.equals("del"); break;
			case "enabled": fEnabled = str.equals("y"); break;
			case "addr": fAddress = str; break;
			case "func": fFunction = str; break;
			case "file": fFile = str; break;
			case "fullname": fFullName = str; break;
			case "line": fLine = toInt(str, -1); break;
			case "cond": fCondition = str; break;
			case "ignore": fIgnoreCount = toInt(str, 0); break;
			case "times": fTimes = toInt(str, 0); break;
			case "thread": fThreadId = str; break;
			case "exp":
			case "what": fExpression = str; break;
			case "original-location": fOriginalLocation = str; break;
			// Any other field, such as "pending" or a tracepoint's "pass", is dropped here in this
			// stub, whereas CDT's MIBreakpoint records them and reports them through isPending()
			// and getPassCount().
			default:
			}
		}
	}

	private static String scriptOf(MIValue value) {
		MIValue[] lines = value instanceof MIList ? ((MIList) value).getMIValues()
				: value instanceof MITuple ? ((MITuple) value).getMIValues() : new MIValue[0];
		StringBuilder sb = new StringBuilder();
		for (MIValue line : lines) {
			if (line instanceof MIConst) {
				sb.append(sb.length() > 0 ? "\n" : "").append(((MIConst) line).getString());
			}
		}
		return sb.toString();
	}

	/** "hw breakpoint", "hw watchpoint", "read watchpoint" and "acc watchpoint" use hardware. */
	private static boolean isHardwareType(String type) {
		return type.startsWith("hw") || type.startsWith("read") || type.startsWith("acc");
	}

	private static int toInt(String str, int dflt) {
		try {
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Sets the type when the reply's tuple had none (a watchpoint named by its result variable). */
	void setTypeIfUnknown(String type) {
		if (fType == null) {
			fType = type;
			fHardware = isHardwareType(type);
		}
	}

	public String getNumber() { return fNumber; }
	public String getType() { return fType; }
	public boolean isTemporary() { return fTemporary; }
	public boolean isEnabled() { return fEnabled; }
	public boolean isHardware() { return fHardware; }
	public String getAddress() { return fAddress; }
	public String getFunction() { return fFunction; }
	public String getFile() { return fFile; }
	public String getFullName() { return fFullName; }
	public int getLine() { return fLine; }
	public String getCondition() { return fCondition; }
	public int getIgnoreCount() { return fIgnoreCount; }
	public int getTimes() { return fTimes; }
	public String getThreadId() { return fThreadId; }
	public String[] getGroupIds() { return fGroupIds; }
	/** The watched expression (or the catchpoint's event). */
	public String getExpression() { return fExpression; }
	public String getOriginalLocation() { return fOriginalLocation; }
	public String getCommands() { return fCommands; }

	@Override
	public String toString() {
		return "bkpt " + fNumber + " " + fType + " " + (fFile.isEmpty() ? fExpression : fFile + ':' + fLine);
	}
}
