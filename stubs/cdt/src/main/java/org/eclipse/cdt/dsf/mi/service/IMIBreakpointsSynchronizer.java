/*
 * Stand-in for CDT's MI breakpoints synchronizer interface: keeps the breakpoints the backend
 * created itself (e.g. from its console) in step with the platform ones.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.Map;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IBreakpoints.IBreakpointsTargetDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIBreakpoint;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMIBreakpointsSynchronizer extends IDsfService {

	/**
	 * Answers the backend-created breakpoint of the context that matches the target attributes
	 * of a platform breakpoint, or null.
	 */
	public void getTargetBreakpoint(IBreakpointsTargetDMContext context, Map<String, Object> attributes, DataRequestMonitor<MIBreakpoint> rm);

	/** Forgets a backend-created breakpoint once the breakpoints service tracks it. */
	public void removeCreatedTargetBreakpoint(IBreakpointsTargetDMContext context, MIBreakpoint miBpt);
}
