/*
 * Stand-in for CDT's MI breakpoints manager interface: installs the platform breakpoints on each
 * breakpoint target it is asked to track.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMIBreakpointsManager extends IDsfService {

	/**
	 * Starts tracking the breakpoint target of ctx (ctx or its ancestor): every platform
	 * breakpoint it supports is installed there, and later platform changes follow.
	 */
	public void startTrackingBpForProcess(IDMContext ctx, RequestMonitor rm);
}
