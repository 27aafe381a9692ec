/*
 * Stand-in for CDT's DSF DataRequestMonitor: a request monitor that also carries the result.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class DataRequestMonitor<V> extends RequestMonitor {

	private V fData;

	public DataRequestMonitor(Executor executor, RequestMonitor parentRequestMonitor) {
		super(executor, parentRequestMonitor);
	}

	public synchronized void setData(V data) {
		fData = data;
	}

	public synchronized V getData() {
		return fData;
	}

	public void done(V data) {
		setData(data);
		done();
	}

	@Override
	public String toString() {
		return super.toString() + " data=" + getData();
	}
}
