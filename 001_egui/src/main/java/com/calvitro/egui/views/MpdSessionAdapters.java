/*
 * Supplies the adapters for an MPD debug session on top of the GDB glue class, answering a fixed
 * set of adapter types with MPD-specific objects and passing all others to the superclass. Model
 * adapters are built per session in createModelAdapter, while launch adapters go through
 * getLaunchAdapter and createLaunchAdapter. The attach-hostcode handler is shared between the two
 * paths, since the launch path hands back the session's model adapter.
 */
package com.calvitro.egui.views;

import com.calvitro.egui.mpd.internal.ui.MpdSuspendTrigger;
import com.calvitro.egui.mpd.service.MpdBreakpointsManager;
import com.calvitro.egui.ui.handlers.IAttachHostcodeHandler;
import com.calvitro.egui.ui.handlers.ISimulateHandler;
import com.calvitro.egui.ui.handlers.MpdAttachHostcodeHandler;
import com.calvitro.egui.ui.handlers.MpdSimulateHandler;

import java.util.List;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.gdb.internal.ui.GdbSessionAdaptersGlue;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.ui.text.c.hover.ICEditorTextHover;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugModelProvider;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IModelSelectionPolicyFactory;
import org.eclipse.debug.internal.ui.viewers.model.provisional.IViewerInputProvider;
import org.eclipse.debug.ui.contexts.ISuspendTrigger;

public class MpdSessionAdapters extends GdbSessionAdaptersGlue {

	/**
	 * Creates a new GDB launch adapters object for the given launch object.
	 * 
	 * @param launch
	 *            Associated launch object
	 * @param session
	 * @param launchAdapterTypes
	 */
	public MpdSessionAdapters(ILaunch launch, DsfSession session, Class<?>[] launchAdapterTypes) {
		super(launch, session, launchAdapterTypes);
	}
	
	@Override
	protected List<Class<?>> getModelAdapters() {
		// The superclass list is extended in place and returned, adding the two handler interfaces
		// that createModelAdapter has branches for.
		List<Class<?>> modelAdapters = super.getModelAdapters();
		modelAdapters.add(IAttachHostcodeHandler.class);
		modelAdapters.add(ISimulateHandler.class);
		return modelAdapters;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T createModelAdapter(Class<T> adapter, ILaunch launch, DsfSession session) {

		// Types are matched by exact class equality, so a subtype or superinterface of one of
		// these falls through to the superclass.
		if (IDebugModelProvider.class.equals(adapter)) {
			return (T) new IDebugModelProvider() {
				@Override
				public String[] getModelIdentifiers() {
					// Declares three debug model identifiers, in this order: MPD, C breakpoints
					// and GDB.
					return new String[] { MpdBreakpointsManager.MPD_DEBUG_MODEL_ID, //
							ICBreakpoint.C_BREAKPOINTS_DEBUG_MODEL_ID, //
							"org.eclipse.cdt.gdb" };
				}

			};
        } else if (IAttachHostcodeHandler.class.equals(adapter)) {
            // Each handler is built around the session passed in here.
            return (T) new MpdAttachHostcodeHandler(session);
        } else  if (ISimulateHandler.class.equals(adapter)) {
            return (T) new MpdSimulateHandler(session);
		} else if (IViewerInputProvider.class.equals(adapter)) {
			// Standard DSF objects extend org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider
			// but we need to use a sub-class within the GDB ui context
			return (T) new MpdVMAdapter(session, getSteppingController());
		} else if (IModelSelectionPolicyFactory.class.equals(adapter)) {
			return (T) new MpdDsfModelSelectionPolicyFactory();
		} else if (ICEditorTextHover.class.equals(adapter)) {
			return (T) new MpdDebugTextHover();
		}

		return super.createModelAdapter(adapter, launch, session);		
	}

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getLaunchAdapter(Class<T> adapter) {
        // Rather than build a second handler, the launch answers with the one the session holds as
        // a model adapter, so both lookups yield the same object.
        if (adapter.equals(IAttachHostcodeHandler.class)) {
            return (T) getSession().getModelAdapter(adapter);
        }
        return super.getLaunchAdapter(adapter);
    }

	@Override
	protected <T> T createLaunchAdapter(final Class<T> adapter, final ILaunch launch, final DsfSession session) {
		 // Only the suspend trigger is replaced, and it is given both the session and the launch;
		 // every other launch adapter type goes to the superclass.
		 if (adapter.equals(ISuspendTrigger.class)) {
	            return adapter.cast(new MpdSuspendTrigger(session, launch));
	        } 
		return super.createLaunchAdapter(adapter, launch, session);
	}




}
