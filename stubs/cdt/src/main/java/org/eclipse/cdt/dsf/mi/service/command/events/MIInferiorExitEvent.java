/*
 * Stand-in for CDT's MIInferiorExitEvent: the debugged program exited (reason "exited-normally"
 * or "exited", with "exit-code").
 */
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

@Immutable
public class MIInferiorExitEvent extends MIEvent<IExecutionDMContext> {

	private final int fExitCode;

	protected MIInferiorExitEvent(IExecutionDMContext ctx, int token, MIResult[] results, int exitCode) {
		super(ctx, token, results);
		fExitCode = exitCode;
	}

	public int getExitCode() {
		return fExitCode;
	}

	public static MIInferiorExitEvent parse(IExecutionDMContext dmc, int token, MIResult[] results) {
		String code = MIStoppedEvent.valueOf(results, "exit-code");
		int exitCode = 0;
		try {
			// GDB writes the exit code in octal ("exit-code=\"01\"").
			exitCode = code.isEmpty() ? 0 : Integer.parseInt(code, 8);
		} catch (NumberFormatException e) {
			exitCode = -1;
		}
		return new MIInferiorExitEvent(dmc, token, results, exitCode);
	}
}
