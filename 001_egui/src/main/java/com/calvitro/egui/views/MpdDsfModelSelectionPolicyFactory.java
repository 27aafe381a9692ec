/*
 * Supplies the selection policy adapter for DSF elements in the Debug view, wrapping each
 * element's DM context in an MpdDsfSelectionPolicy.
 */
package com.calvitro.egui.views;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelSelectionPolicy;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelSelectionPolicyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.IDebugUIConstants;

/**
 * Gives the elements of the Debug view the MPD selection policy; other views keep the default.
 */
@SuppressWarnings("restriction")
public class MpdDsfModelSelectionPolicyFactory implements IModelSelectionPolicyFactory {

	@Override
	public IModelSelectionPolicy createModelSelectionPolicyAdapter(Object element, IPresentationContext context) {
		// Both the view id and the element kind must match.
		if (IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId()) && element instanceof IDMVMContext) {
			IDMContext dmc = ((IDMVMContext) element).getDMContext();
			if (dmc != null) {
				return new MpdDsfSelectionPolicy(dmc);
			}
		}
		// Null means this factory gives the element no policy.
		return null;
	}
}
