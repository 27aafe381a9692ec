/*
 * Stand-in for the project's glue over CDT's MI breakpoints synchronizer: makes it a caching
 * service, so a refresh of all services re-lists the backend's breakpoints.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.ICachingService;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;

public class MIBreakpointsSynchronizerGlue extends MIBreakpointsSynchronizer implements ICachingService {

	public MIBreakpointsSynchronizerGlue(DsfSession session) {
		super(session);
	}

	/** Synchronizes every tracked target context with the backend, deletions included. */
	@Override
	public void flushCache(IDMContext context) {
		for (IBreakpointsTargetDMContext ctx : getTrackedContexts()) {
			synchronize(ctx, true);
		}
	}
}
