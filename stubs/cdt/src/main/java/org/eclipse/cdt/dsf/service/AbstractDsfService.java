/*
 * Stand-in for CDT's AbstractDsfService: base of DSF services. initialize() prepares the
 * services tracker; register() puts the service in its session's registry under the class
 * names given (a later call adds names), with the session id among its properties;
 * shutdown() unregisters it and disposes the tracker.
 */
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;
import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.osgi.framework.BundleContext;

public abstract class AbstractDsfService implements IDsfService {

	private final DsfSession fSession;
	private DsfServicesTracker fTracker;
	private Dictionary<String, Object> fProperties = new Hashtable<String, Object>();
	private boolean fRegistered;

	public AbstractDsfService(DsfSession session) {
		fSession = session;
		fProperties.put(PROP_SESSION_ID, session.getId());
	}

	protected abstract BundleContext getBundleContext();

	@Override
	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	@Override
	public DsfSession getSession() {
		return fSession;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Dictionary getProperties() {
		return fProperties;
	}

	public DsfServicesTracker getServicesTracker() {
		if (fTracker == null) {
			fTracker = new DsfServicesTracker(getBundleContext(), fSession.getId());
		}
		return fTracker;
	}

	@Override
	public void initialize(RequestMonitor rm) {
		getServicesTracker();
		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		unregister();
		if (fTracker != null) {
			fTracker.dispose();
			fTracker = null;
		}
		rm.done();
	}

	protected void register(String[] classes, Dictionary<String, String> properties) {
		fProperties = fSession.registerService(classes, this, properties);
		fRegistered = true;
	}

	protected void unregister() {
		if (fRegistered) {
			fSession.unregisterService(this);
			fRegistered = false;
		}
	}

	public boolean isRegistered() {
		return fRegistered;
	}
}
