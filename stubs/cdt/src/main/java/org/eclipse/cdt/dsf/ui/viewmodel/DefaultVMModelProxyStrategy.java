/*
 * Stand-in for CDT's DSF DefaultVMModelProxyStrategy: the model proxy of one root element. For
 * an event it asks the root node for the root element's delta, then walks the layout: each
 * child node whose own flags or whose descendants' flags are set adds the deltas of its
 * elements, and the walk goes on beneath every delta a node added for one of its contexts. A
 * node that is its own descendant (a recursive layout) is followed only when recursive nodes
 * are allowed.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.dsf.concurrent.CountingRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;
import org.eclipse.debug.internal.ui.viewers.provisional.AbstractModelProxy;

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
						rm.done(topDelta(rootDelta));
					}
				});
			}
		});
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
