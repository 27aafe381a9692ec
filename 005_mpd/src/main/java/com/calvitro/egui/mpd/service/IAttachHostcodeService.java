package com.calvitro.egui.mpd.service;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.IDsfService;

/**
 * Allows an external debugger to attach to a hostcall.
 * To be used in contexts where the debugger/debug backround needs
 * to debug intermediary host code, such as the simulator.
 *
 */
public interface IAttachHostcodeService extends IDsfService {
	/**
	 * Starts an external debugger attached to the simulator's host process; errors are reported
	 * through rm's status.
	 */
	public void launchAttachHostcode(RequestMonitor rm);
	
	/**
	 * Answers false while an attach launch is active or the simulator is on another host.
	 */
	public void canLaunchAttachHostcode(DataRequestMonitor<Boolean> rm);

}
