/*
 * Stand-in for CDT's DSF default refresh-all target: finds the view-model adapter of the
 * selection's first element and refreshes every view-model provider it has made.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.actions;

import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public class DefaultRefreshAllTarget implements IRefreshAllTarget {

	@Override
	public void refresh(ISelection debugContext) throws CoreException {
		if (!(debugContext instanceof IStructuredSelection)) {
			return;
		}
		Object element = ((IStructuredSelection) debugContext).getFirstElement();
		AbstractVMAdapter adapter = element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(AbstractVMAdapter.class) : null;
		if (adapter != null) {
			for (IVMProvider provider : adapter.getActiveProviders()) {
				provider.refresh();
			}
		}
	}
}
