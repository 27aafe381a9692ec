/*
 * Stand-in for CDT's MI execution context: a thread known to the backend by its thread id.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;

public interface IMIExecutionDMContext extends IExecutionDMContext {

	/** The backend's thread id, as MI writes it in "thread-id" and "--thread". */
	public String getThreadId();
}
