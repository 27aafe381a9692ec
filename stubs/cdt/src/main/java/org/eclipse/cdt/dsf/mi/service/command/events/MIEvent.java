/*
 * Stand-in for CDT's MIEvent: a DSF event made from GDB/MI output, with the token of the
 * command that caused it (or -1/0) and the results of its record.
 */
package org.eclipse.cdt.dsf.mi.service.command.events;

import org.eclipse.cdt.dsf.concurrent.Immutable;
import org.eclipse.cdt.dsf.datamodel.AbstractDMEvent;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIResult;

@Immutable
public abstract class MIEvent<T extends IDMContext> extends AbstractDMEvent<T> {

	private final int fToken;
	private final MIResult[] fResults;

	public MIEvent(T dmc, int token, MIResult[] results) {
		super(dmc);
		fToken = token;
		fResults = results != null ? results : new MIResult[0];
	}

	public int getToken() {
		return fToken;
	}

	public MIResult[] getResults() {
		return fResults;
	}
}
