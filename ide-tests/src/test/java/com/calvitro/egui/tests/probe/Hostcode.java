package com.calvitro.egui.tests.probe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.core.commands.Command;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.internal.ui.viewers.model.provisional.ITreeModelViewer;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;

/**
 * What the user or an outside caller starts besides the launches: the Debug view's Attach to Host
 * Code command in an MPD session (gdb attached to the platform program), the command-line
 * service's debug, open and reset-workbench requests, and the editor strategy for files of an
 * unknown extension, chosen on the File Associations preference page. Reuses Launch for the MPD
 * launches. $LAUNCH_DIR holds the files and mpd logs; $LAUNCH_PLATFORM is platform.exe.
 */
public class Hostcode implements Probe.Scenario {

	private static final String ATTACH = "com.calvitro.egui.ui.attach_hostcode";
	private static final String SHOW_MPD = "com.calvitro.egui.ui.show_mpd_when_hostcode_stopped";
	private final Launch l = new Launch();
	/**
	 * Paths.get throws NullPointerException here when LAUNCH_DIR is unset, so the scenario fails
	 * as soon as it is constructed.
	 */
	private final Path dir = Paths.get(System.getenv("LAUNCH_DIR"));
	private final String platform = System.getenv("LAUNCH_PLATFORM");
	private List<String> seen;

	@Override
	public void run(List<String> seen) throws Exception {
		this.seen = seen;
		// Launch writes into the same list, so its lines and these stay in the order they
		// happened.
		l.seen = seen;
		l.job("hc", this::attachHostcode);
		l.job("cli", this::debugRequest);
		l.job("open", this::openAndReset);
		l.job("strategy", this::unknownExtension);
		seen.add("log errors " + Launch.logErrors());
	}

	/** Job 1: the Debug view's Attach to Host Code on an MPD launch; gdb attaches to the platform program. */
	private void attachHostcode() throws Exception {
		// launched from the Debug view, cpu0 stops in main, called from _start: the view shows its whole stack
		ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		ILaunchConfigurationWorkingCopy wc = l.config(Launch.P + "OVPSimLaunch", "hc", false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true);
		wc.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", true);
		GdbLaunch mpd = (GdbLaunch) wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		l.containers("hc", mpd);
		// The platform program is the first descendant of the IDE whose first argument ends with
		// platform.exe. The get() throws NoSuchElementException if no such descendant exists.
		long platformPid = ProcessHandle.current().descendants().filter(h -> h.info().arguments().map(a -> a[0].endsWith("platform.exe")).orElse(false))
				.findFirst().get().pid();
		// cpu1 steps out of _start into main, then cpu0 out of main into work: both stop with their callers, cpu0 last
		stepReturn("cpu1");
		stepReturn("cpu0");
		// cpu1's thread row may have closed while the platform ran: opened again, it shows its stack
		open("cpu1 [");
		l.debugView("hc before", mpd);
		rows("hc before", mpd);
		select(mpd);
		// Before any attach the command is expected on. The check waits up to 5 s for that state
		// and otherwise reports what it found.
		seen.add("hc attach enabled " + enabled(ATTACH, true));
		// The MPD launch was selected just above, so the command runs with it as the debug
		// context.
		ui(() -> service(IHandlerService.class).executeCommand(ATTACH, null));
		ILaunch gdb = launched("Attach Hostcode Launch");
		ILaunchConfiguration c = gdb.getLaunchConfiguration();
		ILaunchDelegate[] delegates = c.getType().getDelegates(Set.of(ILaunchManager.DEBUG_MODE));
		seen.add("hc gdb launch " + c.getName() + " type " + c.getType().getIdentifier() + " mode " + gdb.getLaunchMode() + " start mode "
				+ c.getAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", "") + " delegates " + Arrays.stream(delegates).map(ILaunchDelegate::getId).collect(Collectors.toList()));
		seen.add("hc platform pid " + platformPid + " attach pid " + c.getAttribute("org.eclipse.cdt.launch.ATTACH_PROCESS_ID", -1));
		// While gdb is attached, TracerPid is gdb's pid. It is read once and used later to wait
		// for gdb to exit. If the platform is gone, this is "gone" and parseLong below throws
		// NumberFormatException.
		String tracer = status(platformPid, "TracerPid");
		GdbLaunch g = (GdbLaunch) gdb;
		l.processes("hc gdb", g);
		// The callback returns the service itself, which gives its DSF context to the next query.
		IGDBControl control = Launch.ask(g, IGDBControl.class, (IGDBControl s, DataRequestMonitor<IGDBControl> rm) -> rm.done(s));
		IDMContext[] attached = Launch.ask(g, IProcesses.class, (p, rm) -> p.getProcessesBeingDebugged(control.getContext(), rm));
		// Only the first process being debugged is checked. An empty array throws here.
		Boolean suspended = Launch.ask(g, IRunControl.class, (rc, rm) -> rm.done(rc.isSuspended((IRunControl.IExecutionDMContext) attached[0])));
		seen.add("hc gdb control " + control.getClass().getName() + " processes " + attached.length + " suspended " + suspended);
		seen.add("hc platform traced by " + command(Long.parseLong(tracer)) + " (child of the IDE "
				+ ProcessHandle.of(Long.parseLong(tracer)).flatMap(ProcessHandle::parent).equals(Optional.of(ProcessHandle.current())) + ") state " + status(platformPid, "State"));
		l.debugView("hc stopped", mpd);
		select(mpd);
		// While gdb is attached, a second attach is expected off.
		seen.add("hc attach enabled while attached " + enabled(ATTACH, false));
		// Toggled twice, so the setting ends where it started.
		toggleShowMpd("hc shown", mpd);
		toggleShowMpd("hc hidden", mpd);
		gdb.terminate();
		// A null result keeps waitFor polling, so the condition yields null until the launch is
		// terminated.
		waitFor(() -> gdb.isTerminated() ? true : null);
		// Terminating the launch is not enough: this also waits until the gdb process itself has
		// exited.
		waitFor(() -> ProcessHandle.of(Long.parseLong(tracer)).isPresent() ? null : true);
		seen.add("hc gdb terminated " + gdb.isTerminated() + " gdb " + command(Long.parseLong(tracer)) + " platform alive " + ProcessHandle.of(platformPid).isPresent() + " tracer "
				+ status(platformPid, "TracerPid") + " state " + status(platformPid, "State"));
		l.debugView("hc after", mpd);
		rows("hc after", mpd);
		select(mpd);
		seen.add("hc attach enabled after " + enabled(ATTACH, true));
		// The MPD launch ends only after gdb has let the platform go.
		l.terminate("hc", mpd, List.of());
	}

	/** Flips Show MPD When Hostcode Stopped as its menu item does, and shows what the Debug view shows. */
	private void toggleShowMpd(String job, ILaunch mpd) throws Exception {
		ui(() -> {
			service(IHandlerService.class).executeCommand(SHOW_MPD, null);
			Command command = service(ICommandService.class).getCommand(SHOW_MPD);
			seen.add(job + " toggle " + command.getState("org.eclipse.ui.commands.toggleState").getValue());
		});
		l.debugView(job, mpd);
		rows(job, mpd);
	}

	/** The rows the Debug view shows under the launch (those of expanded rows), once labelled and the same twice. */
	private void rows(String job, ILaunch launch) throws Exception {
		Tree tree = DebugViews.ui(() -> debugViewer().getTree());
		// The rows are only taken once no label is blank (all are labelled) and two readings
		// agree.
		seen.add(job + " rows " + DebugViews.stable(() -> {
			List<String> out = new ArrayList<>();
			// Only top-level items that stand for this launch are walked. Other launches' rows are
			// left out.
			Arrays.stream(tree.getItems()).filter(t -> t.getData() == launch).forEach(t -> shown(t.getItems(), "", out));
			return out;
		}, rows -> rows.stream().noneMatch(String::isBlank)));
	}

	private static void shown(TreeItem[] items, String indent, List<String> out) {
		for (TreeItem item : items) {
			out.add(indent + item.getText());
			// Children of collapsed rows are not listed, so the output holds just what the view
			// shows.
			if (item.getExpanded()) {
				shown(item.getItems(), indent + "  ", out);
			}
		}
	}

	/** Job 2: an outside caller asks the command-line service for a debug session; then a bad option. */
	private void debugRequest() throws Exception {
		// The working directory is the grandparent of platform.exe, and platform.json is named
		// relative to it. For example, /x/bin/platform.exe gives --cwd /x.
		cli("cli", "egui debug --name cli-debug --cwd " + Paths.get(platform).getParent().getParent() + " " + platform + " --platform platform.json");
		ILaunch launch = launched("cli-debug");
		ILaunchConfiguration c = launch.getLaunchConfiguration();
		seen.add("cli config " + c.getName() + " saved " + c.exists() + " type " + c.getType().getIdentifier() + " mode " + launch.getLaunchMode() + " | "
				+ c.getAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", "") + " | " + c.getAttribute("org.eclipse.cdt.launch.PROGRAM_ARGUMENTS", "") + " | "
				+ c.getAttribute("org.eclipse.cdt.launch.WORKING_DIRECTORY", "") + " | " + c.getAttribute("org.eclipse.cdt.launch.DEBUGGER_START_MODE", ""));
		l.containers("cli", (GdbLaunch) launch);
		l.processes("cli", launch);
		l.terminate("cli", launch, List.of());
		// "abc" is not a port number. Only the service's reply lines are recorded; no launch is
		// awaited.
		cli("cli bad", "egui debug --port abc");
	}

	/** Job 3: open two files from the command line, then reset the workbench. */
	private void openAndReset() throws Exception {
		Path c = Files.writeString(dir.resolve("hello.c"), "int main(void)\n{\n\treturn 0;\n}\n");
		Path txt = Files.writeString(dir.resolve("notes.txt"), "notes\n");
		ui(() -> PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective", PlatformUI.getWorkbench().getActiveWorkbenchWindow()));
		cli("open", "egui open " + c + " " + txt);
		page("open");
		// The Debug view is hidden first so that "reset after" shows whether the reset brings it
		// back.
		ui(() -> page().hideView(page().findViewReference(IDebugUIConstants.ID_DEBUG_VIEW)));
		page("reset before");
		cli("reset", "egui reset-workbench");
		page("reset after");
	}

	/** Job 4: choose the CDT strategy on the File Associations page, then open a file nobody claims. */
	private void unknownExtension() throws Exception {
		Path file = Files.writeString(dir.resolve("board.mpdx"), "top/cluster0/cpu0\n");
		ui(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(page().getWorkbenchWindow().getShell(), "org.eclipse.ui.preferencePages.FileEditors",
					new String[] { "org.eclipse.ui.preferencePages.FileEditors" }, null);
			// Without this, open() would block until the dialog closed, and the page could not be
			// driven from this same UI runnable.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Combo combo = combo(dialog.getShell(), "CDT C/C++ Editor");
			seen.add("strategy choices " + Arrays.asList(combo.getItems()));
			combo.select(Arrays.asList(combo.getItems()).indexOf("CDT C/C++ Editor"));
			// select() sends no event, so the page's listener is notified by hand, as a user's
			// choice would.
			combo.notifyListeners(SWT.Selection, new Event());
			// Pressing the default button stores the choice. Only after that is the preference
			// read below.
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
			seen.add("strategy preference " + InstanceScope.INSTANCE.getNode("org.eclipse.ui.ide").get(IDE.UNASSOCIATED_EDITOR_STRATEGY_PREFERENCE_KEY, null));
			IEditorPart editor = IDE.openEditorOnFileStore(page(), EFS.getLocalFileSystem().getStore(file.toUri()));
			seen.add("strategy editor " + editor.getSite().getId() + " " + editor.getTitle());
		});
	}

	/** The launch of the configuration, once its job (it runs in the background, as Debug As does) has ended. */
	private static ILaunch launched(String name) throws Exception {
		ILaunch launch = waitFor(() -> Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunches())
				.filter(x -> x.getLaunchConfiguration().getName().equals(name)).findFirst().orElse(null));
		// Job.getJobManager().find(null) returns every job. This waits until no job named
		// "Launching <name>" is left.
		waitFor(() -> Arrays.stream(Job.getJobManager().find(null)).anyMatch(j -> j.getName().equals("Launching " + name)) ? null : true);
		return launch;
	}

	private static Combo combo(Control control, String item) {
		// The search is depth first. It returns the first Combo holding the item, or null if none
		// does.
		if (control instanceof Combo && Arrays.asList(((Combo) control).getItems()).contains(item)) {
			return (Combo) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Combo combo = combo(child, item);
				if (combo != null) {
					return combo;
				}
			}
		}
		return null;
	}

	/** Sends one request line to the command-line service, as the egui client does, and writes the reply. */
	private void cli(String job, String request) throws Exception {
		// The port file is read on each call and trimmed of its trailing newline.
		String port = Files.readString(Paths.get(System.getenv("CALVITRO_EGUI_PORT_FILE"))).trim();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			// The request is one newline-terminated line.
			socket.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
			// readLine gives null only at end of stream, so the loop ends when the service closes
			// the connection.
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				seen.add(job + " reply " + line);
			}
		}
	}

	/** The perspective, whether the Debug view is in it, and the editors of the active page. */
	private void page(String job) throws Exception {
		ui(() -> {
			IWorkbenchPage page = page();
			seen.add(job + " perspective " + page.getPerspective().getLabel() + " debug view " + (page.findViewReference(IDebugUIConstants.ID_DEBUG_VIEW) != null)
					+ " editors " + Arrays.stream(page.getEditorReferences()).map(r -> r.getId() + " " + r.getTitle()).sorted().collect(Collectors.toList()));
		});
	}

	/**
	 * Step Return on the processor's thread, its top frame selected in the Debug view (the rows
	 * above opened), as a click does, until mpd is asked to finish.
	 */
	private void stepReturn(String processor) throws Exception {
		// The processor row ("cpu0 (") is opened first, then its thread row ("cpu0 ["), whose
		// first child is the top frame before the step.
		open(processor + " (");
		String top = open(processor + " [");
		TreeViewer debug = DebugViews.ui(Hostcode::debugViewer);
		// The thread's first child, the top frame, is selected with a reveal, so the command
		// applies to that frame.
		ui(() -> ((ITreeModelViewer) debug).setSelection(new TreeSelection(DebugViews.path(DebugViews.find(debug.getTree().getItems(), processor + " [").getItem(0))), true, true));
		DebugViews.runUntilSent("org.eclipse.debug.ui.commands.StepReturn", dir.resolve("mpd-hc.log"), "-exec-finish");
		// The step counts as done once the top frame's label differs from the one before.
		DebugViews.waitFor(() -> open(debug.getTree(), processor + " ["), frame -> !frame.equals(top));
	}

	/** Opens the first row that starts with the text, once there is one; the label of its first row. */
	private static String open(String row) throws Exception {
		TreeViewer debug = DebugViews.ui(Hostcode::debugViewer);
		return DebugViews.waitFor(() -> {
			TreeItem item = DebugViews.find(debug.getTree().getItems(), row);
			// A row is expanded only once, while it is closed. Later polls just read it.
			if (item != null && !item.getExpanded()) {
				debug.expandToLevel(DebugViews.path(item), 1);
			}
			return open(debug.getTree(), row);
		}, frame -> !frame.isBlank());
	}

	/** The label of the first row under the first open row that starts with the text, or "". */
	private static String open(Tree tree, String row) {
		TreeItem item = DebugViews.find(tree.getItems(), row);
		// The result is "" while the row is missing, collapsed or still empty, so callers keep
		// waiting.
		return item != null && item.getExpanded() && item.getItemCount() > 0 ? item.getItem(0).getText() : "";
	}

	/** Selects the launch in the Debug view, as a click does, so that it is the debug context. */
	private void select(ILaunch launch) throws Exception {
		ui(() -> ((ITreeModelViewer) ((IDebugView) page().showView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer()).setSelection(new StructuredSelection(launch), true, true));
		// This gives the selection time to become the debug context before the caller checks
		// commands.
		Thread.sleep(500);
	}

	/** Whether the command is enabled, once it is as expected or after 5 s. */
	private boolean enabled(String id, boolean expected) throws Exception {
		boolean[] on = new boolean[1];
		// The check runs 50 times, 100 ms apart, for 5 s in all. The last value is returned even
		// when it differs from the expected one.
		for (int i = 0; i < 50; i++) {
			ui(() -> on[0] = service(ICommandService.class).getCommand(id).isEnabled());
			if (on[0] == expected) {
				break;
			}
			Thread.sleep(100);
		}
		return on[0];
	}

	private static TreeViewer debugViewer() {
		// This is null when the Debug view is not in the page, so the cast and call then throw.
		return (TreeViewer) ((IDebugView) page().findView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer();
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static <T> T service(Class<T> type) {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getService(type);
	}

	private static void ui(Launch.Job work) throws Exception {
		Exception[] failure = new Exception[1];
		// syncExec runs the work on the UI thread and blocks this thread. An exception is kept and
		// rethrown here, on the caller's thread.
		Display.getDefault().syncExec(() -> {
			try {
				work.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** The value, once there is one (20 s at most). */
	private static <T> T waitFor(Supplier<T> value) throws Exception {
		// The supplier is polled 200 times, 100 ms apart, for 20 s.
		for (int i = 0; i < 200; i++) {
			T v = value.get();
			if (v != null) {
				return v;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("nothing after 20 s");
	}

	/** A field of /proc/PID/status, or "gone". */
	private static String status(long pid, String field) {
		try {
			// Given "TracerPid:\t4711", this returns "4711"; "State:\tS (sleeping)" gives "S
			// (sleeping)". The result is "none" if the field is absent and "gone" if the file
			// cannot be read.
			return Files.readAllLines(Paths.get("/proc/" + pid + "/status")).stream().filter(s -> s.startsWith(field + ":")).map(s -> s.substring(field.length() + 1).trim())
					.findFirst().orElse("none");
		} catch (Exception e) {
			return "gone";
		}
	}

	private static String command(long pid) {
		// The result is "gone" once the process has exited, and "?" if its command is not known.
		return ProcessHandle.of(pid).map(h -> h.info().command().orElse("?") + " " + String.join(" ", h.info().arguments().orElse(new String[0]))).orElse("gone");
	}
}
