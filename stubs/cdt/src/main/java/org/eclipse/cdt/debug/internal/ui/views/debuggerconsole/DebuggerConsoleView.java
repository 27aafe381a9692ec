/*
 * Stand-in for CDT's Debugger Console view (id org.eclipse.cdt.debug.ui.debuggerConsoleView): shows
 * one debugger console at a time, the one of the launch of the active debug context, else the
 * newest one; typing into it goes to its debugger.
 */
package org.eclipse.cdt.debug.internal.ui.views.debuggerconsole;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.debug.ui.debuggerconsole.IDebuggerConsole;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.contexts.DebugContextEvent;
import org.eclipse.debug.ui.contexts.IDebugContextListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.console.TextConsoleViewer;
import org.eclipse.ui.internal.console.IOConsoleViewer;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

@SuppressWarnings("restriction")
public class DebuggerConsoleView extends ViewPart implements IDebugContextListener {

	public static final String DEBUGGER_CONSOLE_VIEW_ID = "org.eclipse.cdt.debug.ui.debuggerConsoleView"; //$NON-NLS-1$

	private PageBook fPageBook;
	private Label fNoConsolePage;
	private final Map<IDebuggerConsole, TextConsoleViewer> fViewers = new HashMap<>();
	private IDebuggerConsole fCurrentConsole;

	private final Runnable fConsolesListener = () -> {
		if (fPageBook != null && !fPageBook.isDisposed()) {
			fPageBook.getDisplay().asyncExec(this::consolesChanged);
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		fPageBook = new PageBook(parent, SWT.NONE);
		fNoConsolePage = new Label(fPageBook, SWT.WRAP);
		fNoConsolePage.setText("No debugger console to display at this time."); //$NON-NLS-1$
		DebuggerConsoleManager.getDefault().addConsolesListener(fConsolesListener);
		DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow()).addDebugContextListener(this);
		IDebuggerConsole console = getConsole(getLaunch(DebugUITools.getDebugContextManager()
				.getContextService(getSite().getWorkbenchWindow()).getActiveContext()));
		display(console != null ? console : getNewestConsole());
	}

	/** The console shown, or null. */
	public IDebuggerConsole getCurrentConsole() {
		return fCurrentConsole;
	}

	@Override
	public void debugContextChanged(DebugContextEvent event) {
		if ((event.getFlags() & DebugContextEvent.ACTIVATED) != 0) {
			IDebuggerConsole console = getConsole(getLaunch(event.getContext()));
			if (console != null) {
				display(console);
			}
		}
	}

	private void consolesChanged() {
		if (fPageBook.isDisposed()) {
			return;
		}
		IDebuggerConsole[] consoles = DebuggerConsoleManager.getDefault().getConsoles();
		fViewers.keySet().removeIf(console -> {
			for (IDebuggerConsole existing : consoles) {
				if (existing == console) {
					return false;
				}
			}
			fViewers.get(console).getControl().dispose();
			return true;
		});
		IDebuggerConsole newest = getNewestConsole();
		// A new session's console is shown when it comes; a console that went is replaced.
		if (newest != null && !fViewers.containsKey(newest) || !fViewers.containsKey(fCurrentConsole)) {
			display(newest);
		}
	}

	private void display(IDebuggerConsole console) {
		fCurrentConsole = console;
		if (console == null || !(console instanceof TextConsole)) {
			fPageBook.showPage(fNoConsolePage);
			setContentDescription(""); //$NON-NLS-1$
			return;
		}
		TextConsoleViewer viewer = fViewers.get(console);
		if (viewer == null) {
			viewer = new IOConsoleViewer(fPageBook, (TextConsole) console);
			fViewers.put(console, viewer);
		}
		fPageBook.showPage(viewer.getControl());
		setContentDescription(console.getName());
	}

	private static IDebuggerConsole getNewestConsole() {
		IDebuggerConsole[] consoles = DebuggerConsoleManager.getDefault().getConsoles();
		return consoles.length > 0 ? consoles[consoles.length - 1] : null;
	}

	private static IDebuggerConsole getConsole(ILaunch launch) {
		for (IDebuggerConsole console : DebuggerConsoleManager.getDefault().getConsoles()) {
			if (launch != null && console.getLaunch() == launch) {
				return console;
			}
		}
		return null;
	}

	/** The launch the selected debug element belongs to, or null. */
	private static ILaunch getLaunch(ISelection context) {
		Object element = context instanceof IStructuredSelection ? ((IStructuredSelection) context).getFirstElement() : null;
		if (element instanceof ILaunch) {
			return (ILaunch) element;
		} else if (element instanceof IDebugElement) {
			return ((IDebugElement) element).getLaunch();
		} else if (element instanceof IProcess) {
			return ((IProcess) element).getLaunch();
		} else if (element instanceof IAdaptable) {
			return ((IAdaptable) element).getAdapter(ILaunch.class);
		}
		return null;
	}

	@Override
	public void setFocus() {
		TextConsoleViewer viewer = fViewers.get(fCurrentConsole);
		if (viewer != null) {
			viewer.getControl().setFocus();
		} else {
			fPageBook.setFocus();
		}
	}

	@Override
	public void dispose() {
		DebuggerConsoleManager.getDefault().removeConsolesListener(fConsolesListener);
		DebugUITools.getDebugContextManager().getContextService(getSite().getWorkbenchWindow()).removeDebugContextListener(this);
		super.dispose();
	}
}
