/*
 * Stand-in for CDT's MIBreakInsert: "-break-insert [-t] [-h] [-f] [-d] [-a] [-c cond]
 * [-i ignore] [-p thread] location"; the reply is an MIBreakInsertInfo.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakInsertInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class MIBreakInsert extends MICommand<MIBreakInsertInfo> {

	public MIBreakInsert(IBreakpointsTargetDMContext ctx, String func, boolean allowPending) {
		this(ctx, false, false, null, 0, func, "0", allowPending);
	}

	public MIBreakInsert(IBreakpointsTargetDMContext ctx, boolean isTemporary, boolean isHardware, String condition,
			int ignoreCount, String line, String tid, boolean allowPending) {
		this(ctx, isTemporary, isHardware, condition, ignoreCount, line, tid, false, false, allowPending);
	}

	public MIBreakInsert(IBreakpointsTargetDMContext ctx, boolean isTemporary, boolean isHardware, String condition,
			int ignoreCount, String location, String tid, boolean disabled, boolean isTracepoint, boolean allowPending) {
		this(ctx, "-break-insert", isTemporary, isHardware, condition, ignoreCount, tid, disabled, isTracepoint, allowPending);
		setParameters(new String[] { location });
	}

	/** For inserts of other operations (dprintf) that take the same options. */
	protected MIBreakInsert(IBreakpointsTargetDMContext ctx, String operation, boolean isTemporary, boolean isHardware,
			String condition, int ignoreCount, String tid, boolean disabled, boolean isTracepoint, boolean allowPending) {
		super(ctx, operation);
		List<String> opts = new ArrayList<String>();
		if (isTemporary) {
			opts.add("-t");
		}
		if (isHardware) {
			opts.add("-h");
		}
		if (allowPending) {
			opts.add("-f");
		}
		if (disabled) {
			opts.add("-d");
		}
		if (isTracepoint) {
			opts.add("-a");
		}
		if (condition != null && !condition.isEmpty()) {
			opts.add("-c");
			opts.add(condition);
		}
		if (ignoreCount > 0) {
			opts.add("-i");
			opts.add(Integer.toString(ignoreCount));
		}
		if (tid != null && !tid.isEmpty() && !tid.equals("0")) {
			opts.add("-p");
			opts.add(tid);
		}
		setOptions(opts.toArray(new String[opts.size()]));
	}

	@Override
	public MIBreakInsertInfo getResult(MIOutput output) {
		return new MIBreakInsertInfo(output);
	}
}
