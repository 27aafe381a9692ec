/*
 * Stand-in for CDT's DSF IDsfBreakpointExtension: the extension of a C breakpoint that keeps,
 * for a debug model, the targets (and threads) the breakpoint is restricted to.
 */
package org.eclipse.cdt.dsf.debug.service;

import org.eclipse.cdt.debug.core.model.ICBreakpointExtension;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IContainerDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.core.runtime.CoreException;

public interface IDsfBreakpointExtension extends ICBreakpointExtension {

	void setTargetFilter(IContainerDMContext target) throws CoreException;

	void removeTargetFilter(IContainerDMContext target) throws CoreException;

	/** The targets the breakpoint is restricted to (empty: none). */
	IContainerDMContext[] getTargetFilters() throws CoreException;

	void setThreadFilters(IExecutionDMContext[] threads) throws CoreException;

	void removeThreadFilters(IExecutionDMContext[] threads) throws CoreException;

	IExecutionDMContext[] getThreadFilters(IContainerDMContext target) throws CoreException;
}
