/*
 * Stand-in for CDT's ImmediateExecutor: runs each runnable at once in the calling thread.
 */
package org.eclipse.cdt.dsf.concurrent;

import java.util.concurrent.Executor;

public class ImmediateExecutor implements Executor {

	private static final ImmediateExecutor fInstance = new ImmediateExecutor();

	public static Executor getInstance() {
		return fInstance;
	}

	private ImmediateExecutor() {
	}

	@Override
	public void execute(Runnable command) {
		command.run();
	}
}
