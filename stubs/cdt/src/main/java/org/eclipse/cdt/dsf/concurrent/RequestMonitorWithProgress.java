/*
 * Stand-in for CDT's RequestMonitorWithProgress: a request monitor that carries a progress
 * monitor, whose cancellation cancels the request.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

import org.eclipse.core.runtime.IProgressMonitor;

public class RequestMonitorWithProgress extends RequestMonitor {

	private final IProgressMonitor fProgressMonitor;

	public RequestMonitorWithProgress(Executor executor, IProgressMonitor progressMonitor) {
		super(executor, null);
		fProgressMonitor = progressMonitor;
	}

	public IProgressMonitor getProgressMonitor() {
		return fProgressMonitor;
	}

	@Override
	public boolean isCanceled() {
		return super.isCanceled() || (fProgressMonitor != null && fProgressMonitor.isCanceled());
	}
}
