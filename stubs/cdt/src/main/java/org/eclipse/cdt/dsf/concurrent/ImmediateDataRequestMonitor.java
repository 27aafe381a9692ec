/*
 * Stand-in for CDT's ImmediateDataRequestMonitor: a data request monitor that completes in the
 * thread that calls done().
 */
package org.eclipse.cdt.dsf.concurrent;

public class ImmediateDataRequestMonitor<V> extends DataRequestMonitor<V> {

	public ImmediateDataRequestMonitor() {
		this(null);
	}

	public ImmediateDataRequestMonitor(RequestMonitor parentRequestMonitor) {
		super(ImmediateExecutor.getInstance(), parentRequestMonitor);
	}
}
