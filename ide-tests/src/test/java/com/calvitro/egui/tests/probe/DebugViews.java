package com.calvitro.egui.tests.probe;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.debug.core.model.ICBreakpoint;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.SubStatusLineManager;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The debug views of an MPD session, used as the user uses them, one job after the other on one
 * OVPsim debug launch (Launch's configuration, stopped at main): the Debug view's platform tree,
 * the Programmers view, the Calvitro Tools view, Resume Simulation, the cheat sheet typing into the
 * Debugger Console, event and register watch points. Writes "<job> <what it saw>" lines; mpd's
 * --output is $LAUNCH_DIR/mpd-views.log.
 */
public class DebugViews implements Probe.Scenario {

	private final Path fLog = Paths.get(System.getenv("LAUNCH_DIR"), "mpd-views.log");
	private List<String> seen;
	private IWorkbenchPage page;
	private TreeViewer debug;

	@Override
	public void run(List<String> seen) throws Exception {
		this.seen = seen;
		ILaunchConfigurationWorkingCopy wc = new Launch().config("com.calvitro.egui.mpd.core.OVPSimLaunch", "views", false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true);
		wc.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", true);
		ui(() -> page = PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		debug = (TreeViewer) ((IDebugView) ui(() -> page.showView(IDebugUIConstants.ID_DEBUG_VIEW))).getViewer();
		GdbLaunch launch = (GdbLaunch) wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		// Each job is the method of the same name, invoked by reflection, so renaming one means
		// changing this list. A failing job is recorded and the next one still runs on the same
		// session.
		for (String job : new String[] { "debug", "programmers", "tools", "simulate", "console", "points" }) {
			try {
				getClass().getDeclaredMethod(job).invoke(this);
			} catch (Exception e) {
				// getCause unwraps the InvocationTargetException the reflective call throws.
				seen.add(job + " error " + (e.getCause() != null ? e.getCause() : e));
				e.printStackTrace();
			}
		}
		launch.terminate();
		for (int i = 0; i < 100 && !launch.isTerminated(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Job 1: the platform tree (all expanded) once cpu0 stopped at main; then a frame of cpu1
	 * selected, and cpu0's top frame again (the next jobs' context).
	 */
	void debug() throws Exception {
		seen.add("debug first " + waitFor(() -> debug.getTree().getSelectionCount() > 0 ? debug.getTree().getSelection()[0].getText() : "", t -> !t.isEmpty()));
		rows(debug, r -> r.stream().anyMatch(l -> l.contains("main() at"))).forEach(r -> seen.add("debug tree " + r));
		// The log length before the clicks, so only the commands they caused are reported.
		int before = log().size();
		select(debug, "_start() at crt0.S:11");
		select(debug, "main() at");
		seen.add("debug log " + log().subList(before, log().size()));
	}

	/**
	 * Job 2: the Programmers view opened with cpu0's top frame selected; the filter "r"; the check
	 * box of cpu0's event "tick"; then uart0's frame selected (a PSE: its registers hold events).
	 */
	void programmers() throws Exception {
		TreeViewer view = (TreeViewer) ((IDebugView) ui(() -> page.showView("com.calvitro.egui.views.ProgrammersView"))).getViewer();
		rows(view, r -> r.contains("  pc = 0x00001000")).forEach(r -> seen.add("programmers cpu0 " + r));
		// The filter field is the first child of the tree's parent.
		Text filter = ui(() -> (Text) view.getControl().getParent().getChildren()[0]);
		type(filter, "r");
		rows(view, r -> !r.contains("  pc = 0x00001000")).forEach(r -> seen.add("programmers filtered " + r));
		// Cleared, and the wait for the pc row to come back, so the next step starts from the full
		// list.
		type(filter, "");
		rows(view, r -> r.contains("  pc = 0x00001000"));
		ui(() -> check(view.getTree(), "tick"));
		rows(view, r -> r.contains("tick =  [x]")).forEach(r -> seen.add("programmers ticked " + r));
		ui(() -> check(view.getTree(), "r0"));
		seen.add("programmers r0 " + statusLine(ui(() -> (IViewPart) page.findView("com.calvitro.egui.views.ProgrammersView"))));
		select(debug, "uart_poll() at");
		rows(view, r -> r.contains("Name = top/uart0")).forEach(r -> seen.add("programmers uart0 " + r));
		ui(() -> check(view.getTree(), "write"));
		rows(view, r -> r.contains("    write =  [x]")).stream().filter(r -> r.startsWith(" ")).forEach(r -> seen.add("programmers pse ticked " + r));
		select(debug, "main() at");
		seen.add("programmers log " + log().stream().filter(c -> c.startsWith("-mpd-break-event")).toList());
	}

	/**
	 * Job 3: the Calvitro Tools view for cpu0's frame; its "enable" box ticked; the frame selected
	 * again; values typed into its "level" field: one that is no number, one that mpd refuses.
	 */
	void tools() throws Exception {
		IViewPart view = ui(() -> page.showView("com.calvitro.egui.views.CalvitroToolsView"));
		Composite part = (Composite) ui(() -> view.getSite().getService(MPart.class).getWidget());
		waitFor(() -> widgets(part), r -> r.contains("check enable false")).forEach(r -> seen.add("tools shows " + r));
		int before = log().size();
		ui(() -> {
			List<Control> controls = all(part);
			for (int i = 1; i < controls.size(); i++) {
				// A check box is identified by the Label just before it in control order;
				// setSelection alone sends no event.
				if (controls.get(i) instanceof Button && "enable".equals(((Label) controls.get(i - 1)).getText())) {
					((Button) controls.get(i)).setSelection(true);
					controls.get(i).notifyListeners(SWT.Selection, new Event());
				}
			}
			return null;
		});
		// Waits for mpd to log the command the box sent before the view is read again.
		waitFor(() -> log().size(), n -> n > before);
		select(debug, "main() at");
		ui(() -> page.showView("com.calvitro.egui.views.CalvitroToolsView"));
		waitFor(() -> widgets(part), r -> r.contains("check enable true")).forEach(r -> seen.add("tools again " + r));
		seen.add("tools log " + log().subList(before, log().size()));
		// The error count before, so only errors caused by the entries below are reported.
		int errors = Launch.logErrors().size();
		enter(part, "level", "abc");
		seen.add("tools invalid " + statusLine(view));
		// mpd's Tcl takes "08" for an octal number, and refuses it
		enter(part, "level", "08");
		// Waits up to 10 s for the refusal to reach the error log.
		for (int i = 0; i < 100 && Launch.logErrors().size() == errors; i++) {
			Thread.sleep(100);
		}
		seen.add("tools refused " + Launch.logErrors().subList(errors, Launch.logErrors().size()));
		seen.add("tools sent " + log().subList(before, log().size()).stream().filter(c -> c.contains("-level")).toList());
	}

	/** Types the value into the field of the argument, and presses Enter. */
	private static void enter(Composite part, String argument, String value) throws Exception {
		ui(() -> {
			List<Control> controls = all(part);
			for (int i = 1; i < controls.size(); i++) {
				if (controls.get(i) instanceof Text && controls.get(i - 1) instanceof Label && argument.equals(((Label) controls.get(i - 1)).getText())) {
					((Text) controls.get(i)).setText(value);
					// DefaultSelection is the event Enter sends in a Text field.
					controls.get(i).notifyListeners(SWT.DefaultSelection, new Event());
				}
			}
			return null;
		});
	}

	/** The texts the status line shows for the view (20 s at most for one to show). */
	private static List<String> statusLine(IViewPart view) throws Exception {
		// The view's status line manager is a sub-manager; its parent owns the control whose
		// CLabels hold the texts.
		Control status = ui(() -> ((StatusLineManager) ((SubStatusLineManager) view.getViewSite().getActionBars().getStatusLineManager()).getParent()).getControl());
		return waitFor(() -> all(status).stream().filter(c -> c instanceof CLabel).map(c -> ((CLabel) c).getText()).filter(t -> t != null && !t.isEmpty()).toList(), t -> !t.isEmpty());
	}

	/** Job 4: Resume Simulation (the Debug view's command) for 1000 instructions. */
	void simulate() throws Exception {
		int before = log().size();
		// asyncExec, because the command opens a modal dialog that would block syncExec until it
		// closes.
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class).executeCommand("com.calvitro.egui.ui.simulate", null);
			} catch (Exception e) {
				seen.add("simulate command " + e);
			}
		});
		// The dialog is found as the visible shell that has a Resume button.
		Shell dialog = waitFor(() -> Arrays.stream(Display.getDefault().getShells()).filter(s -> s.isVisible() && button(s, "Resume") != null).findFirst().orElse(null), s -> s != null);
		// valid seconds, then the radio of the empty instruction count chosen: Resume keeps the dialog open
		seen.add("simulate kept " + ui(() -> {
			// Each value field follows its radio button in control order, hence indexOf + 1.
			List<Control> controls = all(dialog);
			((Text) controls.get(controls.indexOf(button(dialog, "Instruction count:")) + 1)).setText("");
			((Text) controls.get(controls.indexOf(button(dialog, "Seconds:")) + 1)).setText("2");
			button(dialog, "Seconds:").setSelection(false);
			button(dialog, "Instruction count:").setSelection(true);
			button(dialog, "Resume").notifyListeners(SWT.Selection, new Event());
			// JFace sets a dialog's shell data to the dialog, so its error message can be read
			// while it stays open.
			return dialog.isDisposed() ? "closed" : ((TitleAreaDialog) dialog.getData()).getErrorMessage();
		}));
		ui(() -> {
			button(dialog, "Resume until:").setSelection(false);
			button(dialog, "Resume for:").setSelection(true);
			List<Control> controls = all(dialog);
			((Text) controls.get(controls.indexOf(button(dialog, "Instruction count:")) + 1)).setText("1000");
			button(dialog, "Resume").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		rows(debug, r -> r.stream().anyMatch(l -> l.contains("work() at"))).forEach(r -> seen.add("simulate tree " + r));
		seen.add("simulate selected " + ui(() -> debug.getTree().getSelection()[0].getText()));
		TreeViewer view = (TreeViewer) ((IDebugView) ui(() -> page.showView("com.calvitro.egui.views.ProgrammersView"))).getViewer();
		rows(view, r -> r.contains("Instruction Count = 1100 [-]")).stream().filter(r -> r.startsWith("Instruction") || r.startsWith("  pc")).forEach(r -> seen.add("simulate programmers " + r));
		seen.add("simulate log " + log().subList(before, log().size()).stream().filter(c -> c.matches("-(mpd-break|exec).*")).toList());
	}

	/**
	 * Job 5: the cheat sheet opened as Help > Cheat Sheets... opens it, begun and its first step
	 * performed with a click in the Cheat Sheets view; the Debugger Console.
	 */
	void console() throws Exception {
		ui(() -> {
			new OpenCheatSheetAction("com.calvitro.egui.cheatsheets.debuggerConsole").run();
			return null;
		});
		Composite sheet = (Composite) ui(() -> page.findView("org.eclipse.ui.cheatsheets.views.CheatSheetView").getSite().getService(MPart.class).getWidget());
		click(sheet, "Click to Begin");
		int before = log().size();
		click(sheet, "Click to perform");
		IViewPart view = ui(() -> page.findView("org.eclipse.cdt.debug.ui.debuggerConsoleView"));
		TextConsole console = (TextConsole) view.getClass().getMethod("getCurrentConsole").invoke(view);
		waitFor(() -> console.getDocument().get(), t -> t.contains("uart_poll"));
		seen.add("console log " + log().subList(before, log().size()));
		seen.add("console shows " + console.getDocument().get().replace('\n', '|'));
	}

	/** Job 6: an event and a register watch point made as 005 makes them; a processor filter; deleted. */
	void points() throws Exception {
		int before = log().size();
		// The class is loaded by name and its methods are called by reflection.
		Class<?> utils = Class.forName("com.calvitro.egui.mpd.core.MpdDebugUtils");
		ICBreakpoint event = (ICBreakpoint) utils.getMethod("createEventPoint", int.class, String.class, boolean.class, int.class, String.class, boolean.class)
				.invoke(null, 0, "top/uart0/irq", true, 0, "", true);
		ICBreakpoint reg = (ICBreakpoint) utils.getMethod("createRegWatchPoint", int.class, String.class, String.class, boolean.class, int.class, String.class, boolean.class)
				.invoke(null, 0, "top/cluster0/cpu1", "r2", true, 0, "", true);
		// Waits for at least two more logged commands before the points are read, then gives the
		// session half a second.
		waitFor(() -> log().size(), n -> n >= before + 2);
		Thread.sleep(500);
		seen.add("points added " + point(event) + " | " + point(reg));
		event.getMarker().setAttribute("com.calvitro.egui.mpd.context_filter", "top/uart0");
		waitFor(() -> log().size(), n -> n >= before + 4);
		Thread.sleep(500);
		seen.add("points filtered " + point(event));
		// Both points are deleted only after the filter's commands were seen.
		event.delete();
		reg.delete();
		waitFor(() -> log().size(), n -> n >= before + 5);
		Thread.sleep(1000);
		seen.add("points log " + log().subList(before, log().size()));
	}

	/**
	 * Runs the command until mpd's log has one more line with the MI command, as a user clicks it
	 * again: the first run of a Run menu action, which loads it, may do nothing.
	 */
	static void runUntilSent(String command, Path log, String mi) throws Exception {
		long sent = sent(log, mi);
		// Up to three runs of the command, each waiting up to 3 s for the count to grow.
		for (int i = 0; i < 3 && sent(log, mi) == sent; i++) {
			ui(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(IHandlerService.class).executeCommand(command, null));
			for (int j = 0; j < 30 && sent(log, mi) == sent; j++) {
				Thread.sleep(100);
			}
		}
	}

	private static long sent(Path log, String mi) throws Exception {
		// Counts lines that contain the MI command anywhere, tokens included.
		return Files.readAllLines(log).stream().filter(l -> l.contains(mi)).count();
	}

	static String point(ICBreakpoint b) throws Exception {
		return b.getMarker().getAttribute(IMarker.MESSAGE) + " [" + b.getMarker().getAttribute("com.calvitro.egui.mpd.context_filter") + "] installed " + b.isInstalled();
	}

	// ---- reading and driving the UI ----

	interface UiCall<T> {
		T call() throws Exception;
	}

	@SuppressWarnings("unchecked")
	static <T> T ui(UiCall<T> call) throws Exception {
		// Slot 0 holds the result and slot 1 the exception. syncExec runs the call on the UI
		// thread, and the exception is rethrown on the caller's thread.
		Object[] result = new Object[2];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				result[1] = e;
			}
		});
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		return (T) result[0];
	}

	/** Reads in the UI thread until the value is accepted (20 s at most). */
	static <T> T waitFor(Supplier<T> read, Predicate<T> ok) throws Exception {
		T value = null;
		// 100 reads 200 ms apart, 20 s in all. On timeout the last, unaccepted value is returned
		// and the caller's own checks see it.
		for (int i = 0; i < 100; i++) {
			value = ui(read::get);
			if (ok.test(value)) {
				return value;
			}
			Thread.sleep(200);
		}
		return value;
	}

	/**
	 * The rows of a tree viewer, expanded, "  " a level, further columns after " = ", " [x]" when
	 * checked (" [-]" checked and grayed): once accepted and the same twice, 30 s at most.
	 */
	static List<String> rows(TreeViewer viewer, Predicate<List<String>> ok) throws Exception {
		return stable(() -> {
			List<String> out = new ArrayList<>();
			rows(viewer, viewer.getTree().getItems(), "", out);
			return out;
		}, ok);
	}

	/** The rows read in the UI thread: once accepted and the same twice, 30 s at most. */
	static List<String> stable(Supplier<List<String>> read, Predicate<List<String>> ok) throws Exception {
		List<String> last = List.of();
		for (int i = 0; i < 100; i++) {
			List<String> rows = ui(read::get);
			// Two equal reads in a row are required, so a tree still being filled is not taken. On
			// timeout the last read is returned.
			if (rows.equals(last) && ok.test(rows)) {
				return rows;
			}
			last = rows;
			Thread.sleep(300);
		}
		return last;
	}

	private static void rows(TreeViewer viewer, TreeItem[] items, String indent, List<String> out) {
		for (TreeItem item : items) {
			StringBuilder row = new StringBuilder(indent + item.getText());
			// Column 0 is the row's own text, so further columns start at 1.
			for (int c = 1; c < viewer.getTree().getColumnCount(); c++) {
				row.append(" = ").append(item.getText(c));
			}
			if ((viewer.getTree().getStyle() & SWT.CHECK) != 0 && item.getChecked()) {
				row.append(item.getGrayed() ? " [-]" : " [x]");
			}
			out.add(row.toString());
			// Child items are created only once expanded, so each item is expanded before its
			// children are read.
			if (item.getItemCount() > 0 && !item.getExpanded()) {
				viewer.expandToLevel(path(item), 1);
			}
			rows(viewer, item.getItems(), indent + "  ", out);
		}
	}

	static TreePath path(TreeItem item) {
		List<Object> segments = new ArrayList<>();
		// Built from the root down; the viewer needs the data of every level to select or expand
		// the item.
		for (TreeItem i = item; i != null; i = i.getParentItem()) {
			segments.add(0, i.getData());
		}
		return new TreePath(segments.toArray());
	}

	/** Selects the first row that starts with the text, as a click on it does. */
	static void select(TreeViewer viewer, String text) throws Exception {
		ui(() -> {
			viewer.setSelection(new TreeSelection(path(find(viewer.getTree().getItems(), text))), true);
			return null;
		});
		// Gives the other views a second to follow the new selection.
		Thread.sleep(1000);
	}

	static TreeItem find(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			// Depth-first, so the first match in tree order wins. Null when nothing matches, and
			// callers then fail in path().
			TreeItem found = item.getText().startsWith(text) ? item : find(item.getItems(), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the check box of the first row starting with the text. */
	private static Object check(Tree tree, String text) {
		TreeItem item = find(tree.getItems(), text);
		item.setChecked(!item.getChecked());
		Event e = new Event();
		e.item = item;
		e.detail = SWT.CHECK;
		tree.notifyListeners(SWT.Selection, e);
		return null;
	}

	/** Types the text into the field (it notifies its listeners as typing does). */
	private static void type(Text field, String text) throws Exception {
		ui(() -> {
			// Text.setText sends Modify, as typing does.
			field.setText(text);
			return null;
		});
	}

	static List<Control> all(Control control) {
		List<Control> out = new ArrayList<>();
		out.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				out.addAll(all(child));
			}
		}
		return out;
	}

	static Button button(Control in, String text) {
		return (Button) all(in).stream().filter(c -> c instanceof Button && text.equals(((Button) c).getText())).findFirst().orElse(null);
	}

	/**
	 * Clicks the first shown hyperlink with the text with the mouse (20 s at most for it to show);
	 * through AWT's Robot, as the button events of Display.post carry no screen position on GTK and
	 * the hyperlink takes them for clicks outside itself.
	 */
	private static void click(Composite in, String text) throws Exception {
		Control link = waitFor(() -> all(in).stream().filter(c -> c instanceof ImageHyperlink && c.isVisible() && text.equals(((ImageHyperlink) c).getText())).findFirst().orElse(null), c -> c != null);
		// The middle of the link, in display coordinates as Robot needs them.
		Point at = ui(() -> link.toDisplay(link.getSize().x / 2, link.getSize().y / 2));
		Robot robot = new Robot();
		robot.mouseMove(at.x, at.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		Thread.sleep(1000);
	}

	/** What the Calvitro Tools view shows: its tree (expanded), summary, commands and argument check boxes. */
	private static List<String> widgets(Composite part) {
		List<String> out = new ArrayList<>();
		List<Control> controls = all(part);
		for (int i = 0; i < controls.size(); i++) {
			Control c = controls.get(i);
			if (c instanceof Tree) {
				for (TreeItem group : ((Tree) c).getItems()) {
					Event e = new Event();
					e.item = group;
					// setExpanded sends no Expand event, and the view fills a group's items on
					// that event, so it is sent first.
					c.notifyListeners(SWT.Expand, e);
					group.setExpanded(true);
					out.add("tree " + group.getText() + " " + Arrays.stream(group.getItems()).map(TreeItem::getText).toList());
				}
			} else if (c instanceof StyledText) {
				out.add("summary " + ((StyledText) c).getText());
			} else if (c instanceof Combo) {
				out.add("commands " + Arrays.asList(((Combo) c).getItems()) + " " + ((Combo) c).getText());
			} else if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
				// The label naming a check box is the control just before it.
				out.add("check " + ((Label) controls.get(i - 1)).getText() + " " + ((Button) c).getSelection());
			}
		}
		return out;
	}

	/** The commands mpd logged (no tokens). */
	private List<String> log() {
		try {
			return Files.readAllLines(fLog).stream().map(l -> l.replaceFirst("^\\d+", "")).toList();
		} catch (Exception e) {
			// A failed read gives a one-element list holding the error text, so the callers' sizes
			// and slices still work.
			return List.of(e.toString());
		}
	}
}
