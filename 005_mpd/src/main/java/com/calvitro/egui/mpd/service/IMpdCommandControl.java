package com.calvitro.egui.mpd.service;

import com.calvitro.egui.mpd.service.command.MpdCommandFactory;

import org.eclipse.cdt.dsf.mi.service.IMICommandControl;

/**
 * Command control interface for interactive MPD usage
 *
 */
public interface IMpdCommandControl extends IMICommandControl {
	/**
	 * extended version of super command factory returns MPD version
	 */
	public MpdCommandFactory getCommandFactory();


	/**
	 * Whether the command control is currently discarding events.
	 */
	public boolean isDiscardingEvents();

}
