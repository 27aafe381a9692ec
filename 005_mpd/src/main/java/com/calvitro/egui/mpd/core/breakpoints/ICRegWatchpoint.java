package com.calvitro.egui.mpd.core.breakpoints;

import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.debug.core.DebugException;

/**
 * A C Register Watchpoint.
 */
public interface ICRegWatchpoint extends ICBreakpoint {
	/**
	 * Changing this marker type string orphans register watchpoints already persisted in the
	 * workspace.
	 */
	public static final String C_REGWATCHPOINT_MARKER = "com.calvitro.egui.mpd.core.cRegWatchPointMarker";

	/** Breakpoint attribute storing the name of the processor (value <code>"com.calvitro.egui.mpd.core.regwatchpoint_processor"</code>). This attribute is a <code>String</code>. */
	public static final String REGWATCHPOINT_PROCESSOR = "com.calvitro.egui.mpd.core.regwatchpoint_processor";

	/** Breakpoint attribute storing the name of the register (value <code>"com.calvitro.egui.mpd.core.regwatchpoint_register"</code>). This attribute is a <code>String</code>. */
	public static final String REGWATCHPOINT_REGISTER = "com.calvitro.egui.mpd.core.regwatchpoint_register";

	/**
	 * Returns the processor name stored on the marker, or an empty string when unset.
	 */
	String getRegWatchPointProcessor() throws DebugException;

	/**
	 * Returns the register name stored on the marker, or an empty string when unset.
	 */
	String getRegWatchPointRegister() throws DebugException;

}
