/*
 * Stand-in for CDT's DSF RequestMonitor: the callback of an asynchronous request. done() runs
 * handleCompleted() on the monitor's executor; by default a success completes the parent and
 * an error is copied to the parent before it is completed (or logged when there is no parent).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RequestMonitor {

	private final Executor fExecutor;
	private final RequestMonitor fParentRequestMonitor;
	private IStatus fStatus = Status.OK_STATUS;
	private boolean fDone;
	private volatile boolean fCanceled;

	public RequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		fExecutor = executor;
		fParentRequestMonitor = parentRequestMonitor;
	}

	public synchronized void setStatus(IStatus status) {
		fStatus = status;
	}

	public synchronized IStatus getStatus() {
		return fStatus;
	}

	/** True unless the status is an error or a cancellation. */
	public boolean isSuccess() {
		return !getStatus().matches(IStatus.ERROR | IStatus.CANCEL);
	}

	public void cancel() {
		fCanceled = true;
	}

	/** True when this monitor or one of its parents was cancelled. */
	public boolean isCanceled() {
		return fCanceled || (fParentRequestMonitor != null && fParentRequestMonitor.isCanceled());
	}

	public void done(IStatus status) {
		setStatus(status);
		done();
	}

	/** Marks the request complete and runs handleCompleted() on the executor; only once. */
	public void done() {
		synchronized (this) {
			// A second done() is only logged and ignored in this stub, unlike CDT's
			// RequestMonitor, which throws an IllegalStateException.
			if (fDone) {
				DsfLog.log(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID,
						"RequestMonitor done() called more than once: " + this, new IllegalStateException()));
				return;
			}
			fDone = true;
		}
		try {
			fExecutor.execute(new DsfRunnable() {
				@Override
				public void run() {
					handleCompleted();
				}

				@Override
				public String toString() {
					return "Completed: " + RequestMonitor.this;
				}
			});
		} catch (RejectedExecutionException e) {
			handleRejectedExecutionException();
		}
	}

	protected void handleCompleted() {
		if (isSuccess()) {
			handleSuccess();
		} else {
			handleError();
		}
	}

	protected void handleSuccess() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.done();
		}
	}

	protected void handleError() {
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.setStatus(getStatus());
			fParentRequestMonitor.done();
		} else if (getStatus().getSeverity() == IStatus.ERROR) {
			DsfLog.log(getStatus());
		}
	}

	/** The executor no longer takes work (its session ended): the parent is failed directly. */
	protected void handleRejectedExecutionException() {
		IStatus status = new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INVALID_STATE,
				"Executor shut down while completing " + this, null);
		if (fParentRequestMonitor != null) {
			fParentRequestMonitor.done(status);
		} else {
			DsfLog.log(status);
		}
	}

	@Override
	public String toString() {
		return getClass().getName() + " [" + getStatus() + "]";
	}
}
