/*
 * Stand-in for CDT's default DSF executor: one daemon thread that runs submitted work in order;
 * an exception thrown by a runnable is logged and does not stop the thread.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class DefaultDsfExecutor extends ScheduledThreadPoolExecutor implements DsfExecutor {

	private static final AtomicInteger fgCount = new AtomicInteger();

	private volatile Thread fThread;

	public DefaultDsfExecutor() {
		this("DSF Executor");
	}

	public DefaultDsfExecutor(String name) {
		super(1);
		final String threadName = name + " - " + fgCount.incrementAndGet();
		setThreadFactory(r -> {
			Thread t = new Thread(r, threadName);
			t.setDaemon(true);
			fThread = t;
			return t;
		});
	}

	@Override
	public boolean isInExecutorThread() {
		return Thread.currentThread() == fThread;
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
		// Work given to execute() is wrapped in a future by the scheduled pool, which keeps
		// what it threw; unwrap it so that a failing runnable is reported rather than lost.
		if (t == null && r instanceof Future<?> && ((Future<?>) r).isDone()) {
			try {
				((Future<?>) r).get();
			} catch (CancellationException e) {
				// a cancelled task is not an error
			} catch (ExecutionException e) {
				t = e.getCause();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (t != null) {
			DsfLog.log(new Status(IStatus.ERROR, DsfLog.PLUGIN_ID, "Uncaught exception in the DSF executor thread", t));
		}
	}
}
