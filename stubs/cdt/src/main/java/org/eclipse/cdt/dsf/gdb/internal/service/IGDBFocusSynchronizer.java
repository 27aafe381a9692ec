/*
 * Stand-in for CDT's GDB focus synchronizer interface: keeps the debugger's selected thread/frame
 * and the UI's selection in step.
 */
package org.eclipse.cdt.dsf.gdb.internal.service;

import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.service.IDsfService;

public interface IGDBFocusSynchronizer extends IDsfService {

	/** Called when the session is selected in the UI. */
	public void sessionSelected();

	/** The contexts the debugger has in focus. */
	public IDMContext[] getFocus();

	/** Makes the debugger select these contexts. */
	public void setFocus(IDMContext[] focus, RequestMonitor rm);
}
