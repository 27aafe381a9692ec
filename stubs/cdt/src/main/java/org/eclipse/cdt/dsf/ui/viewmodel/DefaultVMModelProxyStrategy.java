/*
 * Stand-in for CDT's DSF DefaultVMModelProxyStrategy: the model proxy of one root element. For
 * an event it asks the root node for the root element's delta, then walks the layout: each
 * child node whose own flags or whose descendants' flags are set adds the deltas of its
 * elements, and the walk goes on beneath every delta a node added for one of its contexts. A
 * node that is its own descendant (a recursive layout) is followed only when recursive nodes
 * are allowed. The viewer expands or selects an element it has not shown yet only through deltas
 * that give their index and child count, so these are filled in on the way to such deltas.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;
import org.eclipse.jface.viewers.TreePath;

@SuppressWarnings("restriction")
public class DefaultVMModelProxyStrategy extends AbstractModelProxy implements IVMModelProxy {

	private final AbstractVMProvider fProvider;
	private final Object fRootElement;
	private boolean fAllowRecursiveVMNodes;

	public DefaultVMModelProxyStrategy(AbstractVMProvider provider, Object rootElement) {
		fProvider = provider;
		fRootElement = rootElement;
	}

	public void setAllowRecursiveVMNodes(boolean allow) {
		fAllowRecursiveVMNodes = allow;
	}

	public AbstractVMProvider getVMProvider() {
		return fProvider;
	}

	@Override
	public Object getRootElement() {
		return fRootElement;
	}

	@Override
	public synchronized void dispose() {
		super.dispose();
		fProvider.removeModelProxy(this);
	}

	@Override
	public int getEventDeltaFlags(Object event) {
		IRootVMNode rootNode = fProvider.getRootVMNode();
		if (rootNode == null || !rootNode.isDeltaEvent(fRootElement, event)) {
			return IModelDelta.NO_CHANGE;
		}
		if (event == AbstractVMProvider.REFRESH_EVENT) {
			return IModelDelta.CONTENT;
		}
		return getSubtreeDeltaFlags(rootNode, event, new HashSet<IVMNode>());
	}

	/** The flags of the node and of all nodes beneath it in the layout. */
	private int getSubtreeDeltaFlags(IVMNode node, Object event, Set<IVMNode> visited) {
		if (!visited.add(node)) {
			return IModelDelta.NO_CHANGE;
		}
		int flags = node.getDeltaFlags(event);
		for (IVMNode child : fProvider.getChildVMNodes(node)) {
			flags |= getSubtreeDeltaFlags(child, event, visited);
		}
		return flags;
	}

	@Override
	public void createDelta(final Object event, final DataRequestMonitor<IModelDelta> rm) {
		final IRootVMNode rootNode = fProvider.getRootVMNode();
		if (rootNode == null) {
			rm.done();
			return;
		}
		rootNode.createRootDelta(fRootElement, event, new DataRequestMonitor<ModelDelta>(fProvider.getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				final ModelDelta rootDelta = getData();
				if (event == AbstractVMProvider.REFRESH_EVENT) {
					rootDelta.setFlags(rootDelta.getFlags() | IModelDelta.CONTENT);
					rm.done(topDelta(rootDelta));
					return;
				}
				List<IVMNode> path = new ArrayList<>();
				path.add(rootNode);
				buildChildDeltas(rootNode, event, rootDelta, path, new RequestMonitor(fProvider.getExecutor(), rm) {
					@Override
					protected void handleSuccess() {
						locate(rootDelta, new RequestMonitor(fProvider.getExecutor(), rm) {
							@Override
							protected void handleSuccess() {
								rm.done(topDelta(rootDelta));
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Gives the deltas that expand or select, and the deltas above them up to the root element's,
	 * their index among their parent's children and their child count: the children of each are
	 * listed (a failed listing leaves them unknown).
	 */
	private void locate(ModelDelta rootDelta, RequestMonitor rm) {
		final Set<ModelDelta> parents = new LinkedHashSet<>();
		addParentsOfFlagged(rootDelta, parents);
		CountingRequestMonitor crm = new CountingRequestMonitor(fProvider.getExecutor(), rm);
		crm.setDoneCount(parents.size());
		for (final ModelDelta parent : parents) {
			List<Object> segments = new ArrayList<>();
			for (IModelDelta d = parent; d != null && d.getParentDelta() != null; d = d.getParentDelta()) {
				segments.add(0, d.getElement());
			}
			fProvider.update(new IChildrenUpdate[] { new LocateUpdate(topDelta(parent).getElement(), new TreePath(segments.toArray()),
					fProvider.getPresentationContext()) {
				@Override
				public void done() {
					if (getStatus().isOK()) {
						parent.setChildCount(fChildren.size());
						for (IModelDelta child : parent.getChildDeltas()) {
							int index = fChildren.indexOf(child.getElement());
							if (index >= 0 && (parents.contains(child) || (child.getFlags() & (IModelDelta.EXPAND | IModelDelta.SELECT)) != 0)) {
								((ModelDelta) child).setIndex(index);
							}
						}
					}
					crm.done();
				}
			} });
		}
	}

	/**
	 * Collects the deltas, but the top one, that expand or are above one that expands or selects;
	 * answers whether the delta or one beneath it expands or selects.
	 */
	private static boolean addParentsOfFlagged(ModelDelta delta, Set<ModelDelta> parents) {
		boolean flagged = (delta.getFlags() & (IModelDelta.EXPAND | IModelDelta.SELECT)) != 0;
		boolean holds = (delta.getFlags() & IModelDelta.EXPAND) != 0;
		for (IModelDelta child : delta.getChildDeltas()) {
			holds |= addParentsOfFlagged((ModelDelta) child, parents);
		}
		if (holds && delta.getParentDelta() != null) {
			parents.add(delta);
		}
		return flagged || holds;
	}

	/** Lists all children of an element in the view, as the viewer asks for them. */
	private abstract static class LocateUpdate implements IChildrenUpdate {
		private final Object fInput;
		private final TreePath fPath;
		private final IPresentationContext fContext;
		final List<Object> fChildren = Collections.synchronizedList(new ArrayList<>());
		private IStatus fStatus = Status.OK_STATUS;

		LocateUpdate(Object input, TreePath path, IPresentationContext context) {
			fInput = input;
			fPath = path;
			fContext = context;
		}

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
			synchronized (fChildren) {
				while (fChildren.size() <= index) {
					fChildren.add(null);
				}
				fChildren.set(index, child);
			}
		}

		@Override
		public IPresentationContext getPresentationContext() {
			return fContext;
		}

		@Override
		public Object getElement() {
			return fPath.getLastSegment();
		}

		@Override
		public TreePath getElementPath() {
			return fPath;
		}

		@Override
		public Object getViewerInput() {
			return fInput;
		}

		@Override
		public void cancel() {
		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public void setStatus(IStatus status) {
			fStatus = status;
		}

		@Override
		public IStatus getStatus() {
			return fStatus;
		}
	}

	private static IModelDelta topDelta(IModelDelta delta) {
		while (delta.getParentDelta() != null) {
			delta = delta.getParentDelta();
		}
		return delta;
	}

	/** Lets the child nodes of node add their deltas under parentDelta, then goes beneath them. */
	private void buildChildDeltas(IVMNode node, final Object event, final ModelDelta parentDelta,
			final List<IVMNode> path, RequestMonitor rm) {
		List<IVMNode> concerned = new ArrayList<>();
		for (IVMNode child : fProvider.getChildVMNodes(node)) {
			if (!fAllowRecursiveVMNodes && path.contains(child)) {
				continue;
			}
			if (getSubtreeDeltaFlags(child, event, new HashSet<IVMNode>()) != IModelDelta.NO_CHANGE) {
				concerned.add(child);
			}
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(fProvider.getExecutor(), rm);
		for (final IVMNode child : concerned) {
			RequestMonitor childRm = new RequestMonitor(fProvider.getExecutor(), crm) {
				@Override
				protected void handleSuccess() {
					buildGrandChildDeltas(child, event, parentDelta, path, crm);
				}
			};
			try {
				child.buildDelta(event, parentDelta, -1, childRm);
			} catch (RuntimeException e) {
				childRm.done(new Status(IStatus.ERROR, "org.eclipse.cdt.dsf.ui", "Failed to build the delta of " + child, e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		crm.setDoneCount(concerned.size());
	}

	/** Goes on beneath each delta that child added for one of its own contexts. */
	private void buildGrandChildDeltas(IVMNode child, Object event, ModelDelta parentDelta, List<IVMNode> path,
			RequestMonitor rm) {
		List<ModelDelta> childDeltas = new ArrayList<>();
		if (fProvider.getChildVMNodes(child).length > 0) {
			for (IModelDelta delta : parentDelta.getChildDeltas()) {
				Object element = delta.getElement();
				if (element instanceof IVMContext && ((IVMContext) element).getVMNode() == child) {
					childDeltas.add((ModelDelta) delta);
				}
			}
		}
		CountingRequestMonitor crm = new CountingRequestMonitor(fProvider.getExecutor(), rm);
		List<IVMNode> childPath = new ArrayList<>(path);
		childPath.add(child);
		for (ModelDelta delta : childDeltas) {
			buildChildDeltas(child, event, delta, childPath, crm);
		}
		crm.setDoneCount(childDeltas.size());
	}
}
