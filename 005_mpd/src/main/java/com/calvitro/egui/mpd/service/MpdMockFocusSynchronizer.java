/*
 * Focus synchronizer for MPD sessions. It registers under IGDBFocusSynchronizer so services that
 * look one up find it, but it does no synchronization. sessionSelected does nothing, getFocus
 * reports no focused contexts, and setFocus fails its request with a REQUEST_FAILED error status.
 */
package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.core.MpdPlugin;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.IDsfStatusConstants;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.gdb.internal.service.IGDBFocusSynchronizer;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class MpdMockFocusSynchronizer extends AbstractDsfService implements IGDBFocusSynchronizer {
	
	public MpdMockFocusSynchronizer(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return MpdPlugin.getBundleContext();
	}
	
    @Override
    public void initialize(final RequestMonitor requestMonitor) {
        super.initialize(
            new ImmediateRequestMonitor(requestMonitor) {
                @Override
                protected void handleSuccess() {
                	// Registration waits for the base initialization to succeed. A base failure
                	// reaches requestMonitor through the wrapping monitor.
                	doInitialize(requestMonitor);
                }});
    }
    
    private void doInitialize(RequestMonitor requestMonitor) {
        register(new String[]{IGDBFocusSynchronizer.class.getName()}, new Hashtable<String,String>());
        requestMonitor.done();
    }
    
    @Override
	public void sessionSelected() {}

	@Override
	public IDMContext[] getFocus() {
		// A new empty array on each call, so callers always see no focus.
		return new IDMContext[0];
	}
	
	@Override
	public void setFocus(IDMContext[] focus, RequestMonitor rm) {
		// The request fails with an ERROR status and is then completed, so the caller's error
		// handling runs rather than leaving the request pending.
		rm.setStatus(new Status(IStatus.ERROR, MpdPlugin.PLUGIN_ID, IDsfStatusConstants.REQUEST_FAILED, "Unsupported - MPD has its own synchronization method", null));
		rm.done();
	}

}
