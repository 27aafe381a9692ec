package com.calvitro.egui.mpd.viewmodel;

import org.eclipse.cdt.dsf.debug.ui.viewmodel.launch.LaunchRootVMNode;
import org.eclipse.cdt.dsf.ui.viewmodel.AbstractVMProvider;

/**
 * Root of the Debug view's layout while MPD is hidden because the host code is stopped: the
 * launch is shown with no MPD content beneath, and the session's events, which would only
 * concern that hidden content, are not turned into deltas. Changes of the launch itself still
 * refresh it.
 */
public class MpdLaunchDisabledVMNode extends LaunchRootVMNode {

	public MpdLaunchDisabledVMNode(AbstractVMProvider provider) {
		super(provider);
	}

	@Override
	public boolean isDeltaEvent(Object rootObject, Object event) {
		// Only launch events that the base class also accepts make deltas; every other session
		// event is dropped here.
		return event instanceof LaunchesEvent && super.isDeltaEvent(rootObject, event);
	}
}
