/*
 * Stand-in for CDT's DSF AbstractVMProvider: the view model of one view. It keeps the layout (a
 * root node and the child nodes of each node), answers the viewer's content requests by asking
 * the child nodes of the element's node (whose elements follow one another), creates the model
 * proxies, and turns each event it handles into deltas on its executor, one event at a time;
 * events that arrive meanwhile wait in a queue, where a newer event may make older ones
 * needless (canSkipHandlingEvent).
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentation;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerUpdate;
import org.eclipse.jface.viewers.TreePath;

@SuppressWarnings("restriction")
public abstract class AbstractVMProvider implements IVMProvider {

	/** The event refresh() handles: every proxy refreshes the content of its root element. */
	static final Object REFRESH_EVENT = new Object() {
		@Override
		public String toString() {
			return "Refresh"; //$NON-NLS-1$
		}
	};

	private static final IVMNode[] NO_NODES = new IVMNode[0];

	private final AbstractVMAdapter fVMAdapter;
	private final IPresentationContext fPresentationContext;
	private volatile IRootVMNode fRootNode;
	private final Map<IVMNode, IVMNode[]> fChildNodes = new ConcurrentHashMap<>();
	private final List<IVMModelProxy> fModelProxies = new CopyOnWriteArrayList<>();
	private volatile boolean fDisposed;

	// Confined to the executor.
	private final LinkedList<Object> fEventQueue = new LinkedList<>();
	private boolean fEventInProgress;

	public AbstractVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext) {
		fVMAdapter = adapter;
		fPresentationContext = presentationContext;
	}

	/** The executor on which nodes build deltas and the event queue is kept. */
	public abstract Executor getExecutor();

	@Override
	public AbstractVMAdapter getVMAdapter() {
		return fVMAdapter;
	}

	@Override
	public IPresentationContext getPresentationContext() {
		return fPresentationContext;
	}

	@Override
	public boolean isDisposed() {
		return fDisposed;
	}

	@Override
	public void dispose() {
		fDisposed = true;
		for (IModelProxy proxy : fModelProxies) {
			proxy.dispose();
		}
		fModelProxies.clear();
		clearNodes(true);
	}

	// ---- layout ----

	@Override
	public IRootVMNode getRootVMNode() {
		return fRootNode;
	}

	public void setRootNode(IRootVMNode rootNode) {
		fRootNode = rootNode;
		fChildNodes.putIfAbsent(rootNode, NO_NODES);
	}

	public void addChildNodes(IVMNode parentNode, IVMNode[] childNodes) {
		IVMNode[] existing = fChildNodes.getOrDefault(parentNode, NO_NODES);
		IVMNode[] all = new IVMNode[existing.length + childNodes.length];
		System.arraycopy(existing, 0, all, 0, existing.length);
		System.arraycopy(childNodes, 0, all, existing.length, childNodes.length);
		fChildNodes.put(parentNode, all);
		for (IVMNode child : childNodes) {
			fChildNodes.putIfAbsent(child, NO_NODES);
		}
	}

	@Override
	public IVMNode[] getChildVMNodes(IVMNode node) {
		return node != null ? fChildNodes.getOrDefault(node, NO_NODES) : NO_NODES;
	}

	/** All nodes of the layout. */
	public IVMNode[] getAllVMNodes() {
		return fChildNodes.keySet().toArray(NO_NODES);
	}

	/** Empties the layout, disposing its nodes. */
	public void clearNodes() {
		clearNodes(true);
	}

	public void clearNodes(boolean disposeNodes) {
		IVMNode[] nodes = getAllVMNodes();
		fChildNodes.clear();
		fRootNode = null;
		if (disposeNodes) {
			for (IVMNode node : nodes) {
				node.dispose();
			}
		}
	}

	/**
	 * The node whose child nodes give the children of the update's element: the element's own
	 * node when it is one of this provider's contexts, else (the root element) the root node.
	 */
	private IVMNode[] getChildVMNodes(IViewerUpdate update) {
		Object element = update.getElement();
		IVMNode node = fRootNode;
		if (element instanceof IVMContext && ((IVMContext) element).getVMNode().getVMProvider() == this) {
			node = ((IVMContext) element).getVMNode();
		}
		return getChildVMNodes(node);
	}

	// ---- content ----

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (final IChildrenCountUpdate update : updates) {
			countElements(update, getChildVMNodes(update), counts -> {
				int total = 0;
				for (int count : counts) {
					total += count;
				}
				update.setChildCount(total);
				update.done();
			});
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (final IHasChildrenUpdate update : updates) {
			final IVMNode[] nodes = getChildVMNodes(update);
			final AtomicBoolean hasChildren = new AtomicBoolean();
			final Runnable done = whenAllDone(update, nodes.length, () -> {
				update.setHasChilren(hasChildren.get());
				update.done();
			});
			for (IVMNode node : nodes) {
				node.update(new IHasChildrenUpdate[] { new NodeHasChildrenUpdate(update, done) {
					@Override
					public void setHasChilren(boolean has) {
						if (has) {
							hasChildren.set(true);
						}
					}
				} });
			}
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (final IChildrenUpdate update : updates) {
			final IVMNode[] nodes = getChildVMNodes(update);
			if (nodes.length == 1) {
				nodes[0].update(new IChildrenUpdate[] {
						new NodeChildrenUpdate(update, 0, update.getOffset(), update.getLength(), update::done) });
				continue;
			}
			countElements(update, nodes, counts -> {
				// Each node serves the part of the requested range that falls among its elements.
				int end = update.getOffset() + update.getLength();
				List<IVMNode> servingNodes = new ArrayList<>();
				List<int[]> ranges = new ArrayList<>();
				int nodeOffset = 0;
				for (int i = 0; i < nodes.length; i++) {
					int from = Math.max(update.getOffset(), nodeOffset);
					int to = Math.min(end, nodeOffset + counts[i]);
					if (from < to) {
						servingNodes.add(nodes[i]);
						ranges.add(new int[] { nodeOffset, from - nodeOffset, to - from });
					}
					nodeOffset += counts[i];
				}
				Runnable done = whenAllDone(update, servingNodes.size(), update::done);
				for (int i = 0; i < servingNodes.size(); i++) {
					int[] range = ranges.get(i);
					servingNodes.get(i).update(new IChildrenUpdate[] {
							new NodeChildrenUpdate(update, range[0], range[1], range[2], done) });
				}
			});
		}
	}

	/** Asks each node for the number of its elements under the update's element. */
	private void countElements(IViewerUpdate update, IVMNode[] nodes, Consumer<int[]> result) {
		final int[] counts = new int[nodes.length];
		Runnable done = whenAllDone(update, nodes.length, () -> result.accept(counts));
		for (int i = 0; i < nodes.length; i++) {
			final int index = i;
			nodes[i].update(new IChildrenCountUpdate[] { new NodeChildrenCountUpdate(update, done) {
				@Override
				public void setChildCount(int count) {
					counts[index] = count;
				}
			} });
		}
	}

	/** A callback that runs whenDone once it was called count times (at once for 0). */
	private static Runnable whenAllDone(IViewerUpdate update, int count, Runnable whenDone) {
		if (count == 0) {
			whenDone.run();
			return () -> {
			};
		}
		AtomicInteger pending = new AtomicInteger(count);
		return () -> {
			if (pending.decrementAndGet() == 0) {
				whenDone.run();
			}
		};
	}

	/** A node's share of a viewer update: reads from the viewer's update, reports through done. */
	private static class NodeUpdate implements IViewerUpdate {
		final IViewerUpdate fClient;
		private final Runnable fDone;
		private volatile boolean fCanceled;
		private IStatus fStatus = Status.OK_STATUS;
		private final AtomicBoolean fCompleted = new AtomicBoolean();

		NodeUpdate(IViewerUpdate client, Runnable done) {
			fClient = client;
			fDone = done;
		}

		@Override
		public IPresentationContext getPresentationContext() {
			return fClient.getPresentationContext();
		}

		@Override
		public Object getElement() {
			return fClient.getElement();
		}

		@Override
		public TreePath getElementPath() {
			return fClient.getElementPath();
		}

		@Override
		public Object getViewerInput() {
			return fClient.getViewerInput();
		}

		@Override
		public void done() {
			if (fCompleted.compareAndSet(false, true)) {
				if (!fStatus.isOK()) {
					fClient.setStatus(fStatus);
				}
				fDone.run();
			}
		}

		@Override
		public void cancel() {
			fCanceled = true;
		}

		@Override
		public boolean isCanceled() {
			return fCanceled || fClient.isCanceled();
		}

		@Override
		public void setStatus(IStatus status) {
			fStatus = status;
		}

		@Override
		public IStatus getStatus() {
			return fStatus;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + " for " + fClient; //$NON-NLS-1$
		}
	}

	private abstract static class NodeChildrenCountUpdate extends NodeUpdate implements IChildrenCountUpdate {
		NodeChildrenCountUpdate(IViewerUpdate client, Runnable done) {
			super(client, done);
		}
	}

	private abstract static class NodeHasChildrenUpdate extends NodeUpdate implements IHasChildrenUpdate {
		NodeHasChildrenUpdate(IViewerUpdate client, Runnable done) {
			super(client, done);
		}
	}

	/** Asks a node for its elements offset..offset+length-1; they go to the viewer shifted by nodeOffset. */
	private static class NodeChildrenUpdate extends NodeUpdate implements IChildrenUpdate {
		private final int fNodeOffset;
		private final int fOffset;
		private final int fLength;

		NodeChildrenUpdate(IChildrenUpdate client, int nodeOffset, int offset, int length, Runnable done) {
			super(client, done);
			fNodeOffset = nodeOffset;
			fOffset = offset;
			fLength = length;
		}

		@Override
		public int getOffset() {
			return fOffset;
		}

		@Override
		public int getLength() {
			return fLength;
		}

		@Override
		public void setChild(Object child, int index) {
			if (index >= fOffset && index < fOffset + fLength) {
				((IChildrenUpdate) fClient).setChild(child, fNodeOffset + index);
			}
		}
	}

	// ---- columns, input, proxies ----

	@Override
	public IColumnPresentation createColumnPresentation(IPresentationContext context, Object element) {
		return null;
	}

	@Override
	public String getColumnPresentationId(IPresentationContext context, Object element) {
		return null;
	}

	/** By default the viewer's input is the element selected in the debug context. */
	@Override
	public void update(IViewerInputUpdate update) {
		update.setInputElement(update.getElement());
		update.done();
	}

	@Override
	public IModelProxy createModelProxy(Object element, IPresentationContext context) {
		IVMModelProxy proxy = createModelProxyStrategy(element);
		fModelProxies.add(proxy);
		return proxy;
	}

	/** Makes the proxy for a root element; every proxy of this provider is made here. */
	protected IVMModelProxy createModelProxyStrategy(Object rootElement) {
		return new DefaultVMModelProxyStrategy(this, rootElement);
	}

	/** The installed proxies. */
	protected List<IVMModelProxy> getActiveModelProxies() {
		return fModelProxies;
	}

	void removeModelProxy(IVMModelProxy proxy) {
		fModelProxies.remove(proxy);
	}

	// ---- events ----

	@Override
	public void refresh() {
		handleEvent(REFRESH_EVENT);
	}

	@Override
	public void handleEvent(final Object event) {
		Executor executor = getExecutor();
		if (executor instanceof DsfExecutor && ((DsfExecutor) executor).isInExecutorThread()) {
			queueEvent(event);
			return;
		}
		try {
			executor.execute(() -> queueEvent(event));
		} catch (RejectedExecutionException e) {
			// The session is gone: there is nothing left to show changes of.
		}
	}

	private void queueEvent(Object event) {
		if (isDisposed()) {
			return;
		}
		if (fEventInProgress) {
			skipQueuedEvents(event, fEventQueue);
			fEventQueue.add(event);
		} else {
			processEvent(event);
		}
	}

	/**
	 * Drops from the queue (oldest first) the waiting events that the new event makes needless.
	 */
	protected void skipQueuedEvents(Object newEvent, LinkedList<Object> queue) {
		for (Iterator<Object> it = queue.iterator(); it.hasNext();) {
			if (canSkipHandlingEvent(newEvent, it.next())) {
				it.remove();
			}
		}
	}

	/** Whether handling newEvent also covers eventToSkip, which is still waiting. */
	protected boolean canSkipHandlingEvent(Object newEvent, Object eventToSkip) {
		return false;
	}

	private void processEvent(final Object event) {
		fEventInProgress = true;
		List<IVMModelProxy> proxies = new ArrayList<>();
		for (IVMModelProxy proxy : fModelProxies) {
			if (!proxy.isDisposed() && proxy.getEventDeltaFlags(event) != IModelDelta.NO_CHANGE) {
				proxies.add(proxy);
			}
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(getExecutor(), null) {
			@Override
			protected void handleCompleted() {
				fEventInProgress = false;
				if (!fEventQueue.isEmpty() && !isDisposed()) {
					processEvent(fEventQueue.removeFirst());
				}
			}
		};
		for (final IVMModelProxy proxy : proxies) {
			DataRequestMonitor<IModelDelta> rm = new DataRequestMonitor<IModelDelta>(getExecutor(), crm) {
				@Override
				protected void handleSuccess() {
					if (getData() != null && !proxy.isDisposed()) {
						proxy.fireModelChanged(getData());
					}
					super.handleSuccess();
				}
			};
			try {
				proxy.createDelta(event, rm);
			} catch (RuntimeException e) {
				// A failing node must not stall the events queued behind this one.
				rm.done(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", "Failed to build the delta of " + event, e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		crm.setDoneCount(proxies.size());
	}
}
