/*
 * Stand-in for CDT's DSF Query: a runnable, given to a DSF executor, that runs execute() there;
 * get() blocks the calling thread until the request monitor of execute() completed and returns
 * its data, or throws an ExecutionException holding its error.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class Query<V> extends DsfRunnable implements Future<V> {

	private final CountDownLatch fDone = new CountDownLatch(1);
	private volatile IStatus fStatus = Status.OK_STATUS;
	private volatile V fResult;
	private volatile boolean fCancelled;

	protected abstract void execute(DataRequestMonitor<V> rm);

	@Override
	public void run() {
		if (fCancelled) {
			return;
		}
		try {
			execute(new DataRequestMonitor<V>(ImmediateExecutor.getInstance(), null) {
				@Override
				protected void handleCompleted() {
					fResult = getData();
					fStatus = getStatus();
					fDone.countDown();
				}
			});
		} catch (RuntimeException e) {
			fStatus = new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
					"Query threw an exception", e);
			fDone.countDown();
		}
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		fDone.await();
		return result();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fDone.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return result();
	}

	private V result() throws ExecutionException {
		if (fCancelled) {
			throw new ExecutionException(new CoreException(Status.CANCEL_STATUS));
		}
		if (!fStatus.isOK() && fStatus.getSeverity() >= IStatus.ERROR) {
			throw new ExecutionException(new CoreException(fStatus));
		}
		return fResult;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone()) {
			return false;
		}
		fCancelled = true;
		fDone.countDown();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fCancelled;
	}

	@Override
	public boolean isDone() {
		return fDone.getCount() == 0;
	}
}
