/*
 * Stand-in for CDT's DSF executor interface: the single thread on which a DSF session's
 * services, request monitors and event handlers run.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.ScheduledExecutorService;

public interface DsfExecutor extends ScheduledExecutorService {

	/** True when the calling thread is this executor's thread. */
	boolean isInExecutorThread();
}
