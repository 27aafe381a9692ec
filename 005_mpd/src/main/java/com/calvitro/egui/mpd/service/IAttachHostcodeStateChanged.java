package com.calvitro.egui.mpd.service;

/**
 * Event sent whenever the DSF session encounters a state change in the
 * AttachHostcodeService
 *
 */
public interface IAttachHostcodeStateChanged {
	/**
	 * True when the host code is running; false once attached or suspended.
	 */
	public boolean isHostcodeRunning();
}
