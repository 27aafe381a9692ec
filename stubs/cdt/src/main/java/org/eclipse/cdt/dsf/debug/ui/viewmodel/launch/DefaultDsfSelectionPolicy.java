/*
 * Stand-in for CDT's DSF DefaultDsfSelectionPolicy: the Debug view's selection policy for the
 * elements of one DSF session. A selected stack frame is sticky: the selection the model
 * proposes (e.g. when another context suspends) replaces it only when it is in the same
 * execution context. Selections are compared element-wise through overrides(Object, Object).
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.launch;

import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelSelectionPolicy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

@SuppressWarnings("restriction")
public class DefaultDsfSelectionPolicy implements IModelSelectionPolicy {

	private final IDMContext fDMContext;

	public DefaultDsfSelectionPolicy(IDMContext dmContext) {
		fDMContext = dmContext;
	}

	@Override
	public boolean contains(ISelection selection, IPresentationContext context) {
		if (IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId()) && selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			return element instanceof IDMVMContext
					&& fDMContext.getSessionId().equals(((IDMVMContext) element).getDMContext().getSessionId());
		}
		return false;
	}

	@Override
	public boolean overrides(ISelection existing, ISelection candidate, IPresentationContext context) {
		if (IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId()) && existing instanceof IStructuredSelection
				&& candidate instanceof IStructuredSelection) {
			return overrides(((IStructuredSelection) existing).getFirstElement(),
					((IStructuredSelection) candidate).getFirstElement());
		}
		return true;
	}

	/** Whether the candidate element may replace the selected one. */
	protected boolean overrides(Object existing, Object candidate) {
		if (existing == null || existing.equals(candidate) || !isSticky(existing)) {
			return true;
		}
		if (existing instanceof IDMVMContext && candidate instanceof IDMVMContext) {
			IExecutionDMContext existingExec = DMContexts.getAncestorOfType(((IDMVMContext) existing).getDMContext(), IExecutionDMContext.class);
			IExecutionDMContext candidateExec = DMContexts.getAncestorOfType(((IDMVMContext) candidate).getDMContext(), IExecutionDMContext.class);
			return existingExec != null && existingExec.equals(candidateExec);
		}
		return false;
	}

	@Override
	public boolean isSticky(ISelection selection, IPresentationContext context) {
		return IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId()) && selection instanceof IStructuredSelection
				&& isSticky(((IStructuredSelection) selection).getFirstElement());
	}

	/** A stack frame of this session is sticky. */
	protected boolean isSticky(Object element) {
		return element instanceof IDMVMContext
				&& ((IDMVMContext) element).getDMContext() instanceof IFrameDMContext
				&& fDMContext.getSessionId().equals(((IDMVMContext) element).getDMContext().getSessionId());
	}

	@Override
	public ISelection replaceInvalidSelection(ISelection invalidSelection, ISelection newSelection) {
		return newSelection;
	}
}
