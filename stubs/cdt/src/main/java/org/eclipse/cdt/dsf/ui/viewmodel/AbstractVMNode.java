/*
 * Stand-in for CDT's DSF AbstractVMNode: base of the view-model nodes. By default an event the
 * node reports flags for refreshes the content of the parent element.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;

@SuppressWarnings("restriction")
public abstract class AbstractVMNode implements IVMNode {

	private final AbstractVMProvider fProvider;
	private volatile boolean fDisposed;

	public AbstractVMNode(AbstractVMProvider provider) {
		fProvider = provider;
	}

	@Override
	public AbstractVMProvider getVMProvider() {
		return fProvider;
	}

	@Override
	public int getDeltaFlags(Object event) {
		return IModelDelta.NO_CHANGE;
	}

	@Override
	public void buildDelta(Object event, ModelDelta parentDelta, int nodeOffset, RequestMonitor rm) {
		if (getDeltaFlags(event) != IModelDelta.NO_CHANGE) {
			parentDelta.setFlags(parentDelta.getFlags() | IModelDelta.CONTENT);
		}
		rm.done();
	}

	@Override
	public void dispose() {
		fDisposed = true;
	}

	public boolean isDisposed() {
		return fDisposed;
	}
}
