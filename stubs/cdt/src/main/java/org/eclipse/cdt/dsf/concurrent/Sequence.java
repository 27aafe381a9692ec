/*
 * Stand-in for CDT's DSF Sequence: runs its steps one after the other on the executor, each
 * step starting when the previous one completed its request monitor; the first failure (or a
 * cancellation) stops the sequence. The result goes to the request monitor given (whose data
 * the steps may have set) and to get(), which blocks until the sequence finished.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class Sequence extends DsfRunnable implements Future<Object> {

	/** One step of a sequence; it must complete the request monitor it is given exactly once. */
	public abstract static class Step {
		public abstract void execute(RequestMonitor rm);

		/** Name shown as the progress sub-task while the step runs, or null. */
		public String getTaskName() {
			return null;
		}
	}

	private final DsfExecutor fExecutor;
	private final RequestMonitor fRequestMonitor;
	private final IProgressMonitor fProgressMonitor;
	private final String fTaskName;
	private final String fRollbackTaskName;
	private final CountDownLatch fFinished = new CountDownLatch(1);
	private volatile IStatus fStatus;
	private volatile boolean fCancelled;
	private boolean fStarted;

	public Sequence(DsfExecutor executor) {
		this(executor, null, null, null, null);
	}

	public Sequence(DsfExecutor executor, RequestMonitor rm) {
		this(executor, null, null, null, rm);
	}

	public Sequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName) {
		this(executor, pm, taskName, rollbackTaskName, null);
	}

	public Sequence(DsfExecutor executor, RequestMonitorWithProgress rm, String taskName, String rollbackTaskName) {
		this(executor, rm.getProgressMonitor(), taskName, rollbackTaskName, rm);
	}

	public Sequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName, RequestMonitor rm) {
		fExecutor = executor;
		fProgressMonitor = pm;
		fTaskName = taskName != null ? taskName : "";
		fRollbackTaskName = rollbackTaskName;
		fRequestMonitor = rm;
	}

	public abstract Step[] getSteps();

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	@Override
	public void run() {
		Step[] steps;
		synchronized (this) {
			if (fStarted) {
				return;
			}
			fStarted = true;
		}
		try {
			steps = getSteps();
		} catch (RuntimeException e) {
			finish(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
					"Sequence " + fTaskName + " could not list its steps", e));
			return;
		}
		if (fProgressMonitor != null) {
			// Progress here counts one unit per step. In CDT's Sequence, each step reports its own
			// number of ticks through getTicks().
			fProgressMonitor.beginTask(fTaskName, steps.length);
		}
		executeStep(steps, 0);
	}

	private void executeStep(final Step[] steps, final int index) {
		if (index == steps.length) {
			finish(Status.OK_STATUS);
			return;
		}
		if (fCancelled || (fProgressMonitor != null && fProgressMonitor.isCanceled())
				|| (fRequestMonitor != null && fRequestMonitor.isCanceled())) {
			finish(Status.CANCEL_STATUS);
			return;
		}
		Step step = steps[index];
		if (fProgressMonitor != null && step.getTaskName() != null) {
			fProgressMonitor.subTask(step.getTaskName());
		}
		try {
			step.execute(new RequestMonitor(fExecutor, null) {
				@Override
				protected void handleCompleted() {
					if (fProgressMonitor != null) {
						fProgressMonitor.worked(1);
					}
					if (isSuccess()) {
						executeStep(steps, index + 1);
					} else {
						finish(getStatus());
					}
				}

				@Override
				public String toString() {
					return "Step " + index + " of " + Sequence.this;
				}
			});
		} catch (RuntimeException e) {
			finish(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, IDsfStatusConstants.INTERNAL_ERROR,
					"Step " + index + " of sequence " + fTaskName + " threw an exception", e));
		}
	}

	/**
	 * On failure this stub only shows the rollback task name and finishes. CDT's Sequence instead
	 * calls rollBack on each step already completed, in reverse order, before it finishes.
	 */
	private void finish(IStatus status) {
		fStatus = status;
		if (fProgressMonitor != null) {
			if (!status.isOK() && fRollbackTaskName != null) {
				fProgressMonitor.subTask(fRollbackTaskName);
			}
			fProgressMonitor.done();
		}
		if (fRequestMonitor != null) {
			if (!status.isOK()) {
				fRequestMonitor.setStatus(status);
			}
			fRequestMonitor.done();
		} else if (status.getSeverity() == IStatus.ERROR) {
			DsfLog.log(status);
		}
		fFinished.countDown();
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (isDone()) {
			return false;
		}
		fCancelled = true;
		return true;
	}

	@Override
	public boolean isCancelled() {
		return fCancelled;
	}

	@Override
	public boolean isDone() {
		return fFinished.getCount() == 0;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		fFinished.await();
		return result();
	}

	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		if (!fFinished.await(timeout, unit)) {
			throw new TimeoutException();
		}
		return result();
	}

	private Object result() throws ExecutionException {
		if (!fStatus.isOK()) {
			throw new ExecutionException(new CoreException(fStatus));
		}
		return null;
	}

	@Override
	public String toString() {
		return getClass().getName() + "(" + fTaskName + ")";
	}
}
