/*
 * Stand-in for CDT's MI process context: a process known to the backend by its process id.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IProcesses.IProcessDMContext;

public interface IMIProcessDMContext extends IProcessDMContext {

	public String getProcId();
}
