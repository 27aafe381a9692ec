package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the user or an outside caller starts besides the launches (one IDE session for all): Attach
 * to Host Code in an MPD session, which attaches the real gdb to the platform program through
 * 003's attach delegate; the Show MPD When Hostcode Stopped toggle; the command-line service's
 * debug, open and reset-workbench requests; and the CDT editor strategy for unknown files.
 */
public class HostcodeTest {

	/**
	 * This path is both the simulator of the launches and a row of the Debug view.
	 */
	private static final String PLATFORM = Ide.ROOT.resolve("stubs/mpd/bin/platform.exe").toString();
	private static Path dir;
	private static List<String> seen;

	@BeforeClass
	public static void run() throws Exception {
		Ide ide = new Ide("Hostcode");
		dir = ide.fWorkspace.getParent();
		Files.createDirectories(dir);
		// a new workspace: no configurations, editors or preferences of an earlier run
		if (Files.exists(ide.fWorkspace)) {
			try (Stream<Path> files = Files.walk(ide.fWorkspace)) {
				// Reverse order deletes files before their directories.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		seen = ide.run("Hostcode", Map.of("LAUNCH_DIR", dir.toString(), "LAUNCH_PLATFORM", PLATFORM));
	}

	@Test
	public void attachToHostCodeAttachesGdbToThePlatformProgramUntilTerminated() throws Exception {
		assertSeen("hc attach enabled true",
				"hc gdb launch Attach Hostcode Launch type org.eclipse.cdt.launch.attachLaunchType mode debug start mode attach"
						+ " delegates [com.calvitro.egui.gdb.launch.eguiExtendedGdbAttachLaunchDelegate]",
				"hc gdb process gdb (" + gdbVersion() + ") terminated false",
				// the services of the EGUI delegate, whose command control ends the launch with the EGUI final sequence
				"hc gdb control com.calvitro.egui.gdb.launching.EguiExtendedGdbLaunchDelegate$EguiExtendedServicesFactory$1 processes 1 suspended true",
				"hc attach enabled while attached false", "hc attach enabled after true", "hc terminated true left running [] port files []", "log errors []");
		// gdb attached to the platform program's process, whose pid mpd's connection info told (asked once)
		Matcher pids = match("hc platform pid (\\d+) attach pid (\\d+)");
		// The pid gdb attached to must be the pid of the platform program.
		assertEquals(pids.group(1), pids.group(2));
		match("hc platform traced by \\S*/gdb --interpreter mi2 --nx \\(child of the IDE true\\) state t \\(tracing stop\\)");
		// Each log line is a numeric token followed by the command. Exactly one connection-info
		// request is allowed.
		assertEquals(1, Files.readAllLines(dir.resolve("mpd-hc.log")).stream().filter(l -> l.matches("\\d+-mpd-connection-info")).count());
		// terminating the attach launch ends gdb, which lets the platform run on
		match("hc gdb terminated true gdb gone platform alive true tracer 0 state (S \\(sleeping\\)|R \\(running\\))");
	}

	@Test
	public void theMpdLaunchIsHiddenWhileTheHostCodeIsStoppedUnlessTheToggleShowsIt() throws Exception {
		// The hidden states show an empty list for the MPD launch; the visible states show its
		// three rows.
		String mpd = " debug view hc [OVPsim Simulation] ";
		String all = "[top, " + PLATFORM + ", mpd]";
		assertSeen("hc before" + mpd + all, "hc stopped" + mpd + "[]", "hc shown toggle true", "hc shown" + mpd + all, "hc hidden toggle false",
				"hc hidden" + mpd + "[]", "hc after" + mpd + all);
		// shown again, the platform's rows are those the stops showed: the threads of cpu1 and then of cpu0 (the last stop), labelled, with their whole stacks
		String rows = " rows [top,   cluster0,     cpu0 (Suspended),       cpu0 [generic or1k] (Suspended : STEP),         work() at main.c:30,"
				+ "         main() at main.c:12,         _start() at crt0.S:10,     cpu1 (Suspended),       cpu1 [generic or1k] (Suspended : STEP),"
				+ "         main() at main.c:12,         _start() at crt0.S:10,   uart0 (Suspended), " + PLATFORM + ", mpd]";
		// Before, while shown and after, the rows must match exactly, stacks and labels included.
		assertSeen("hc before" + rows, "hc shown" + rows, "hc after" + rows);
	}

	@Test
	public void theDebugRequestCreatesAndLaunchesTheConfigurationItDescribes() throws Exception {
		// The reply lines end with the exit status of the command-line request.
		assertEquals(List.of("Launching cli-debug", "EXIT STATUS 0"), replies("cli"));
		assertSeen("cli config cli-debug saved true type com.calvitro.egui.mpd.core.OVPSimLaunch mode debug | " + PLATFORM + " | --platform platform.json | "
				+ Ide.ROOT.resolve("stubs/mpd") + " | run", "cli containers [top/cluster0/cpu0, top/cluster0/cpu1, top/uart0]",
				"cli process " + PLATFORM + " terminated false", "cli process mpd terminated false", "cli terminated true left running [] port files []");
		// A port that is not a number is rejected with exit status 1 and a pointer to the help.
		assertEquals(List.of("Error: Port abc is not a number", "Run egui debug --help for the debug options.", "EXIT STATUS 1"), replies("cli bad"));
	}

	@Test
	public void openOpensEachFileInItsEditorAndResetWorkbenchClosesThemAndResetsThePerspective() throws Exception {
		assertEquals(List.of("Opened " + dir.resolve("hello.c"), "Opened " + dir.resolve("notes.txt"), "EXIT STATUS 0"), replies("open"));
		String editors = "[org.eclipse.cdt.ui.editor.CEditor hello.c, org.eclipse.ui.DefaultTextEditor notes.txt]";
		assertSeen("open perspective Debug debug view true editors " + editors, "reset before perspective Debug debug view false editors " + editors);
		assertEquals(List.of("Closed the editors", "Reset perspective Debug", "EXIT STATUS 0"), replies("reset"));
		assertSeen("reset after perspective Debug debug view true editors []");
	}

	@Test
	public void aFileOfAnUnknownExtensionOpensInTheCEditorOnceTheStrategyIsChosen() throws Exception {
		// The CDT entry follows at least one other choice, so it must be preceded by ", ".
		assertTrue(seen.toString(), seen.stream().anyMatch(l -> l.startsWith("strategy choices [") && l.contains(", CDT C/C++ Editor")));
		assertSeen("strategy preference com.calvitro.egui.UnassociatedEditorCDTStrategy", "strategy editor org.eclipse.cdt.ui.editor.CEditor board.mpdx");
	}

	private static void assertSeen(String... lines) {
		for (String line : lines) {
			// Each expected line must equal a whole line the probe saw. The order of the lines is
			// not checked.
			assertTrue(line + " in " + seen, seen.contains(line));
		}
	}

	/**
	 * Returns the first line that the pattern matches in full. On failure, all seen lines go into
	 * the message.
	 */
	private static Matcher match(String regex) {
		Pattern pattern = Pattern.compile(regex);
		for (String line : seen) {
			Matcher m = pattern.matcher(line);
			if (m.matches()) {
				return m;
			}
		}
		throw new AssertionError(regex + " in " + seen);
	}

	/** What the command-line service answered the job's request. */
	private static List<String> replies(String job) {
		// " reply " is 7 characters long: "cli reply X" cut at 3 + 7 = 10 leaves "X". A job named
		// "cli" does not pick up "cli bad reply" lines.
		return seen.stream().filter(l -> l.startsWith(job + " reply ")).map(l -> l.substring(job.length() + 7)).collect(Collectors.toList());
	}

	/** The version "gdb --version" tells, as the launch reads it: the last number of its first line. */
	private static String gdbVersion() throws Exception {
		Process gdb = new ProcessBuilder("gdb", "--version").start();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(gdb.getInputStream()))) {
			// Keeps the dotted number at the end of the first line. If that line has none, it is
			// returned whole. If gdb prints nothing, readLine gives null and this throws.
			return in.readLine().replaceAll(".*?(\\d+(\\.\\d+)+)$", "$1");
		}
	}
}
