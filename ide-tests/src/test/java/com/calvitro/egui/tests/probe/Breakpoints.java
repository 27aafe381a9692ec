package com.calvitro.egui.tests.probe;

import static com.calvitro.egui.tests.probe.DebugViews.rows;
import static com.calvitro.egui.tests.probe.DebugViews.ui;
import static com.calvitro.egui.tests.probe.DebugViews.waitFor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * C breakpoints in an MPD session of a platform of two processors that share app.c
 * ($BREAKPOINTS_DATA: platform.json, app.c, put in a workspace project): typed in the Debugger
 * Console and removed in the Breakpoints view; then toggled in the C editor by the Run menu's
 * commands, filtered to one processor, disabled and enabled in the Breakpoints view, toggled off;
 * three are kept. With $BREAKPOINTS_RESTART, the next IDE run on the workspace: the kept ones in
 * the Breakpoints view, then the configuration launched again.
 * Writes "<what> <seen>" lines; mpd's --output is $LAUNCH_DIR/mpd-bp.log.
 */
public class Breakpoints implements Probe.Scenario {

	/**
	 * Must be the file the launch passes to mpd as --output; every log(n) below reads it.
	 */
	private final Path fLog = Paths.get(System.getenv("LAUNCH_DIR"), "mpd-bp.log");
	private List<String> seen;
	private IWorkbenchPage page;
	private TreeViewer debug;
	private int logged;

	@Override
	public void run(List<String> seen) throws Exception {
		this.seen = seen;
		// The second IDE run on the workspace only checks what the first one kept.
		if (System.getenv("BREAKPOINTS_RESTART") != null) {
			restart();
			return;
		}
		Path data = Paths.get(System.getenv("BREAKPOINTS_DATA"));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
		project.create(null);
		project.open(null);
		IFile file = project.getFile("app.c");
		file.create(Files.newInputStream(data.resolve("app.c")), true, null);
		ILaunchConfigurationWorkingCopy wc = new Launch().config("com.calvitro.egui.mpd.core.OVPSimLaunch", "bp", false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "--platform " + data.resolve("platform.json"));
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, project.getLocation().toOSString());
		// Stop at main plus continue on startup gives the first stopped() a frame at app.c.
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true);
		wc.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", true);
		ui(() -> page = PlatformUI.getWorkbench().showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE, PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		debug = (TreeViewer) ((IDebugView) ui(() -> page.showView(IDebugUIConstants.ID_DEBUG_VIEW))).getViewer();
		GdbLaunch launch = (GdbLaunch) wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		// log(n) waits for at least n more break commands and keeps a running count, so every
		// later call sees only its own.
		seen.add("start " + stopped("") + " " + log(1));
		TreeViewer view = (TreeViewer) ((IDebugView) ui(() -> page.showView(IDebugUIConstants.ID_BREAKPOINT_VIEW))).getViewer();

		// typed in the Debugger Console (cpu0 current, drain is cpu1's): shown in the Breakpoints view, removed there
		IViewPart console = ui(() -> page.showView("org.eclipse.cdt.debug.ui.debuggerConsoleView"));
		// getCurrentConsole is called by reflection, since the view is only known here as an
		// IViewPart.
		IDocument document = ((TextConsole) console.getClass().getMethod("getCurrentConsole").invoke(console)).getDocument();
		ui(() -> {
			// Appending at the document end enters the text as typed; each newline ends one
			// command.
			document.replace(document.getLength(), 0, "break drain\nbreak app.c:12\n");
			return null;
		});
		seen.add("console " + rows(view, r -> r.size() == 2));
		for (IBreakpoint bp : breakpoints()) {
			seen.add("console " + breakpoint(bp));
		}
		ui(() -> {
			page.activate(page.findView(IDebugUIConstants.ID_BREAKPOINT_VIEW));
			view.getTree().selectAll();
			// Tree.selectAll sends no selection event, so the selection is set again through the
			// viewer; the delete command then sees both rows.
			view.setSelection(view.getSelection());
			return null;
		});
		command("org.eclipse.ui.edit.delete");
		// Two deletes are expected, one for each breakpoint typed in the console.
		seen.add("removed " + rows(view, List::isEmpty) + " " + log(2));

		// a line breakpoint in pump; the filter the session gave it (the current processor), then cpu1
		ITextEditor editor = ui(() -> (ITextEditor) IDE.openEditor(page, file));
		// Lines are 1-based; the column is a character offset from the line start.
		IBreakpoint line = toggle(editor, "org.eclipse.debug.ui.commands.ToggleBreakpoint", 7, 1);
		seen.add("line " + breakpoint(line) + " " + log(1));
		// Setting the marker attribute directly is enough to make the session send new break
		// commands.
		line.getMarker().setAttribute("com.calvitro.egui.mpd.context_filter", "top/cpu1");
		seen.add("filtered " + breakpoint(line) + " " + log(2));
		// The stop before resuming, so stopped() waits for a different one.
		String before = stopped("");
		DebugViews.runUntilSent("org.eclipse.debug.ui.commands.Resume", fLog, "-exec-continue");
		seen.add("stop " + stopped(before));

		// a function breakpoint on the name "pump"; disabled and enabled in the Breakpoints view
		IBreakpoint function = toggle(editor, "org.eclipse.debug.ui.commands.ToggleMethodBreakpoint", 4, 6);
		seen.add("function " + breakpoint(function) + " " + log(1));
		before = stopped("");
		DebugViews.runUntilSent("org.eclipse.debug.ui.commands.Resume", fLog, "-exec-continue");
		seen.add("stop " + stopped(before));
		ui(() -> page.showView(IDebugUIConstants.ID_BREAKPOINT_VIEW));
		ui(() -> check(view, function));
		seen.add("disabled " + rows(view, r -> r.contains("app.c")).stream().sorted().toList() + " " + log(1));
		ui(() -> check(view, function));
		seen.add("enabled " + rows(view, r -> !r.contains("app.c")).stream().sorted().toList() + " " + log(1));
		ui(() -> {
			// The toggle commands act on the active part, so the editor must be active again after
			// the Breakpoints view.
			page.activate(editor);
			return null;
		});
		// Toggling at the same places again removes the line and function breakpoints; toggle
		// returns null for each.
		toggle(editor, "org.eclipse.debug.ui.commands.ToggleBreakpoint", 7, 1);
		toggle(editor, "org.eclipse.debug.ui.commands.ToggleMethodBreakpoint", 4, 6);
		seen.add("toggled off " + breakpoints() + " " + log(2));

		// kept for the next IDE run: toggled on line 12 and on drain, typed on pump
		toggle(editor, "org.eclipse.debug.ui.commands.ToggleBreakpoint", 12, 1);
		toggle(editor, "org.eclipse.debug.ui.commands.ToggleMethodBreakpoint", 10, 6);
		ui(() -> {
			document.replace(document.getLength(), 0, "break pump\n");
			return null;
		});
		// The console breakpoint arrives asynchronously, so this waits for all three kept ones.
		for (IBreakpoint bp : waitFor(this::breakpoints, b -> b.size() == 3)) {
			seen.add("kept " + breakpoint(bp));
		}
		end(launch);
	}

	/** The Breakpoints view; the configuration launched again: where it stopped, what mpd inserted, the breakpoints. */
	private void restart() throws Exception {
		// Removes the first run's mpd log, so log(4) counts only this launch's commands; logged
		// starts at 0 in this instance.
		Files.delete(fLog);
		ui(() -> page = PlatformUI.getWorkbench().showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE, PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		debug = (TreeViewer) ((IDebugView) ui(() -> page.showView(IDebugUIConstants.ID_DEBUG_VIEW))).getViewer();
		seen.add("restarted " + rows((TreeViewer) ((IDebugView) ui(() -> page.showView(IDebugUIConstants.ID_BREAKPOINT_VIEW))).getViewer(), r -> r.size() == 3));
		// The only configuration in the workspace is the "bp" one saved by the first run.
		ILaunch launch = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations()[0].launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		// Sorted, since the relaunch may send the inserts in any order.
		seen.add("relaunched " + stopped("") + " " + log(4).stream().sorted().toList());
		for (IBreakpoint bp : breakpoints()) {
			seen.add("relaunched " + breakpoint(bp));
		}
		end(launch);
	}

	/** Ends the session, and gives the views a second to show that before the IDE closes. */
	private static void end(ILaunch launch) throws Exception {
		launch.terminate();
		// Waits up to 10 s (100 × 100 ms) for the termination, then 1 s more for the views.
		for (int i = 0; i < 100 && !launch.isTerminated(); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(1000);
	}

	/**
	 * Puts the caret in the editor at the column of the line and runs the command; the C
	 * breakpoint of the editor's file that came of it (null when it went).
	 */
	private IBreakpoint toggle(ITextEditor editor, String command, int line, int column) throws Exception {
		// The count before the command; the new breakpoint is taken as the last one the manager
		// returns once the count changes.
		int count = breakpoints().size();
		ui(() -> {
			IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			// getLineOffset is 0-based, hence line - 1.
			editor.selectAndReveal(document.getLineOffset(line - 1) + column, 0);
			return null;
		});
		command(command);
		// If the count never changes, waitFor gives up after 20 s and the size check below returns
		// null.
		List<IBreakpoint> now = waitFor(this::breakpoints, b -> b.size() != count);
		return now.size() > count ? now.get(now.size() - 1) : null;
	}

	/** Clicks the check box of the breakpoint's row in the view. */
	private static Object check(TreeViewer view, IBreakpoint bp) {
		// Rows are matched by identity of their data; get() throws when the breakpoint has no
		// top-level row.
		TreeItem item = Arrays.stream(view.getTree().getItems()).filter(i -> i.getData() == bp).findFirst().get();
		// setChecked sends no event, so the Selection event with detail CHECK that a click sends
		// is sent by hand.
		item.setChecked(!item.getChecked());
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		view.getTree().notifyListeners(SWT.Selection, e);
		return null;
	}

	private void command(String command) throws Exception {
		ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class).executeCommand(command, null));
	}

	private List<IBreakpoint> breakpoints() {
		return List.of(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints("org.eclipse.cdt.debug.core"));
	}

	/** Its marker's message, its processor filter, whether it is installed (once the session is done with it). */
	private static String breakpoint(IBreakpoint bp) throws Exception {
		// Gives the session a second to install or update the breakpoint before it is read.
		Thread.sleep(1000);
		return DebugViews.point((ICBreakpoint) bp);
	}

	/**
	 * The Debug view's selection, its thread and frame, once it is not the one before (and a second
	 * later, when its processor is the session's current one).
	 */
	private String stopped(String before) throws Exception {
		String stop = waitFor(() -> {
			TreeItem[] items = debug.getTree().getSelection();
			// "<thread> > <frame>"; empty while nothing is selected or the selection is a
			// top-level row.
			return items.length == 0 || items[0].getParentItem() == null ? "" : items[0].getParentItem().getText() + " > " + items[0].getText();
		}, s -> !s.equals(before) && s.contains(" at app.c:"));
		Thread.sleep(1000);
		return stop;
	}

	/** The commands mpd logged since the last call, once there are at least n more (no tokens). */
	private List<String> log(int n) throws Exception {
		List<String> all = waitFor(() -> {
			try {
				// Until mpd has created the file the read fails, and an empty list keeps waitFor
				// polling.
				return Files.readAllLines(fLog).stream().map(l -> l.replaceFirst("^\\d+", "")).filter(l -> l.matches("-break-(insert|delete|enable|disable) .*")).toList();
			} catch (Exception e) {
				return List.<String>of();
			}
		}, l -> l.size() >= logged + n);
		// If the wait times out with fewer lines, this still returns what there is.
		List<String> since = all.subList(logged, all.size());
		logged = all.size();
		return since;
	}
}
