/*
 * DSF service that reports the simulator's port number.
 */
package com.calvitro.egui.mpd.service;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface IMpdSimulator extends IDsfService {
	public int getSimulatorPortNumber();
}
