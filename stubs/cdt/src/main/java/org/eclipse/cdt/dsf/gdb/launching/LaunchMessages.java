/*
 * Stand-in for DSF-GDB's launch messages: the texts of the launch sequences and errors.
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.util.Map;

public class LaunchMessages {

	/**
	 * Only these eight keys have texts in this stub. Any other key gives !key!, even where CDT's
	 * message bundle has a text for it.
	 */
	private static final Map<String, String> fMessages = Map.of(
			"ServicesLaunchSequence_0", "Initializing debugger services", //$NON-NLS-1$ //$NON-NLS-2$
			"ServicesLaunchSequence_1", "Aborting debugger services initialization", //$NON-NLS-1$ //$NON-NLS-2$
			"FinalLaunchSequence_0", "Configuring the debugger", //$NON-NLS-1$ //$NON-NLS-2$
			"FinalLaunchSequence_1", "Aborting the debugger configuration", //$NON-NLS-1$ //$NON-NLS-2$
			"GdbLaunchDelegate_0", "Launching debugger session", //$NON-NLS-1$ //$NON-NLS-2$
			"GdbLaunchDelegate_1", "Error in services launch sequence", //$NON-NLS-1$ //$NON-NLS-2$
			"GdbLaunchDelegate_2", "Error in final launch sequence", //$NON-NLS-1$ //$NON-NLS-2$
			"GdbLaunchDelegate_3", "Interrupted while waiting for the debugger session"); //$NON-NLS-1$ //$NON-NLS-2$

	/** The message of the key, or the key between '!' when there is none. */
	public static String getString(String key) {
		String message = fMessages.get(key);
		return message != null ? message : '!' + key + '!';
	}
}
