/*
 * Stand-in for CDT's MI disassembly service: registered for the session,
 * it holds nothing the project reads.
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Unlike CDT's MIDisassembly, which disassembles through the backend, this stub only registers
 * itself and serves no instructions.
 */
public class MIDisassembly extends AbstractDsfService implements IDisassembly {

	public MIDisassembly(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(MIDisassembly.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				register(new String[] { IDisassembly.class.getName(), MIDisassembly.class.getName() }, new Hashtable<String, String>());
				rm.done();
			}
		});
	}
}
