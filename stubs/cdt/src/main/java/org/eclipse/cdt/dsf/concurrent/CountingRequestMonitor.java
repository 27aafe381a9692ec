/*
 * Stand-in for CDT's CountingRequestMonitor: the parent of several child requests; it completes
 * once done() was called as many times as setDoneCount() says (at once for a count of 0), with
 * the errors of the children gathered in its status.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

public class CountingRequestMonitor extends RequestMonitor {

	private int fDoneCount = -1;
	private int fCount;

	public CountingRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public void setDoneCount(int count) {
		boolean complete;
		synchronized (this) {
			fDoneCount = count;
			complete = fCount >= fDoneCount;
		}
		if (complete) {
			super.done();
		}
	}

	/** Called once by (or for) each child; the last call completes this monitor. */
	@Override
	public void done() {
		boolean complete;
		synchronized (this) {
			fCount++;
			complete = fDoneCount >= 0 && fCount == fDoneCount;
		}
		if (complete) {
			super.done();
		}
	}

	/** Keeps the first child error and adds later ones to a multi-status. */
	@Override
	public synchronized void setStatus(IStatus status) {
		IStatus current = getStatus();
		if (status.isOK() || current.isOK()) {
			if (current.isOK()) {
				super.setStatus(status);
			}
			return;
		}
		MultiStatus multi;
		if (current instanceof MultiStatus) {
			multi = (MultiStatus) current;
		} else {
			multi = new MultiStatus(DsfLog.PLUGIN_ID, current.getCode(), current.getMessage(), null);
			multi.add(current);
		}
		multi.add(status);
		super.setStatus(multi);
	}
}
