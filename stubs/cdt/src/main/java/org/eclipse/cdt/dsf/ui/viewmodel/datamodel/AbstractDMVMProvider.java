/*
 * Stand-in for CDT's DSF AbstractDMVMProvider: a view-model provider over a DSF session. Its
 * executor is the session's, and every event the session dispatches is handled as a view-model
 * event (nodes that do not care report no flags for it).
 */
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

@SuppressWarnings("restriction")
public abstract class AbstractDMVMProvider extends AbstractVMProvider {

	private final DsfSession fSession;

	/**
	 * The provider's session listener. It is an object of its own, so that a subclass may
	 * register the provider itself for its own handlers.
	 */
	public class SessionEventListener {
		@DsfServiceEventHandler
		public void eventDispatched(Object event) {
			handleEvent(event);
		}
	}

	private final SessionEventListener fSessionListener = new SessionEventListener();

	public AbstractDMVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
		super(adapter, presentationContext);
		fSession = session;
		try {
			session.getExecutor().execute(() -> {
				if (!isDisposed()) {
					session.addServiceEventListener(fSessionListener, null);
				}
			});
		} catch (RejectedExecutionException e) {
			// The session has already ended: no events will come.
		}
	}

	public DsfSession getSession() {
		return fSession;
	}

	@Override
	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	@Override
	public void dispose() {
		try {
			fSession.getExecutor().execute(() -> fSession.removeServiceEventListener(fSessionListener));
		} catch (RejectedExecutionException e) {
			// The session has ended and dropped its listeners.
		}
		super.dispose();
	}
}
