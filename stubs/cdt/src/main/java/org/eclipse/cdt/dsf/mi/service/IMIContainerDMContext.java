/*
 * Stand-in for CDT's MI container context: a process (thread group) known to the backend by its
 * group id.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;

public interface IMIContainerDMContext extends IContainerDMContext {

	/** The backend's thread-group id, as MI writes it in "group-id" and "--thread-group". */
	public String getGroupId();
}
