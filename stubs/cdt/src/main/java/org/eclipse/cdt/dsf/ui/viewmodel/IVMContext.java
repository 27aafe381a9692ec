/*
 * Stand-in for CDT's DSF view-model context: an element the view model puts into a viewer. It
 * knows the node that made it and adapts to the view-model adapter (content, model proxies,
 * columns, viewer input) and to its node (labels).
 */
package org.eclipse.cdt.dsf.ui.viewmodel;

import org.eclipse.core.runtime.IAdaptable;

public interface IVMContext extends IAdaptable {

	IVMNode getVMNode();
}
