/*
 * Stand-in for CDT's MICommand: a GDB/MI command, "operation [--thread T] [--frame F] options
 * parameters", aimed at a model context. The command control decides the thread and frame (see
 * AbstractMIControlGlue); they are added only to MI operations ("-...") that support them.
 * Options and parameters holding blanks, quotes or backslashes (or empty ones) are written as
 * C strings. Two commands are equal when they are of the same class, aimed at equal contexts
 * and write the same text.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.mi.service.command.MIParser;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MICommand<V extends MIInfo> implements ICommand<V> {

	private final IDMContext fCtx;
	private final String fOperation;
	private String[] fOptions = new String[0];
	private String[] fParameters = new String[0];

	public MICommand(IDMContext ctx, String operation) {
		this(ctx, operation, new String[0], new String[0]);
	}

	public MICommand(IDMContext ctx, String operation, String[] params) {
		this(ctx, operation, new String[0], params);
	}

	public MICommand(IDMContext ctx, String operation, String[] options, String[] params) {
		fCtx = ctx;
		fOperation = operation;
		setOptions(options);
		setParameters(params);
	}

	@Override
	public IDMContext getContext() {
		return fCtx;
	}

	public void setOptions(String[] options) {
		fOptions = options != null ? options : new String[0];
	}

	public void setParameters(String[] params) {
		fParameters = params != null ? params : new String[0];
	}

	/** Whether --thread and --frame may be added to this command. */
	public boolean supportsThreadAndFrameOptions() {
		return true;
	}

	/** The result of the command built from the output that answered it. */
	public MIInfo getResult(MIOutput miResult) {
		return new MIInfo(miResult);
	}

	/** The command text without thread or frame. */
	public String constructCommand() {
		return constructCommand(null, -1);
	}

	/** The command text; threadId null and frameId < 0 leave the option out. */
	public String constructCommand(String threadId, int frameId) {
		StringBuilder sb = new StringBuilder(fOperation);
		if (fOperation.startsWith("-") && supportsThreadAndFrameOptions()) {
			if (threadId != null && !threadId.isEmpty()) {
				sb.append(" --thread ").append(threadId);
				if (frameId >= 0) {
					sb.append(" --frame ").append(frameId);
				}
			}
		}
		for (String option : fOptions) {
			sb.append(' ').append(quote(option));
		}
		for (String param : fParameters) {
			sb.append(' ').append(quote(param));
		}
		return sb.toString();
	}

	/** The argument, as a C string if it holds blanks, quotes or backslashes, or is empty. */
	protected static String quote(String arg) {
		if (arg == null || arg.isEmpty()) {
			return "\"\"";
		}
		for (int i = 0; i < arg.length(); i++) {
			char c = arg.charAt(i);
			if (Character.isWhitespace(c) || c == '"' || c == '\\') {
				return '"' + MIParser.escape(arg) + '"';
			}
		}
		return arg;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		MICommand<?> other = (MICommand<?>) obj;
		return Objects.equals(fCtx, other.fCtx) && fOperation.equals(other.fOperation)
				&& Arrays.equals(fOptions, other.fOptions) && Arrays.equals(fParameters, other.fParameters);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), fCtx, fOperation) ^ Arrays.hashCode(fOptions) ^ Arrays.hashCode(fParameters);
	}

	@Override
	public String toString() {
		return constructCommand();
	}
}
