/*
 * Stand-in for CDT's DSF RootVMNode: the root node of a layout whose root element is the viewer
 * input. The root element is the input itself, so the node has no elements under any parent;
 * its delta is the input's delta, with the flags the node reports for the event.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenCountUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IHasChildrenUpdate;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;

@SuppressWarnings("restriction")
public class RootVMNode extends AbstractVMNode implements IRootVMNode {

	public RootVMNode(AbstractVMProvider provider) {
		super(provider);
	}

	@Override
	public void update(IChildrenCountUpdate[] updates) {
		for (IChildrenCountUpdate update : updates) {
			update.setChildCount(0);
			update.done();
		}
	}

	@Override
	public void update(IChildrenUpdate[] updates) {
		for (IChildrenUpdate update : updates) {
			update.done();
		}
	}

	@Override
	public void update(IHasChildrenUpdate[] updates) {
		for (IHasChildrenUpdate update : updates) {
			update.setHasChilren(false);
			update.done();
		}
	}

	@Override
	public boolean isDeltaEvent(Object rootObject, Object event) {
		return true;
	}

	@Override
	public void createRootDelta(Object rootObject, Object event, DataRequestMonitor<ModelDelta> rm) {
		rm.done(new ModelDelta(rootObject, getDeltaFlags(event)));
	}
}
