/*
 * Stand-in for CDT's GDB focus synchronizer: the thread the UI selects becomes the debugger's
 * selected thread (-thread-select), so its console commands act on it.
 */
package org.eclipse.cdt.dsf.gdb.internal.service;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIExecutionDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class GDBFocusSynchronizer extends AbstractDsfService implements IGDBFocusSynchronizer {

	private IDMContext[] fFocus = new IDMContext[0];

	public GDBFocusSynchronizer(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return FrameworkUtil.getBundle(GDBFocusSynchronizer.class).getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				register(new String[] { IGDBFocusSynchronizer.class.getName(), GDBFocusSynchronizer.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	/** Selects the focus again in the debugger, which another session's selection may have changed. */
	@Override
	public void sessionSelected() {
		setFocus(fFocus, new RequestMonitor(getExecutor(), null));
	}

	@Override
	public IDMContext[] getFocus() {
		return fFocus;
	}

	@Override
	public void setFocus(IDMContext[] focus, RequestMonitor rm) {
		fFocus = focus;
		// Only the first focus context with a thread ancestor is acted on, by a -thread-select; in
		// this stub a selected stack frame is not passed on to the debugger, unlike CDT, which
		// also selects the frame.
		for (IDMContext ctx : focus) {
			IMIExecutionDMContext thread = DMContexts.getAncestorOfType(ctx, IMIExecutionDMContext.class);
			if (thread != null) {
				IMICommandControl control = getServicesTracker().getService(IMICommandControl.class);
				control.queueCommand(control.getCommandFactory().createMIThreadSelect(thread, thread.getThreadId()),
						new DataRequestMonitor<MIInfo>(getExecutor(), rm));
				return;
			}
		}
		rm.done();
	}
}
