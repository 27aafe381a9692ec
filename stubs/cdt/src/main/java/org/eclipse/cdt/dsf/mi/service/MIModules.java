/*
 * Stand-in for CDT's MI modules service: registered for the session,
 * it holds nothing the project reads.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IModules;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Unlike CDT's MIModules, this stub only registers itself and answers none of the module queries.
 */
public class MIModules extends AbstractDsfService implements IModules {

	public MIModules(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIModules.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				register(new String[] { IModules.class.getName(), MIModules.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}
}
