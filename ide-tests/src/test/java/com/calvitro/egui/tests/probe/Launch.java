/*
 * Drives the MPD launch types through the launch manager as a user's Run or Debug would, recording
 * each observation as a line in the shared seen list. run calls four jobs, each guarded by job so
 * that one failure is recorded and the next still runs, and then makes three failing launches
 * through fail. config builds every configuration, ask reaches the DSF services on a session's
 * executor, and terminate, children and portFiles report which child processes and port files
 * remain before and after a launch ends. Waiting is done by polling in 100 ms steps up to fixed
 * limits, so a slow step shows up as recorded state rather than a hang.
 */
package com.calvitro.egui.tests.probe;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IProcesses;
import org.eclipse.cdt.dsf.debug.service.IRegisters;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.IRunControl.IExecutionDMContext;
import org.eclipse.cdt.dsf.debug.service.IStack;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.TextConsole;
import org.osgi.framework.FrameworkUtil;

/**
 * The MPD launches as Run/Debug does them: makes launch configurations of the two MPD types with
 * the attributes that the Simulator and MPD Debugger tabs write, launches them, reads the launch's
 * processes and the debug services, terminates them and looks for what is left (processes, port
 * files). Then the error paths. $LAUNCH_DIR holds the mpd logs; $LAUNCH_PLATFORM is platform.exe.
 */
public class Launch implements Probe.Scenario {

	/**
	 * Prefix of the MPD launch type IDs and of the attribute keys set on configurations, e.g. P +
	 * "simPort".
	 */
	static final String P = "com.calvitro.egui.mpd.core.";
	private static final String REGISTER_GROUPS = "org.eclipse.cdt.debug.core.registerGroups";
	/**
	 * Read when the object is built, so LAUNCH_DIR must be set before construction or Paths.get
	 * throws; config uses only this and platform, so it works without run having been called.
	 */
	private final Path dir = Paths.get(System.getenv("LAUNCH_DIR"));
	private final String platform = System.getenv("LAUNCH_PLATFORM");
	/**
	 * Output list handed in by run; every reporting method appends to it, so run must set it
	 * before any job starts.
	 */
	List<String> seen;

	@Override
	public void run(List<String> seen) throws Exception {
		this.seen = seen;
		// Count of error entries already in the workspace log, so the report after the jobs lists
		// only the entries they added.
		int errors = logErrors().size();
		job("run", this::runPlatform);
		job("mi", this::debugWithMiOnStdio);
		job("console", this::debugWithMiOnConsolePort);
		job("attach", this::connect);
		seen.add("log errors " + logErrors().subList(errors, logErrors().size()));
		// Runs platform.exe on dir/none.json, a file this class never writes, so fail records how
		// the launch ends and what is left running.
		fail("exit", config(P + "OVPSimLaunch", "exit", false), platform + " --platform " + dir.resolve("none.json"));
		// A port file that already holds a port number, as an earlier run could leave; with MI
		// port auto-allocation off it becomes mpd's MI port file, and the null simulator keeps the
		// configuration's own platform program.
		Path leftover = Files.writeString(dir.resolve("leftover-port"), "4711");
		ILaunchConfigurationWorkingCopy wc = config(P + "OVPSimLaunch", "leftover", false);
		wc.setAttribute(P + "newUi", true);
		wc.setAttribute(P + "autoAllocateMiPort", false);
		wc.setAttribute(P + "miPortFile", leftover.toString());
		fail("leftover", wc, null);
		// The simulator is a shell that writes a port number to the file named in its environment
		// and then only sleeps; fail splits the command at its first space into program and
		// arguments.
		fail("badport", config(P + "OVPSimLaunch", "badport", false), "/bin/sh -c \"echo 4711 >$CALVITRO_PORT_FILE; exec sleep 60\"");
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so the job methods can be passed as
	 * method references.
	 */
	interface Job {
		void run() throws Exception;
	}

	/**
	 * Turns any exception into a recorded line plus a stack trace, so a failing job stops neither
	 * the later jobs nor the failing-launch checks.
	 */
	void job(String name, Job job) {
		try {
			job.run();
		} catch (Exception e) {
			seen.add(name + " error " + e);
			e.printStackTrace();
		}
	}

	/** Job 1: the platform runs with the configuration's arguments, environment and directory. */
	private void runPlatform() throws Exception {
		ILaunchConfigurationWorkingCopy wc = config(P + "OVPSimLaunch", "run", false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "--platform platform.json");
		// The working directory is two levels above the platform executable; e.g.
		// /a/b/bin/platform.exe gives /a/b.
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, Paths.get(platform).getParent().getParent().toString());
		wc.setAttribute(ILaunchManager.ATTR_ENVIRONMENT_VARIABLES, Map.of("CALVITRO_PORT_FILE", dir.resolve("run-port").toString()));
		// Deleted first so read waits for the file this launch writes instead of returning an old
		// one.
		Files.deleteIfExists(dir.resolve("run-port"));
		ILaunch launch = wc.doSave().launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		String port = read(dir.resolve("run-port"));
		seen.add("run port file " + port);
		// One-element array so the UI-thread lambda can hand the console text back.
		String[] console = { "" };
		// Polls up to 50 times at 100 ms, about 5 s, until the first process's console shows the
		// port; the console and its document are read on the UI thread through syncExec.
		for (int i = 0; i < 50 && !console[0].contains(port); i++) {
			Thread.sleep(100);
			Display.getDefault().syncExec(() -> {
				TextConsole c = (TextConsole) DebugUITools.getConsole(launch.getProcesses()[0]);
				console[0] = c != null ? c.getDocument().get() : "";
			});
		}
		processes("run", launch);
		seen.add("run console " + console[0].trim());
		terminate("run", launch, List.of());
	}

	/** Job 2, old UI: stop at main, the post-launch source file, continue on startup. */
	private void debugWithMiOnStdio() throws Exception {
		ILaunchConfigurationWorkingCopy wc = config(P + "OVPSimLaunch", "mi", false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, true);
		wc.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", true);
		Path source = Files.writeString(dir.resolve("post-launch.mpd"), "# run once the platform is up\ntop/cluster0/cpu0/vlog::log_set -level 3\n");
		wc.setAttribute("com.calvitro.egui.gdb.core.GDB_POST_LAUNCH_SOURCE_FILE", source.toString());
		GdbLaunch launch = (GdbLaunch) wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		processes("mi", launch);
		IRunControl.IContainerDMContext cpu0 = (IRunControl.IContainerDMContext) containers("mi", launch).get("top/cluster0/cpu0");
		// isSuspended answers synchronously, so the query completes at once; polled every 100 ms
		// for up to 10 s, after which the following queries run on whatever state cpu0 is in.
		Boolean suspended = false;
		for (int i = 0; i < 100 && !suspended; i++) {
			Thread.sleep(100);
			suspended = ask(launch, IRunControl.class, (rc, rm) -> rm.done(rc.isSuspended(cpu0)));
		}
		// The threads of cpu0; the first one supplies the stop reason and the top frame.
		IExecutionDMContext[] threads = ask(launch, IRunControl.class, (rc, rm) -> rc.getExecutionContexts(cpu0, rm));
		IRunControl.IExecutionDMData data = ask(launch, IRunControl.class, (rc, rm) -> rc.getExecutionData(threads[0], rm));
		// getTopFrame's monitor chains into getFrameData with the outer monitor, so the query
		// completes with the frame data in a single pass on the executor.
		IStack.IFrameDMData frame = ask(launch, IStack.class, (st, rm) -> st.getTopFrame(threads[0], new DataRequestMonitor<IStack.IFrameDMContext>(st.getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				st.getFrameData(getData(), rm);
			}
		}));
		seen.add("mi cpu0 suspended " + data.getStateChangeReason() + " in " + frame.getFunction());
		debugView("mi", launch);
		// portFiles is read while the platform and mpd still run, so terminate can report each
		// file before and after.
		terminate("mi", launch, portFiles());
	}

	/**
	 * Job 2, new UI: MI on mpd's console port, the CLI on its terminal; the simulator's port file
	 * named in the configuration, with the port of an earlier run left in it.
	 */
	private void debugWithMiOnConsolePort() throws Exception {
		ILaunchConfigurationWorkingCopy wc = config(P + "OVPSimLaunch", "console", false);
		wc.setAttribute(P + "newUi", true);
		// With auto-allocation off the simulator uses the file below, pre-filled with a port
		// number as an earlier run would leave it.
		wc.setAttribute(P + "autoAllocateSimPort", false);
		wc.setAttribute(P + "simPortFile", Files.writeString(dir.resolve("console-sim-port"), "4711").toString());
		// Each entry is a name, a boolean and a comma-separated register list, joined by colons.
		wc.setAttribute(REGISTER_GROUPS, List.of("core:true:r0,r1,pc"));
		GdbLaunch launch = (GdbLaunch) wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		processes("console", launch);
		containers("console", launch);
		// A query that just returns the IRegisters service itself, so its implementation class can
		// be named after the session has ended.
		IRegisters registers = ask(launch, IRegisters.class, (IRegisters r, DataRequestMonitor<IRegisters> rm) -> rm.done(r));
		// the user edits the groups in the configuration while the session runs; ending it writes the session's back
		ILaunchConfigurationWorkingCopy edit = launch.getLaunchConfiguration().getWorkingCopy();
		edit.setAttribute(REGISTER_GROUPS, List.of("edited:false:r2"));
		edit.doSave();
		terminate("console", launch, portFiles());
		// Read after terminate, so the recorded groups are whatever the configuration holds once
		// the session is over.
		seen.add("console registers " + registers.getClass().getName() + " groups " + launch.getLaunchConfiguration().getAttribute(REGISTER_GROUPS, List.of()));
	}

	/** Job 3: mpd connects to a platform that is already running. */
	private void connect() throws Exception {
		Path portFile = dir.resolve("attach-port");
		Files.deleteIfExists(portFile);
		// Starts the platform outside Eclipse, with stderr merged into one output file that is
		// reported after the session ends.
		ProcessBuilder pb = new ProcessBuilder(platform).redirectErrorStream(true).redirectOutput(dir.resolve("attach-platform.out").toFile());
		pb.environment().put("CALVITRO_PORT_FILE", portFile.toString());
		Process sim = pb.start();
		ILaunchConfigurationWorkingCopy wc = config(P + "connectToOVPSimLaunch", "attach", true);
		// read waits for the platform to write its port; parseInt needs the file to hold only the
		// digits.
		wc.setAttribute(P + "simPort", Integer.parseInt(read(portFile)));
		GdbLaunch launch = (GdbLaunch) wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor());
		processes("attach", launch);
		containers("attach", launch);
		terminate("attach", launch, List.of());
		// Whether the separately started platform exited within 10 s of the session's end, with
		// its output on one line (newlines turned into |).
		seen.add("attach platform exited " + sim.waitFor(10, TimeUnit.SECONDS) + " with output " + read(dir.resolve("attach-platform.out")).replace('\n', '|'));
	}

	/** Job 4: the launch fails with the code's message and leaves nothing running. */
	private void fail(String job, ILaunchConfigurationWorkingCopy wc, String simulator) throws Exception {
		// The first word becomes the program and the rest its arguments, e.g. "/bin/sh -c ..."
		// gives /bin/sh and "-c ..."; the command must contain a space, since words[1] is read.
		if (simulator != null) {
			String[] words = simulator.split(" ", 2);
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, words[0]);
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, words[1]);
		}
		try {
			// A launch that does not throw is terminated like a normal one and recorded as
			// launched.
			terminate(job, wc.doSave().launch(ILaunchManager.DEBUG_MODE, new NullProgressMonitor()), List.of());
			seen.add(job + " launched");
		} catch (CoreException e) {
			// The status's exception, when there is one, carries the underlying cause; its message
			// is recorded next to the launch's own.
			Throwable cause = e.getStatus().getException();
			seen.add(job + " failed: " + e.getMessage().trim() + " | " + (cause != null ? cause.getMessage() : null));
			// Gives the launch's children up to 10 s to go before listing what still runs.
			waitForNoChildren();
			seen.add(job + " left running " + children());
		}
	}

	/** A new configuration of the type with the attributes the tabs write, as the Debug dialog saves it. */
	ILaunchConfigurationWorkingCopy config(String type, String name, boolean attach) throws Exception {
		Files.deleteIfExists(dir.resolve("mpd-" + name + ".log"));
		// A null container makes a local configuration; the type ID must be registered or
		// getLaunchConfigurationType returns null.
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(type).newInstance(null, name);
		// Launch-type configurations start the platform with an auto-allocated simulator port;
		// attach ones connect to localhost at simPort, which the caller sets.
		if (!attach) {
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, platform);
			wc.setAttribute(P + "autoAllocateSimPort", true);
			wc.setAttribute(P + "simPortFile", "");
		} else {
			wc.setAttribute(P + "simHost", "localhost");
		}
		// The remaining attributes are written on every configuration so no tab default is relied
		// on; the jobs override single ones afterwards.
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, attach ? "attach" : "run");
		wc.setAttribute("com.calvitro.egui.gdb.core.continueOnStartup", false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN, false);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL, "main");
		wc.setAttribute(P + "simPort", 0);
		wc.setAttribute(P + "newUi", false);
		wc.setAttribute(P + "autoAllocateMiPort", true);
		wc.setAttribute(P + "miPort", 0);
		wc.setAttribute(P + "miPortFile", "");
		wc.setAttribute(P + "simCwd", true);
		wc.setAttribute(P + "logOutputToFile", true);
		// Each configuration logs to mpd-<name>.log in dir, deleted above so the log holds only
		// this launch.
		wc.setAttribute(P + "mpdLogFile", dir.resolve("mpd-" + name + ".log").toString());
		return wc;
	}

	/**
	 * One line for each process of the launch, with its label and whether it has already ended.
	 */
	void processes(String job, ILaunch launch) {
		for (IProcess process : launch.getProcesses()) {
			seen.add(job + " process " + process.getLabel() + " terminated " + process.isTerminated());
		}
	}

	/** The processors the debugger found, as the Debug view asks for them, by processor name. */
	Map<String, IDMContext> containers(String job, GdbLaunch launch) throws Exception {
		// The GDB control service is fetched only for its context, the root under which IProcesses
		// lists the debugged containers.
		IGDBControl control = ask(launch, IGDBControl.class, (IGDBControl c, DataRequestMonitor<IGDBControl> rm) -> rm.done(c));
		IDMContext[] containers = ask(launch, IProcesses.class, (p, rm) -> p.getProcessesBeingDebugged(control.getContext(), rm));
		// The processor name is read by reflection through the named interface; each container
		// must implement it or invoke throws.
		Method name = Class.forName("com.calvitro.egui.mpd.service.IMpdProcesses$IMpdContainerDMContext").getMethod("getProcessorName");
		// TreeMap keeps the names sorted, so the recorded list has the same order on every run.
		Map<String, IDMContext> byName = new TreeMap<>();
		for (IDMContext container : containers) {
			byName.put((String) name.invoke(container), container);
		}
		seen.add(job + " containers " + byName.keySet());
		return byName;
	}

	/** Asks a service of the launch's session, on the session's executor. */
	static <S, V> V ask(GdbLaunch launch, Class<S> service, BiConsumer<S, DataRequestMonitor<V>> ask) throws Exception {
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				// The tracker is built and disposed inside execute, which runs on the session's
				// executor, the thread DSF services must be used from; the callback runs there
				// too.
				DsfServicesTracker tracker = new DsfServicesTracker(FrameworkUtil.getBundle(Launch.class).getBundleContext(), launch.getSession().getId());
				S s = tracker.getService(service);
				tracker.dispose();
				ask.accept(s, rm);
			}
		};
		launch.getSession().getExecutor().execute(query);
		// Waits at most 20 s; a timeout throws TimeoutException, and a failed request monitor
		// surfaces from get as an exception.
		return query.get(20, TimeUnit.SECONDS);
	}

	void terminate(String job, ILaunch launch, List<Path> portFiles) throws Exception {
		seen.add(job + " running " + children() + " port files " + exist(portFiles));
		// For each descendant whose program ends in mpd.exe, records its arguments after the
		// program name, showing how mpd was started.
		ProcessHandle.current().descendants().map(h -> Arrays.asList(h.info().arguments().orElse(new String[0])))
				.filter(a -> !a.isEmpty() && a.get(0).endsWith("mpd.exe")).forEach(a -> seen.add(job + " mpd " + String.join(" ", a.subList(1, a.size()))));
		launch.terminate();
		// Up to 10 s for the launch to report terminated, then up to 10 s more for every
		// descendant process to exit.
		for (int i = 0; i < 100 && !launch.isTerminated(); i++) {
			Thread.sleep(100);
		}
		waitForNoChildren();
		seen.add(job + " terminated " + launch.isTerminated() + " left running " + children() + " port files " + exist(portFiles));
	}

	/** The port files of the platform and mpd now running (from their environment and command line). */
	private List<Path> portFiles() throws Exception {
		List<Path> files = new ArrayList<>();
		// Reads each descendant's /proc environ file, so this works only on Linux and throws if a
		// process exits between listing and reading.
		for (ProcessHandle child : ProcessHandle.current().descendants().collect(Collectors.toList())) {
			List<String> args = Arrays.asList(child.info().arguments().orElse(new String[0]));
			// The argument after --consoleportfile names a port file.
			if (args.contains("--consoleportfile")) {
				files.add(Paths.get(args.get(args.indexOf("--consoleportfile") + 1)));
			}
			for (String env : Files.readString(Paths.get("/proc/" + child.pid() + "/environ")).split("\0")) {
				// CALVITRO_PORT_FILE counts only for a process with an argument ending in
				// platform.exe; substring(19) drops the 19 characters of "CALVITRO_PORT_FILE=".
				if (env.startsWith("CALVITRO_PORT_FILE=") && args.stream().anyMatch(a -> a.endsWith("platform.exe"))) {
					files.add(Paths.get(env.substring(19)));
				}
			}
		}
		return files;
	}

	private static String exist(List<Path> files) {
		// Digits in file names become N and the list is sorted, so randomly numbered files compare
		// across runs; e.g. an existing port12345.tmp gives "portN.tmp exists".
		return files.stream().map(f -> f.getFileName().toString().replaceAll("\\d+", "N") + (Files.exists(f) ? " exists" : " gone")).sorted().collect(Collectors.toList()).toString();
	}

	/** The programs running under the IDE (a script by its name). */
	static List<String> children() {
		// Names each live descendant by the file name of its first argument when that ends in
		// .exe, otherwise by its executable's file name, or ? when unknown; e.g.
		// /x/bin/platform.exe gives platform.exe.
		return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive).map(h -> {
			String[] args = h.info().arguments().orElse(new String[0]);
			return Paths.get(args.length > 0 && args[0].endsWith(".exe") ? args[0] : h.info().command().orElse("?")).getFileName().toString();
		}).sorted().collect(Collectors.toList());
	}

	private static void waitForNoChildren() throws InterruptedException {
		// Polls every 100 ms for up to 10 s and returns either way, so callers report whatever is
		// left.
		for (int i = 0; i < 100 && !children().isEmpty(); i++) {
			Thread.sleep(100);
		}
	}

	private static String read(Path file) throws Exception {
		// Waits up to 10 s for the file to appear, then 100 ms more so a writer that just created
		// it can finish; if it never appears, readString throws.
		for (int i = 0; i < 100 && !Files.exists(file); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(100);
		return Files.readString(file);
	}

	/** The messages of the error entries in the workspace log. */
	static List<String> logErrors() throws Exception {
		Path log = Platform.getLogFileLocation().toFile().toPath();
		// A missing log yields no errors.
		List<String> lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
		List<String> errors = new ArrayList<>();
		for (int i = 0; i + 1 < lines.size(); i++) {
			// An !ENTRY line's third word is the status severity, 4 meaning error, and the next
			// line holds the message; the bound i + 1 < size keeps that line in range.
			if (lines.get(i).startsWith("!ENTRY") && lines.get(i).split(" ")[2].equals("4")) {
				errors.add(lines.get(i + 1));
			}
		}
		return errors;
	}

	/**
	 * Shows the launch in the Debug view of the Debug perspective, expanded a level, writes what the
	 * view shows and a picture of the workbench (target/ide/Launch/debug-launch.png).
	 */
	void debugView(String job, ILaunch launch) throws Exception {
		// Array so the UI-thread lambda can return the viewer; if showing the view fails, the
		// error is recorded and the later steps find no viewer and throw, which job records.
		TreeViewer[] viewer = new TreeViewer[1];
		Display.getDefault().syncExec(() -> {
			try {
				viewer[0] = (TreeViewer) ((IDebugView) PlatformUI.getWorkbench().showPerspective("org.eclipse.debug.ui.DebugPerspective",
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()).showView(IDebugUIConstants.ID_DEBUG_VIEW)).getViewer();
			} catch (Exception e) {
				seen.add(job + " debug view error " + e);
			}
		});
		// The pauses give the viewer time to fill in and then expand its content before it is
		// read.
		Thread.sleep(1000);
		// Expands the launch's element one level so its children appear as subitems.
		Display.getDefault().syncExec(() -> viewer[0].expandToLevel(launch, 1));
		Thread.sleep(1500);
		Display.getDefault().syncExec(() -> {
			// Each top-level item with the texts of its direct children.
			for (TreeItem item : viewer[0].getTree().getItems()) {
				seen.add(job + " debug view " + item.getText() + " " + Arrays.stream(item.getItems()).map(TreeItem::getText).collect(Collectors.toList()));
			}
			Shell shell = viewer[0].getTree().getShell();
			Rectangle r = shell.getBounds();
			// Copies the screen area under the shell's bounds into an image, so the picture shows
			// what is on screen there; it is saved as debug-launch.png in dir, and the image and
			// GC are disposed as SWT resources.
			Image image = new Image(shell.getDisplay(), r.width, r.height);
			GC gc = new GC(shell.getDisplay());
			gc.copyArea(image, r.x, r.y);
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(dir.resolve("debug-launch.png").toString(), SWT.IMAGE_PNG);
			image.dispose();
		});
	}
}
