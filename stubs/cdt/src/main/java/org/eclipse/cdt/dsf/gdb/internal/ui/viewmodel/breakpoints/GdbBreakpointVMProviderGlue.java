/*
 * Stand-in for the DSF-GDB Breakpoints view provider (a project-named class in a CDT package):
 * the provider the Breakpoints view gets when a DSF element is its debug context. The view then
 * shows the breakpoint manager's breakpoints, organised and labelled by the platform, for the
 * input it chooses is the platform's breakpoints input.
 */
package org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.breakpoints;

import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMAdapter;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.AbstractDMVMProvider;
import org.eclipse.debug.internal.ui.elements.adapters.DefaultBreakpointsViewInput;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputUpdate;

@SuppressWarnings("restriction")
public class GdbBreakpointVMProviderGlue extends AbstractDMVMProvider {

	public GdbBreakpointVMProviderGlue(AbstractVMAdapter adapter, IPresentationContext presentationContext, DsfSession session) {
		super(adapter, presentationContext, session);
	}

	@Override
	public void update(IViewerInputUpdate update) {
		update.setInputElement(new DefaultBreakpointsViewInput(update.getPresentationContext()));
		update.done();
	}
}
