/*
 * Stand-in for CDT's MIThreadInfo: "-thread-info [id]".
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIThreadInfoInfo;

public class MIThreadInfo extends MICommand<MIThreadInfoInfo> {

	public MIThreadInfo(IDMContext ctx, String threadId) {
		super(ctx, "-thread-info", threadId != null ? new String[] { threadId } : new String[0]);
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIThreadInfoInfo(output);
	}
}
