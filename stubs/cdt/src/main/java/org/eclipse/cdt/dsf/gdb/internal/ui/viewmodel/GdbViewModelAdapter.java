/*
 * Stand-in for DSF-GDB's view-model adapter: the view-model adapter of a GDB session. It makes
 * the Debug view's provider (LaunchVMProvider) and is a listener of the session's events, so
 * that a subclass's @DsfServiceEventHandler methods are called.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.launch.LaunchVMProvider;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.IDebugUIConstants;

@SuppressWarnings("restriction")
public class GdbViewModelAdapter extends AbstractVMAdapter {

	private final DsfSession fSession;
	private final SteppingController fSteppingController;

	public GdbViewModelAdapter(DsfSession session, SteppingController steppingController) {
		fSession = session;
		fSteppingController = steppingController;
		try {
			session.getExecutor().execute(() -> {
				if (!isDisposed()) {
					session.addServiceEventListener(GdbViewModelAdapter.this, null);
				}
			});
		} catch (RejectedExecutionException e) {
			// The session has already ended: no events will come.
		}
	}

	public DsfSession getSession() {
		return fSession;
	}

	public SteppingController getSteppingController() {
		return fSteppingController;
	}

	@Override
	protected IVMProvider createViewModelProvider(IPresentationContext context) {
		if (IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId())) {
			return new LaunchVMProvider(this, context, fSession);
		}
		return null;
	}

	@Override
	public void dispose() {
		try {
			fSession.getExecutor().execute(() -> fSession.removeServiceEventListener(GdbViewModelAdapter.this));
		} catch (RejectedExecutionException e) {
			// The session has ended and dropped its listeners.
		}
		super.dispose();
	}
}
