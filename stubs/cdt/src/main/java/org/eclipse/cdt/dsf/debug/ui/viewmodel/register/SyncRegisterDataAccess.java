/*
 * Stand-in for CDT's DSF SyncRegisterDataAccess: register data access shared by the register
 * nodes of a view, for callers off the session executor (cell editors, label computations on
 * the UI thread): it runs a request on the session executor and waits for its result.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.service.DsfSession;

public class SyncRegisterDataAccess {

	private final DsfSession fSession;

	public SyncRegisterDataAccess(DsfSession session) {
		fSession = session;
	}

	public DsfSession getSession() {
		return fSession;
	}

	/**
	 * Runs the request on the session executor and returns the data it completes its monitor
	 * with; null when it fails, the session has ended or the thread is interrupted. Must not be
	 * called on the session executor.
	 */
	public <V> V getData(final Consumer<DataRequestMonitor<V>> request) {
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				request.accept(rm);
			}
		};
		try {
			fSession.getExecutor().execute(query);
			return query.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException | java.util.concurrent.RejectedExecutionException e) {
			return null;
		}
	}
}
