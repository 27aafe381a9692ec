/*
 * Stand-in for CDT's MIThreadSelect: "-thread-select <id>", which makes the thread the backend's current one.
 */
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;

public class MIThreadSelect extends MICommand<MIInfo> {

	public MIThreadSelect(IDMContext ctx, String threadId) {
		super(ctx, "-thread-select", new String[] { threadId });
	}

	/** The thread is the parameter; a --thread option would select it twice. */
	@Override
	public boolean supportsThreadAndFrameOptions() {
		return false;
	}
}
