package com.calvitro.egui.views;

import com.calvitro.egui.EGuiPlugin;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.SteppingController;
import org.eclipse.cdt.dsf.debug.ui.viewmodel.actions.IRefreshAllTarget;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.GdbViewModelAdapter;
import org.eclipse.cdt.dsf.gdb.internal.ui.viewmodel.breakpoints.GdbBreakpointVMProviderGlue;
import org.eclipse.cdt.dsf.mi.service.events.MpdRefreshAllEvent;
import org.eclipse.cdt.dsf.service.DsfServiceEventHandler;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.IVMProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IPresentationContext;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Custom implementation of GDB platform specific VMAdapter in order to substitute
 * our own breakpoint manipulation code (breakpoints view)
 */
public class MpdVMAdapter extends GdbViewModelAdapter {

	/**
	 * Create a new adapter.
	 * 
	 * @param session
	 * @param steppingController
	 */
	public MpdVMAdapter(DsfSession session, SteppingController steppingController) {
		super(session, steppingController);
	}

	/**
	 * Create a an appropriate view model provider for the presentation context.
	 * 
	 * This short circuits the default GDB implementation to return a provider
	 * with our custom GDB-based breakpoint management code.
	 * 
	 * Based on the view id of the platform ui presentation context, this factory
	 * method will choose a matching type of model provider. An adapter will call
	 * this method each time a new view is opened in the platform ui.
	 * 
	 * @param context
	 *            The presentation context for which to create the view model
	 *            provider.
	 * @return IVMProvider The created view model provider.
	 */
	@Override
	protected IVMProvider createViewModelProvider(IPresentationContext context) {		
		// Checked first, so the Programmers view always gets its own provider.
		if (ProgrammersView.ID.equals(context.getId())) {
			return new ProgrammersVMProvider(this, context, getSession());
		}
		if (IDebugUIConstants.ID_DEBUG_VIEW.equals(context.getId())) {
			return new MpdLaunchVMProvider(this, context, getSession());
		}
		if (IDebugUIConstants.ID_BREAKPOINT_VIEW.equals(context.getId())) {
			return new GdbBreakpointVMProviderGlue(this, context, getSession());
		}
		// Use the default GDB handler
		return super.createViewModelProvider(context);
	}

	/**
	 * Refreshes the session's views on receipt of a Refresh All event.
	 * 
	 * @param event The refresh event.
	 */
    @DsfServiceEventHandler
    public void eventDispatched(final MpdRefreshAllEvent event) {
    	// Events may still arrive after disposal; refreshing then would touch released views.
    	if (isDisposed()) {
    		// No longer needed
    		return;
    	}

        // The refresh-able target is looked up among the session's model adapters.
        final IRefreshAllTarget refreshTarget = (IRefreshAllTarget)getSession().getModelAdapter(IRefreshAllTarget.class); 
        if (refreshTarget != null) {
            try {
                // We need a selection. Let's construct a minimalistic one.
                refreshTarget.refresh(new StructuredSelection(new IAdaptable() {
                    @Override
                    public <T> T getAdapter(Class<T> adapter) {
                        return adapter.cast(MpdVMAdapter.this);
                    }
                }));
            } catch (CoreException e) {
                // Failure is only logged; the event is not retried.
                EGuiPlugin.log("Failed to refresh following receipt of a Refresh All Event", e); //$NON-NLS-1$
            }
        }        	
    }

}
