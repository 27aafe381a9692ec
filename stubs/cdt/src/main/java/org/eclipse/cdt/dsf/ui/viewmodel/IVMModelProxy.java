/*
 * Stand-in for CDT's DSF view-model proxy: the model proxy a viewer installs for a root element
 * of a view model; it builds the deltas for the events the provider handles.
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelDelta;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelProxy;

@SuppressWarnings("restriction")
public interface IVMModelProxy extends IModelProxy {

	Object getRootElement();

	/** The delta flags the event calls for anywhere under the root element, 0 for none. */
	int getEventDeltaFlags(Object event);

	/** Builds the delta of the event (null when it changes nothing); on the provider's executor. */
	void createDelta(Object event, DataRequestMonitor<IModelDelta> rm);

	void fireModelChanged(IModelDelta delta);
}
