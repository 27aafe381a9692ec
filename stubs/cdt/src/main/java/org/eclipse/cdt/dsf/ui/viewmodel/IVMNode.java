/*
 * Stand-in for CDT's DSF view-model node: one level of a view model's layout. Under a parent
 * element (the element of the updates it gets) a node lists its own elements, indexed from 0;
 * the provider places the elements of sibling nodes one after the other. When the provider
 * handles an event, the node tells which model delta flags its elements need and adds their
 * deltas.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;

@SuppressWarnings("restriction")
public interface IVMNode extends IElementContentProvider {

	IVMProvider getVMProvider();

	/**
	 * The IModelDelta flags the event calls for on this node's elements, NO_CHANGE (0) when it
	 * does not concern them.
	 */
	int getDeltaFlags(Object event);

	/**
	 * Adds to parentDelta (whose element is the parent of this node's elements) a delta for each
	 * of this node's elements that the event concerns, with the flags they need. A node whose
	 * child nodes need deltas adds its concerned elements even with NO_CHANGE, so that the child
	 * nodes can add theirs beneath. nodeOffset is the index of this node's first element among
	 * the parent's children, -1 when unknown. Called on the provider's executor; rm is completed
	 * when the deltas are added.
	 */
	void buildDelta(Object event, ModelDelta parentDelta, int nodeOffset, RequestMonitor rm);

	void dispose();
}
