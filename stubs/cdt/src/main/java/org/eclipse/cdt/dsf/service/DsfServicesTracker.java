/*
 * Stand-in for CDT's DsfServicesTracker: finds the services of one session by the class name
 * they were registered under. Services are found whichever bundle registered them, so the
 * bundle context given is not needed for the lookup.
 */
package org.eclipse.cdt.dsf.service;

import org.eclipse.cdt.dsf.concurrent.ThreadSafe;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

@ThreadSafe
public class DsfServicesTracker {

	private final String fSessionId;
	private volatile boolean fDisposed;

	public DsfServicesTracker(BundleContext bundleContext, String sessionId) {
		fSessionId = sessionId;
	}

	public String getSessionId() {
		return fSessionId;
	}

	public <V> V getService(Class<V> serviceClass) {
		return getService(serviceClass, null);
	}

	/**
	 * The first service of the session registered under the class whose properties match the
	 * (OSGi syntax) filter, or null; null too once the tracker is disposed or the session ended.
	 */
	public <V> V getService(Class<V> serviceClass, String filter) {
		DsfSession session = DsfSession.getSession(fSessionId);
		if (fDisposed || session == null) {
			return null;
		}
		Filter f = null;
		if (filter != null) {
			try {
				f = FrameworkUtil.createFilter(filter);
			} catch (InvalidSyntaxException e) {
				throw new IllegalArgumentException(e);
			}
		}
		Object service = session.getService(serviceClass.getName(), f);
		return serviceClass.isInstance(service) ? serviceClass.cast(service) : null;
	}

	public void dispose() {
		fDisposed = true;
	}
}
