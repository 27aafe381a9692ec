/*
 * Stand-in for CDT's DSF AbstractElementVMProvider: base of the view-model providers of the
 * views that show data elements (registers and the like) of a DSF session.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.numberformat;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;

@SuppressWarnings("restriction")
public abstract class AbstractElementVMProvider extends AbstractDMVMProvider {

	public AbstractElementVMProvider(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
		super(adapter, presentationContext, session);
	}
}
