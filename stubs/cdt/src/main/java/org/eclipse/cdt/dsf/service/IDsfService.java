/*
 * Stand-in for CDT's DSF IDsfService: a service of one DSF session, started and stopped
 * asynchronously on the session executor.
 */
package org.eclipse.cdt.dsf.service;

import java.util.Dictionary;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;

/**
 * Lacks getServiceFilter and getStartupNumber, unlike CDT's interface.
 */
public interface IDsfService {

	/** Service property naming the session a service belongs to. */
	String PROP_SESSION_ID = "org.eclipse.cdt.dsf.service.IService.session_id";

	DsfExecutor getExecutor();

	DsfSession getSession();

	/** The properties the service was registered with (session id, class names). */
	@SuppressWarnings("rawtypes")
	Dictionary getProperties();

	void initialize(RequestMonitor requestMonitor);

	void shutdown(RequestMonitor requestMonitor);
}
