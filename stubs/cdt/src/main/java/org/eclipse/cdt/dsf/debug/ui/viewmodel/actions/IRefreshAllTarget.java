/*
 * Stand-in for CDT's DSF refresh-all target: the session model adapter that refreshes every
 * view of the view model the selection belongs to.
 */
package org.eclipse.cdt.dsf.debug.ui.viewmodel.actions;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;

public interface IRefreshAllTarget {

	void refresh(ISelection debugContext) throws CoreException;
}
