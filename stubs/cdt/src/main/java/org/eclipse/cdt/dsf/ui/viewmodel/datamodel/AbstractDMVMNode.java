/*
 * Stand-in for CDT's DSF AbstractDMVMNode: base of the view-model nodes whose elements stand for
 * data-model contexts of a DSF session. A subclass lists its contexts on the session executor in
 * updateElementsInSessionThread (typically through fillUpdateWithVMContexts); counts and
 * has-children answers are derived from that list unless the subclass answers them itself.
 * The elements (DMVMContext) adapt, beside the view-model adapter and the node, to their DM
 * context and to the session's model adapters.
 */
package org.eclipse.cdt.dsf.ui.viewmodel.datamodel;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.internal.ui.DsfUIPlugin;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.TreePath;

@SuppressWarnings("restriction")
public abstract class AbstractDMVMNode extends AbstractVMNode {

	/** The element of a DM context. Equal for the same node and equal DM contexts. */
	protected class DMVMContext extends AbstractVMContext implements IDMVMContext {
		private final IDMContext fDmc;

		public DMVMContext(IDMContext dmc) {
			super(AbstractDMVMNode.this);
			fDmc = dmc;
		}

		@Override
		public IDMContext getDMContext() {
			return fDmc;
		}

		@Override
		public <T> T getAdapter(Class<T> adapter) {
			T result = super.getAdapter(adapter);
			if (result != null) {
				return result;
			}
			if (adapter.isInstance(fDmc)) {
				return adapter.cast(fDmc);
			}
			DsfSession session = DsfSession.getSession(fDmc.getSessionId());
			Object modelAdapter = session != null ? session.getModelAdapter(adapter) : null;
			if (adapter.isInstance(modelAdapter)) {
				return adapter.cast(modelAdapter);
			}
			return fDmc.getAdapter(adapter);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof AbstractDMVMNode.DMVMContext && ((DMVMContext) obj).getVMNode() == getVMNode()
					&& ((DMVMContext) obj).fDmc.equals(fDmc);
		}

		@Override
		public int hashCode() {
			return fDmc.hashCode();
		}

		@Override
		public String toString() {
			return fDmc.toString();
		}
	}

	private final DsfSession fSession;
	private final DsfServicesTracker fServicesTracker;

	public AbstractDMVMNode(AbstractVMProvider provider, DsfSession session) {
		super(provider);
		fSession = session;
		fServicesTracker = new DsfServicesTracker(DsfUIPlugin.getBundleContext(), session.getId());
	}

	public DsfSession getSession() {
		return fSession;
	}

	public DsfExecutor getExecutor() {
		return fSession.getExecutor();
	}

	protected DsfServicesTracker getServicesTracker() {
		return fServicesTracker;
	}

	@Override
	public void dispose() {
		fServicesTracker.dispose();
		super.dispose();
	}

	/**
	 * Lists this node's elements under update.getElement(), at indices update.getOffset() ..
	 * getOffset() + getLength() - 1 of the node's own list; runs on the session executor and
	 * must call update.done().
	 */
	protected abstract void updateElementsInSessionThread(IChildrenUpdate update);

	/** Sets the elements of the DM contexts that fall in the update's range (not done()). */
	protected void fillUpdateWithVMContexts(IChildrenUpdate update, IDMContext[] dmcs) {
		int end = update.getLength() < 0 ? dmcs.length : (int) Math.min(dmcs.length, (long) update.getOffset() + update.getLength());
		for (int i = Math.max(0, update.getOffset()); i < end; i++) {
			update.setChild(createVMContext(dmcs[i]), i);
		}
	}

	protected IDMVMContext createVMContext(IDMContext dmc) {
		return new DMVMContext(dmc);
	}

	/**
	 * The nearest context of the given type held by an element of the path (from its end) or,
	 * failing that, by the viewer input: its DM context or one of that context's ancestors.
	 */
	protected <T extends IDMContext> T findDmcInPath(Object viewerInput, TreePath path, Class<T> dmcType) {
		for (int i = path != null ? path.getSegmentCount() - 1 : -1; i >= 0; i--) {
			T dmc = dmcOf(path.getSegment(i), dmcType);
			if (dmc != null) {
				return dmc;
			}
		}
		return dmcOf(viewerInput, dmcType);
	}

	private static <T extends IDMContext> T dmcOf(Object element, Class<T> dmcType) {
		return element instanceof IDMVMContext ? DMContexts.getAncestorOfType(((IDMVMContext) element).getDMContext(), dmcType) : null;
	}

	/** Completes an update that could not be served, with an error status. */
	protected void handleFailedUpdate(IViewerUpdate update) {
		update.setStatus(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", "Session " + fSession.getId() //$NON-NLS-1$ //$NON-NLS-2$
				+ " can no longer serve " + update.getElement())); //$NON-NLS-1$
		update.done();
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (final IChildrenUpdate update : updates) {
			runInSessionThread(update, () -> updateElementsInSessionThread(update));
		}
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (final IChildrenCountUpdate update : updates) {
			runInSessionThread(update, () -> listAllElements(update, count -> {
				update.setChildCount(count);
				update.done();
			}));
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (final IHasChildrenUpdate update : updates) {
			runInSessionThread(update, () -> listAllElements(update, count -> {
				update.setHasChilren(count > 0);
				update.done();
			}));
		}
	}

	private void runInSessionThread(IViewerUpdate update, Runnable runnable) {
		if (isDisposed()) {
			handleFailedUpdate(update);
			return;
		}
		try {
			getExecutor().execute(runnable);
		} catch (RejectedExecutionException e) {
			handleFailedUpdate(update);
		}
	}

	/** Lists all elements of the node under the update's element and reports how many there are. */
	private void listAllElements(final IViewerUpdate client, final java.util.function.IntConsumer count) {
		final AtomicInteger size = new AtomicInteger();
		updateElementsInSessionThread(new IChildrenUpdate() {
			private IStatus fStatus = Status.OK_STATUS;
			private boolean fDone;

			@Override
			public int getOffset() {
				return 0;
			}

			@Override
			public int getLength() {
				return Integer.MAX_VALUE;
			}

			@Override
			public void setChild(Object child, int index) {
				size.accumulateAndGet(index + 1, Math::max);
			}

			@Override
			public IPresentationContext getPresentationContext() {
				return client.getPresentationContext();
			}

			@Override
			public Object getElement() {
				return client.getElement();
			}

			@Override
			public TreePath getElementPath() {
				return client.getElementPath();
			}

			@Override
			public Object getViewerInput() {
				return client.getViewerInput();
			}

			@Override
			public synchronized void done() {
				if (fDone) {
					return;
				}
				fDone = true;
				if (!fStatus.isOK()) {
					client.setStatus(fStatus);
				}
				count.accept(size.get());
			}

			@Override
			public void cancel() {
				client.cancel();
			}

			@Override
			public boolean isCanceled() {
				return client.isCanceled();
			}

			@Override
			public synchronized void setStatus(IStatus status) {
				fStatus = status;
			}

			@Override
			public synchronized IStatus getStatus() {
				return fStatus;
			}
		});
	}
}
