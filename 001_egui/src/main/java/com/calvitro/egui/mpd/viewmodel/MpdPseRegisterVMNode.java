package com.calvitro.egui.mpd.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.register.SyncRegisterDataAccess;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;

/**
 * The pseudo registers of a PSE (peripheral) processor's register group that the filter matches.
 * Each holds the events of the register (its breakpoints, {@link MpdPseBreakpointVMNode}); its
 * check box stands for all of them.
 */
public class MpdPseRegisterVMNode extends MpdRegisterVMNode {

	public MpdPseRegisterVMNode(AbstractVMProvider provider, DsfSession session, SyncRegisterDataAccess syncRegisterDataAccess) {
		super(provider, session, syncRegisterDataAccess);
	}

	@Override
	protected boolean showsPseRegisters() {
		return true;
	}
}
