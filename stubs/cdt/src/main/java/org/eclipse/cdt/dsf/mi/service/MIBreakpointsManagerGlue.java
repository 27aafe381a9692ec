/*
 * Stand-in for the project's glue over CDT's MI breakpoints manager: opens the manager's per-target
 * maps and tracked contexts to subclasses (the project's MpdBreakpointsManager).
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointDMContext;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.service.DsfSession;

public class MIBreakpointsManagerGlue extends MIBreakpointsManager {

	public MIBreakpointsManagerGlue(DsfSession session, String debugModelId) {
		super(session, debugModelId);
	}

	/** Per target context: platform breakpoint to the marker attributes it was installed with. */
	protected Map<IBreakpointsTargetDMContext, Map<ICBreakpoint, Map<String, Object>>> getPlatformToAttributesMaps() {
		return fPlatformToAttributesMaps;
	}

	/** Per target context: platform breakpoint to its target breakpoints. */
	protected Map<IBreakpointsTargetDMContext, Map<ICBreakpoint, Vector<IBreakpointDMContext>>> getPlatformToBPsMaps() {
		return fPlatformToBPsMaps;
	}

	/** Per target context: target breakpoint to its platform breakpoint. */
	protected Map<IBreakpointsTargetDMContext, Map<IBreakpointDMContext, ICBreakpoint>> getBPToPlatformMaps() {
		return fBPToPlatformMaps;
	}

	/** Per target context: platform breakpoint to the thread ids it was installed for ("0": all). */
	protected Map<IBreakpointsTargetDMContext, Map<ICBreakpoint, Set<String>>> getPlatformToBPThreadsMaps() {
		return fPlatformToBPThreadsMaps;
	}

	protected Collection<IBreakpointsTargetDMContext> getTrackedBreakpointTargetContexts() {
		return new ArrayList<IBreakpointsTargetDMContext>(fPlatformToAttributesMaps.keySet());
	}
}
