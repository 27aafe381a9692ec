package com.calvitro.egui.mpd.launch;

import com.calvitro.egui.mpd.core.MpdPlugin;

import org.eclipse.cdt.launch.internal.LocalRunLaunchDelegate;

/**
 * Local run launch delegate for a simulation launched by the MPD plug-in.
 */
public class OVPSimLaunchDelegate extends LocalRunLaunchDelegate {

	/**
	 * This plug-in ID is used in place of the inherited one.
	 */
	@Override
	protected String getPluginID() {
		return MpdPlugin.PLUGIN_ID;
	}
}
