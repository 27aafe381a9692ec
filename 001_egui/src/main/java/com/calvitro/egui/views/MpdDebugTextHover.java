package com.calvitro.egui.views;

import com.calvitro.egui.mpd.service.MpdBreakpointsManager;

import org.eclipse.cdt.dsf.gdb.internal.ui.GdbDebugTextHover;

/**
 * Debug text hover for the MPD debug model.
 *
 */
@SuppressWarnings("restriction")
public class MpdDebugTextHover extends GdbDebugTextHover {

	@Override
	protected String getModelId() {
		// This id must match the MPD debug model id for the hover to apply.
		return MpdBreakpointsManager.MPD_DEBUG_MODEL_ID;
	}

}
