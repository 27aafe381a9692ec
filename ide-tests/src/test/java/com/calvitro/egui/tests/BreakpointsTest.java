package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * C breakpoints in an MPD session, set as the user sets them in the IDE: typed in the Debugger
 * Console, toggled in the C editor and filtered to one processor; those kept are back after an IDE
 * restart and a new launch of the same configuration (two IDE runs on one workspace). The platform
 * (src/test/resources/breakpoints) has two processors that run main and pump of app.c; cpu1, at
 * half the speed of cpu0, also runs drain.
 */
public class BreakpointsTest {

	private static Ide ide;
	private static List<String> seen;
	private static String app;

	@BeforeClass
	public static void launch() throws Exception {
		ide = new Ide("Breakpoints");
		// The workspace is deleted before the first run so no breakpoints from an earlier test run
		// are restored. Paths sorted in reverse put each file before its directory, because
		// File.delete fails on a directory that is not empty.
		if (Files.exists(ide.fWorkspace)) {
			try (Stream<Path> files = Files.walk(ide.fWorkspace)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		// First IDE run. The probe's jobs in it give the breakpoint numbers the tests expect (2
		// and 3 from the console, 4 for the editor line, 5 and 6 next), so the tests depend on the
		// probe's job order, not on JUnit's order.
		seen = ide.run("Breakpoints", Map.of("LAUNCH_DIR", ide.fWorkspace.getParent().toString(),
				"LAUNCH_PLATFORM", Ide.ROOT.resolve("stubs/mpd/bin/platform.exe").toString(),
				"BREAKPOINTS_DATA", Ide.ROOT.resolve("ide-tests/src/test/resources/breakpoints").toString()));
		// Second IDE run on the same workspace, with BREAKPOINTS_RESTART added. Its lines are
		// appended to those of the first run, so no prefix may be used by both runs.
		seen.addAll(ide.run("Breakpoints", Map.of("LAUNCH_DIR", ide.fWorkspace.getParent().toString(), "BREAKPOINTS_RESTART", "")));
		// This is the path in the form the -break-insert commands carry it.
		app = ide.fWorkspace.resolve("app/app.c").toString();
	}

	@Test
	public void breakpointsTypedInTheConsoleShowInTheBreakpointsViewAndGoFromMpdWhenRemovedThere() throws Exception {
		assertEquals(List.of("cpu0 [generic or1k] (Suspended : BREAKPOINT) > main() at app.c:17 [-break-insert --thread 1 -t main]"), lines("start "));
		// typed while cpu0 is the current processor: the processor they belong to is their filter
		assertEquals(List.of("[app.c [x], app.c [x]]", "Function: drain [top/cpu1] installed true", "app.c [line: 12] [top/cpu1] installed true"),
				lines("console "));
		// Removing both breakpoints in the view sends one delete per breakpoint, both on thread 2,
		// the thread of cpu1, which is their filter.
		assertEquals(List.of("[] [-break-delete --thread 2 2, -break-delete --thread 2 3]"), lines("removed "));
		assertEquals(List.of(), ide.logErrors());
	}

	@Test
	public void breakpointsToggledInTheEditorStopOnlyTheProcessorOfTheirFilter() {
		// set on the current processor; then filtered to cpu1, which stops there while cpu0 (twice as fast) went by
		assertEquals(List.of("app.c [line: 7] [top/cpu0] installed true [-break-insert --thread 1 " + app + ":7]"), lines("line "));
		// Moving the filter from cpu0 to cpu1 deletes breakpoint 4 on thread 1 and inserts it
		// again on thread 2.
		assertEquals(List.of("app.c [line: 7] [top/cpu1] installed true [-break-delete --thread 1 4, -break-insert --thread 2 " + app + ":7]"),
				lines("filtered "));
		assertEquals(List.of("Function: pump [top/cpu1] installed true [-break-insert --thread 2 " + app + ":pump]"), lines("function "));
		assertEquals(List.of("cpu1 [generic or1k] (Suspended : BREAKPOINT) > pump() at app.c:7",
				"cpu1 [generic or1k] (Suspended : BREAKPOINT) > pump() at app.c:6"), lines("stop "));
	}

	@Test
	public void breakpointsDisabledAndEnabledInTheBreakpointsViewAndToggledOffReachMpd() {
		assertEquals(List.of("[app.c, app.c [x]] [-break-disable --thread 2 6]"), lines("disabled "));
		assertEquals(List.of("[app.c [x], app.c [x]] [-break-enable --thread 2 6]"), lines("enabled "));
		assertEquals(List.of("[] [-break-delete --thread 2 5, -break-delete --thread 2 6]"), lines("toggled off "));
	}

	@Test
	public void breakpointsKeptComeBackAfterARestartWithTheirFiltersAndAreInsertedWhenTheConfigurationIsLaunchedAgain() {
		List<String> kept = List.of("Function: drain [top/cpu1] installed true", "Function: pump [top/cpu1] installed true", "app.c [line: 12] [top/cpu1] installed true");
		// The kept breakpoints are sorted before comparing, so only the set is checked, not the
		// order they were restored in.
		assertEquals(kept, lines("kept ").stream().sorted().toList());
		assertEquals(List.of("[app.c [x], app.c [x], app.c [x]]"), lines("restarted "));
		String stop = "cpu0 [generic or1k] (Suspended : BREAKPOINT) > main() at app.c:17 [-break-insert --thread 1 -t main, -break-insert --thread 2 " + app
				+ ":12, -break-insert --thread 2 " + app + ":drain, -break-insert --thread 2 " + app + ":pump]";
		// The relaunch inserts the temporary main breakpoint first, then the three kept ones on
		// thread 2. The lines are sorted because their order across the run is not fixed.
		assertEquals(Stream.concat(kept.stream(), Stream.of(stop)).toList(), lines("relaunched ").stream().sorted().toList());
	}

	/** The lines the probe saw that start with the prefix, without it. */
	private static List<String> lines(String prefix) {
		// Every prefix ends in a space, so "line " cannot match a line that starts with a longer
		// word.
		return seen.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.toList());
	}
}
