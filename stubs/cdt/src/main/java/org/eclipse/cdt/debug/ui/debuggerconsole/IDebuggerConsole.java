/*
 * Stand-in for CDT's debugger console: a console of the Debugger Console view, tied to the
 * launch whose debugger it talks to.
 */
package org.eclipse.cdt.debug.ui.debuggerconsole;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.ui.console.IConsole;

public interface IDebuggerConsole extends IConsole {

	ILaunch getLaunch();
}
