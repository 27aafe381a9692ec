/*
 * Stand-in for CDT's MI processes interface: builds the process, container and thread contexts of
 * the ids the backend reports.
 */
package org.eclipse.cdt.dsf.mi.service;

import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService.ICommandControlDMContext;

public interface IMIProcesses extends IProcesses {

	public IThreadDMContext createThreadContext(IProcessDMContext processDmc, String threadId);

	public IProcessDMContext createProcessContext(ICommandControlDMContext controlDmc, String pid);

	public IMIExecutionDMContext createExecutionContext(IContainerDMContext containerDmc, IThreadDMContext threadDmc, String threadId);

	public IMIContainerDMContext createContainerContext(IProcessDMContext processDmc, String groupId);

	/** The container of a thread id the backend reported. */
	public IMIContainerDMContext createContainerContextFromThreadId(ICommandControlDMContext controlDmc, String threadId);

	/** The container of a group id the backend reported. */
	public IMIContainerDMContext createContainerContextFromGroupId(ICommandControlDMContext controlDmc, String groupId);

	/** The threads of a container as last listed. */
	public IMIExecutionDMContext[] getExecutionContexts(IMIContainerDMContext containerDmc);
}
