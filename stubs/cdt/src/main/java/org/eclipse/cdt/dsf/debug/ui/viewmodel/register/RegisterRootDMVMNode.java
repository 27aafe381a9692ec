/*
 * Stand-in for CDT's DSF RegisterRootDMVMNode: the root node of a register view's layout; its
 * root element is the view's input, which stands for the selected frame or execution context.
 * A data-model event concerns the input when its context and the input's context are in one
 * line of descent (the same processor, its thread, its frame, or the whole session); events
 * about other contexts leave the view alone.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.register;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMEvent;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;
import org.eclipse.cdt.dsf.ui.viewmodel.RootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;

public class RegisterRootDMVMNode extends RootVMNode {

	public RegisterRootDMVMNode(AbstractVMProvider provider) {
		super(provider);
	}

	@Override
	public boolean isDeltaEvent(Object rootObject, Object event) {
		if (event instanceof IDMEvent<?> && rootObject instanceof IDMVMContext) {
			IDMContext eventDmc = ((IDMEvent<?>) event).getDMContext();
			IDMContext inputDmc = ((IDMVMContext) rootObject).getDMContext();
			return eventDmc == null || DMContexts.isAncestorOf(inputDmc, eventDmc) || DMContexts.isAncestorOf(eventDmc, inputDmc);
		}
		return true;
	}
}
