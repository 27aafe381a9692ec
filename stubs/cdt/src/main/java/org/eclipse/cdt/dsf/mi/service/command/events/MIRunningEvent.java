/*
 * Stand-in for CDT's MIRunningEvent: the target resumed ("^running"); the type tells which
 * command resumed it.
 */
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

@Immutable
public class MIRunningEvent extends MIEvent<IExecutionDMContext> {

	public static final int CONTINUE = 0;
	public static final int NEXT = 1;
	public static final int NEXTI = 2;
	public static final int STEP = 3;
	public static final int STEPI = 4;
	public static final int FINISH = 5;
	public static final int UNTIL = 6;
	public static final int RETURN = 7;

	private final int fType;

	public MIRunningEvent(IExecutionDMContext ctx, int token, int type) {
		super(ctx, token, null);
		fType = type;
	}

	public int getType() {
		return fType;
	}
}
