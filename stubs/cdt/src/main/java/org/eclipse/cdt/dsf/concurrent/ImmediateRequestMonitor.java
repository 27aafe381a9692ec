/*
 * Stand-in for CDT's ImmediateRequestMonitor: completes in the thread that calls done().
 */
package org.eclipse.cdt.dsf.concurrent;

public class ImmediateRequestMonitor extends RequestMonitor {

	public ImmediateRequestMonitor() {
		this(null);
	}

	public ImmediateRequestMonitor(RequestMonitor parentRequestMonitor) {
		super(ImmediateExecutor.getInstance(), parentRequestMonitor);
	}
}
