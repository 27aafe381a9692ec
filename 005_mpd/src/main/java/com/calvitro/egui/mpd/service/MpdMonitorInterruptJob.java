/*
 * Runs the inherited interrupt-monitoring job for an MpdBackend, passing backend, timeout and
 * request monitor unchanged to the base class.
 */
package com.calvitro.egui.mpd.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.MonitorInterruptJob;

public class MpdMonitorInterruptJob extends MonitorInterruptJob {

    public MpdMonitorInterruptJob(MpdBackend b, int timeout, RequestMonitor rm) {
        super(b, timeout, rm);
    }

}
