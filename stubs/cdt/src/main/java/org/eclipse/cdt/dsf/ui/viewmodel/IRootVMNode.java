/*
 * Stand-in for CDT's DSF root view-model node: the node of a layout that stands for the root
 * element of a model proxy (the viewer input, or the launch in the Debug view). Its child nodes
 * supply the root element's children.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ModelDelta;

@SuppressWarnings("restriction")
public interface IRootVMNode extends IVMNode {

	/** Whether the event may change anything under the given root element. */
	boolean isDeltaEvent(Object rootObject, Object event);

	/**
	 * Creates the delta of the root element, nested in the deltas of its ancestors up to the
	 * viewer input, and returns (in rm) the delta of the root element itself.
	 */
	void createRootDelta(Object rootObject, Object event, DataRequestMonitor<ModelDelta> rm);
}
