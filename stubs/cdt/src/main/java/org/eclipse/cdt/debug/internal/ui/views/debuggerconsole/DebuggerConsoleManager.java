/*
 * Stand-in for CDT's debugger console manager: the debugger consoles that exist (one per debug
 * session that has one), with listeners told when the set changes.
 */
package org.eclipse.cdt.debug.internal.ui.views.debuggerconsole;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.debug.ui.debuggerconsole.IDebuggerConsole;

public class DebuggerConsoleManager {

	private static final DebuggerConsoleManager fgDefault = new DebuggerConsoleManager();

	private final List<IDebuggerConsole> fConsoles = new CopyOnWriteArrayList<>();
	private final List<Runnable> fListeners = new CopyOnWriteArrayList<>();

	public static DebuggerConsoleManager getDefault() {
		return fgDefault;
	}

	public void addConsole(IDebuggerConsole console) {
		fConsoles.add(console);
		fireChanged();
	}

	public void removeConsole(IDebuggerConsole console) {
		if (fConsoles.remove(console)) {
			fireChanged();
		}
	}

	/** The consoles, oldest first. */
	public IDebuggerConsole[] getConsoles() {
		return fConsoles.toArray(new IDebuggerConsole[0]);
	}

	/** The listener runs (on the thread that changed the set) whenever a console comes or goes. */
	public void addConsolesListener(Runnable listener) {
		fListeners.add(listener);
	}

	public void removeConsolesListener(Runnable listener) {
		fListeners.remove(listener);
	}

	private void fireChanged() {
		for (Runnable listener : fListeners) {
			listener.run();
		}
	}
}
