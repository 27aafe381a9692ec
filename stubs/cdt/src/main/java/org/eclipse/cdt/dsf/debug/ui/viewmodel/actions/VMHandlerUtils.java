/*
 * Stand-in for CDT's DSF VMHandlerUtils: finds the view-model provider behind a view, through
 * the view-model adapter of the view's input, else (on the UI thread) of its selected element.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.actions;

import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.internal.ui.viewers.model.provisional.TreeModelViewer;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

@SuppressWarnings("restriction")
public class VMHandlerUtils {

	public static IVMProvider getVMProviderForPart(IWorkbenchPart part) {
		Viewer viewer = part instanceof IDebugView ? ((IDebugView) part).getViewer() : null;
		if (!(viewer instanceof TreeModelViewer)) {
			return null;
		}
		TreeModelViewer modelViewer = (TreeModelViewer) viewer;
		AbstractVMAdapter adapter = adapterOf(modelViewer.getInput());
		if (adapter == null && Display.getCurrent() != null) {
			// The selection is read from the widget, on the UI thread only.
			ISelection selection = modelViewer.getSelection();
			if (selection instanceof IStructuredSelection) {
				adapter = adapterOf(((IStructuredSelection) selection).getFirstElement());
			}
		}
		return adapter != null ? adapter.getVMProvider(modelViewer.getPresentationContext()) : null;
	}

	private static AbstractVMAdapter adapterOf(Object element) {
		return element instanceof IAdaptable ? ((IAdaptable) element).getAdapter(AbstractVMAdapter.class) : null;
	}
}
