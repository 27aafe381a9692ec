/*
 * Run-control extension for a platform: platform-wide resume and suspend events that report the
 * execution contexts that triggered them, a breakpoint-hit variant, and paired check-and-run calls
 * that advance simulation by a count or by seconds.
 */
package com.calvitro.egui.mpd.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IBreakpointsExtension;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Run control service methods associated with an MPD platform
 *
 */
public interface IMpdRunControl extends IDsfService {

	interface IPlatformResumedDMEvent extends IRunControl.IContainerResumedDMEvent {
		IRunControl.IExecutionDMContext[] getTriggeringContexts();
	}

	interface IPlatformSuspendedDMEvent extends IRunControl.IContainerSuspendedDMEvent {
		IRunControl.IExecutionDMContext[] getTriggeringContexts();
	}

	/**
	 * Because it extends the platform suspended event, handlers that only listen for suspension
	 * also receive breakpoint hits.
	 */
	interface IPlatformBreakpointHitDMEvent extends IPlatformSuspendedDMEvent,
			IBreakpointsExtension.IBreakpointHitDMEvent {
	}
	
    /**
     * Each can-call reports through rm whether its matching simulate call may be used on ctx.
     */
    public void canSimulateCount(IRunControl.IExecutionDMContext ctx, DataRequestMonitor<Boolean> rm);

    /**
     * The count and the noBreak flag are passed through unchanged from the caller to the
     * implementation.
     */
    public void simulateCount(IRunControl.IExecutionDMContext ctx, long count, boolean noBreak, DataRequestMonitor<Object> rm);
	
    public void canSimulateSeconds(IRunControl.IExecutionDMContext ctx, DataRequestMonitor<Boolean> rm);

    public void simulateSeconds(IRunControl.IExecutionDMContext ctx, double seconds, boolean noBreak, DataRequestMonitor<Object> rm);

}
