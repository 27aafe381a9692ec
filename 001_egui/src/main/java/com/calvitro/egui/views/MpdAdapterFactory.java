/*
 * Adapts MPD debug sessions by widening the GDB glue's adapter list with the two MPD handler
 * interfaces and building the session adapters from that widened list.
 */
package com.calvitro.egui.views;

import com.calvitro.egui.ui.handlers.IAttachHostcodeHandler;
import com.calvitro.egui.ui.handlers.ISimulateHandler;

import org.eclipse.cdt.dsf.gdb.internal.ui.GdbAdapterFactoryGlue;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.ILaunch;

@SuppressWarnings("restriction")
public class MpdAdapterFactory extends GdbAdapterFactoryGlue {
		
	@Override
	public Class<?>[] getAdapterList() {
		Class<?>[] list = super.getAdapterList();
		// Sized for exactly the two appended types; the inherited entries are copied first so they
		// keep their positions.
		Class<?>[] extendedList = new Class<?>[list.length + 2];
		System.arraycopy(list, 0, extendedList, 0, list.length);
		extendedList[list.length] = IAttachHostcodeHandler.class;
		extendedList[list.length + 1] = ISimulateHandler.class;
		return extendedList;
	}
	
    @Override
    protected MpdSessionAdapters createGdbSessionAdapters(ILaunch launch, DsfSession session) {
        // The session adapters receive the widened list, so they can also answer for the two
        // handler interfaces.
        return new MpdSessionAdapters(launch, session, getAdapterList());
    }

}
