/*
 * Stand-in for DSF-GDB's command control context: the root of a GDB session's model, named by
 * the session and the command control id; also the context of the session's source lookup.
 */
package org.eclipse.cdt.dsf.gdb.service.command;

import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ISourceLookup.ISourceLookupDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

public class GDBControlDMContext extends AbstractDMContext implements ICommandControlDMContext, ISourceLookupDMContext {

	private final String fCommandControlId;

	public GDBControlDMContext(String sessionId, String commandControlId) {
		super(sessionId, new IDMContext[0]);
		fCommandControlId = commandControlId;
	}

	@Override
	public String getCommandControlId() {
		return fCommandControlId;
	}

	@Override
	public boolean equals(Object obj) {
		return baseEquals(obj) && fCommandControlId.equals(((GDBControlDMContext) obj).fCommandControlId);
	}

	@Override
	public int hashCode() {
		return baseHashCode() ^ fCommandControlId.hashCode();
	}

	@Override
	public String toString() {
		return baseToString() + ".control(" + fCommandControlId + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
