/*
 * Stand-in for CDT's GDB/MI output parser: turns one line of GDB/MI output into a record of the
 * output model. Grammar: [token] "^" class ("," result)* for result records; [token] ("*" | "+"
 * | "=") class ("," result)* for async records; ("~" | "@" | "&") c-string for stream records;
 * result = variable "=" value; value = c-string | "{" [results or values] "}" | "[" [results or
 * values] "]". The prompt "(gdb)" and blank lines are no records; any other line is taken as
 * output of the target program.
 */
package org.eclipse.cdt.dsf.mi.service.command;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.*;

public class MIParser {

	private final String fLine;
	private int fPos;

	private MIParser(String line) {
		fLine = line;
	}

	/**
	 * The record of the line: an MIResultRecord, an MIOOBRecord (async or stream), or null for
	 * the prompt or a blank line.
	 */
	public static Object parseLine(String line) {
		String text = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
		String trimmed = text.trim();
		if (trimmed.isEmpty() || trimmed.equals("(gdb)")) {
			return null;
		}
		MIParser parser = new MIParser(text);
		Object record = parser.parseRecord();
		return record != null ? record : new MITargetStreamOutput(escape(text + "\n"));
	}

	private Object parseRecord() {
		int start = fPos;
		while (fPos < fLine.length() && Character.isDigit(fLine.charAt(fPos))) {
			fPos++;
		}
		int token = fPos > start ? Integer.parseInt(fLine.substring(start, Math.min(fPos, start + 9))) : -1;
		if (fPos >= fLine.length()) {
			return null;
		}
		char prefix = fLine.charAt(fPos++);
		switch (prefix) {
		case '^':
			return new MIResultRecord(token, parseClass(), parseResults());
		case '*':
			return new MIExecAsyncOutput(token, parseClass(), parseResults());
		case '+':
			return new MIStatusAsyncOutput(token, parseClass(), parseResults());
		case '=':
			return new MINotifyAsyncOutput(token, parseClass(), parseResults());
		case '~':
			return token < 0 ? new MIConsoleStreamOutput(parseStreamText()) : null;
		case '@':
			return token < 0 ? new MITargetStreamOutput(parseStreamText()) : null;
		case '&':
			return token < 0 ? new MILogStreamOutput(parseStreamText()) : null;
		default:
			return null;
		}
	}

	private String parseClass() {
		int start = fPos;
		while (fPos < fLine.length() && fLine.charAt(fPos) != ',') {
			fPos++;
		}
		return fLine.substring(start, fPos).trim();
	}

	/** The ",result" items up to the end of the line (stopping at anything malformed). */
	private MIResult[] parseResults() {
		List<MIResult> results = new ArrayList<MIResult>();
		while (fPos < fLine.length() && fLine.charAt(fPos) == ',') {
			fPos++;
			MIResult result = parseResult();
			if (result == null) {
				break;
			}
			results.add(result);
		}
		return results.toArray(new MIResult[results.size()]);
	}

	private MIResult parseResult() {
		int start = fPos;
		while (fPos < fLine.length() && "=,{}[]\"".indexOf(fLine.charAt(fPos)) < 0) {
			fPos++;
		}
		if (fPos >= fLine.length() || fLine.charAt(fPos) != '=') {
			return null;
		}
		String variable = fLine.substring(start, fPos).trim();
		fPos++;
		MIValue value = parseValue();
		return value != null ? new MIResult(variable, value) : null;
	}

	private MIValue parseValue() {
		if (fPos >= fLine.length()) {
			return null;
		}
		char c = fLine.charAt(fPos);
		if (c == '"') {
			return new MIConst(parseCString());
		}
		if (c == '{' || c == '[') {
			char close = c == '{' ? '}' : ']';
			fPos++;
			List<MIResult> results = new ArrayList<MIResult>();
			List<MIValue> values = new ArrayList<MIValue>();
			while (fPos < fLine.length() && fLine.charAt(fPos) != close) {
				char first = fLine.charAt(fPos);
				if (first == '"' || first == '{' || first == '[') {
					MIValue value = parseValue();
					if (value == null) {
						break;
					}
					values.add(value);
				} else {
					MIResult result = parseResult();
					if (result == null) {
						break;
					}
					results.add(result);
				}
				if (fPos < fLine.length() && fLine.charAt(fPos) == ',') {
					fPos++;
				}
			}
			if (fPos < fLine.length() && fLine.charAt(fPos) == close) {
				fPos++;
			}
			MIResult[] r = results.toArray(new MIResult[results.size()]);
			MIValue[] v = values.toArray(new MIValue[values.size()]);
			return c == '{' ? new MITuple(r, v) : new MIList(r, v);
		}
		return null;
	}

	/** The text between the quote at the current position and its closing quote, escapes kept. */
	private String parseCString() {
		int start = ++fPos;
		while (fPos < fLine.length() && fLine.charAt(fPos) != '"') {
			if (fLine.charAt(fPos) == '\\') {
				fPos++;
			}
			fPos++;
		}
		String text = fLine.substring(start, Math.min(fPos, fLine.length()));
		fPos++;
		return text;
	}

	private String parseStreamText() {
		if (fPos < fLine.length() && fLine.charAt(fPos) == '"') {
			return parseCString();
		}
		return escape(fLine.substring(fPos));
	}

	/** The value of C-string text: \n, \t, \", \\ ... and octal byte escapes translated (UTF-8). */
	public static String unescape(String cstring) {
		if (cstring.indexOf('\\') < 0) {
			return cstring;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < cstring.length()) {
			int next = cstring.indexOf('\\', i);
			if (next != i || i + 1 >= cstring.length()) {
				int end = next > i ? next : (next == i ? i + 1 : cstring.length());
				byte[] b = cstring.substring(i, end).getBytes(StandardCharsets.UTF_8);
				bytes.write(b, 0, b.length);
				i = end;
				continue;
			}
			i++;
			char e = cstring.charAt(i++);
			if (e >= '0' && e <= '7') {
				int value = e - '0';
				for (int n = 0; n < 2 && i < cstring.length() && cstring.charAt(i) >= '0' && cstring.charAt(i) <= '7'; n++) {
					value = value * 8 + (cstring.charAt(i++) - '0');
				}
				bytes.write(value);
				continue;
			}
			switch (e) {
			case 'n': bytes.write('\n'); break;
			case 't': bytes.write('\t'); break;
			case 'r': bytes.write('\r'); break;
			case 'a': bytes.write(7); break;
			case 'b': bytes.write('\b'); break;
			case 'f': bytes.write('\f'); break;
			case 'v': bytes.write(11); break;
			case 'e': bytes.write(27); break;
			default:
				byte[] b = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
				bytes.write(b, 0, b.length);
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The C-string text of a value: backslash, quote and line ends escaped. */
	public static String escape(String text) {
		StringBuilder sb = new StringBuilder(text.length() + 8);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The items joined with commas, as MI writes them. */
	public static String join(Object[] items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(items[i]);
		}
		return sb.toString();
	}
}
