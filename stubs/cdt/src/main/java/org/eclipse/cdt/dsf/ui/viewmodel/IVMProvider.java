/*
 * Stand-in for CDT's DSF view-model provider: the view model of one view (presentation
 * context). It holds the layout of nodes, answers the viewer's content requests through them,
 * creates the model proxies and turns the events it handles into model deltas.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.debug.internal.ui.viewers.model.provisional.IColumnPresentationFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IElementContentProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;

@SuppressWarnings("restriction")
public interface IVMProvider extends IElementContentProvider, IModelProxyFactory, IColumnPresentationFactory,
		IViewerInputProvider {

	AbstractVMAdapter getVMAdapter();

	IPresentationContext getPresentationContext();

	IRootVMNode getRootVMNode();

	/** The child nodes of the given node in the layout; empty for a node not in the layout. */
	IVMNode[] getChildVMNodes(IVMNode node);

	/** Turns the event into model deltas for the viewer; may be called from any thread. */
	void handleEvent(Object event);

	/** Makes the viewer fetch the whole content again. */
	void refresh();

	boolean isDisposed();

	void dispose();
}
