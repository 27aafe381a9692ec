/*
 * Stand-in for CDT's MIDPrintfInsert: "-dprintf-insert [options] location format", a dynamic
 * printf; the reply is an MIBreakInsertInfo.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;

public class MIDPrintfInsert extends MIBreakInsert {

	public MIDPrintfInsert(IBreakpointsTargetDMContext ctx, boolean isTemporary, String condition, int ignoreCount,
			int tid, boolean disabled, boolean allowPending, String location, String printfStr) {
		super(ctx, "-dprintf-insert", isTemporary, false, condition, ignoreCount, Integer.toString(tid), disabled, false, allowPending);
		setParameters(new String[] { location, printfStr });
	}
}
