/*
 * Stand-in for CDT's DSF AbstractVMContext: base of the elements a view model puts into a
 * viewer. It adapts to the view-model adapter first (content, model proxies, columns, viewer
 * input), then to its node (labels and whatever else the node implements).
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

public abstract class AbstractVMContext implements IVMContext {

	protected final IVMNode fNode;

	public AbstractVMContext(IVMNode node) {
		fNode = node;
	}

	@Override
	public IVMNode getVMNode() {
		return fNode;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		AbstractVMAdapter vmAdapter = fNode.getVMProvider().getVMAdapter();
		if (adapter.isInstance(vmAdapter)) {
			return adapter.cast(vmAdapter);
		}
		if (adapter.isInstance(fNode)) {
			return adapter.cast(fNode);
		}
		return null;
	}

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();
}
