/*
 * Stand-in for CDT's GDB hardware-and-OS service: registered for the session, it holds nothing the
 * project reads.
 */
package org.eclipse.cdt.dsf.gdb.service;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class GDBHardwareAndOS extends AbstractDsfService implements IGDBHardwareAndOS {

	public GDBHardwareAndOS(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(GDBHardwareAndOS.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				// This stub only registers. CDT's service also reads CPU and core data from the
				// debugger.
				register(new String[] { IGDBHardwareAndOS.class.getName(), GDBHardwareAndOS.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}
}
