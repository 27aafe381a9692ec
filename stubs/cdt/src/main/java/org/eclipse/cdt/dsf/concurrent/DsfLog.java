/*
 * Stand-in helper of the CDT stand-in bundle (DSF's own logging): writes a status to the
 * platform log when the platform runs, otherwise to standard error.
 */
package org.eclipse.cdt.dsf.concurrent;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public final class DsfLog {

	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf";

	private DsfLog() {
	}

	public static void log(IStatus status) {
		if (Platform.isRunning()) {
			ILog.of(DsfLog.class).log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}
}
