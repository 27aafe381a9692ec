package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The debug views of an MPD session, used in the IDE as the user does (one IDE session, one OVPsim
 * debug launch stopped at main, the jobs one after the other). The values come from
 * stubs/mpd/platform.json: cpu0 (100 MIPS) stops at main, instruction 100; meanwhile cpu1 (50 MIPS)
 * ran 50 instructions and uart0 (10 MIPS) 10.
 */
public class DebugViewsTest {

	/**
	 * One IDE run feeds every test. Later jobs see the state the earlier ones left, for example
	 * the instruction count after "simulate".
	 */
	private static List<String> seen;

	@BeforeClass
	public static void launch() throws Exception {
		Ide ide = new Ide("DebugViews");
		Path dir = ide.fWorkspace.getParent();
		if (Files.exists(ide.fWorkspace)) {
			// the breakpoints of an earlier run would be restored
			try (Stream<Path> files = Files.walk(ide.fWorkspace)) {
				// Reverse order deletes children before their directories. A failed delete is
				// ignored.
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		seen = ide.run("DebugViews", Map.of("LAUNCH_DIR", dir.toString(), "LAUNCH_PLATFORM", platform()));
	}

	/**
	 * The same path is also a row of the Debug view tree, so the expected trees include it.
	 */
	private static String platform() {
		return Ide.ROOT.resolve("stubs/mpd/bin/platform.exe").toString();
	}

	@Test
	public void debugViewShowsThePlatformTreeAndSelectsTheTopFrameWhereItStopped() {
		assertEquals(List.of("main() at main.c:12"), lines("debug first "));
		assertEquals(List.of("views [OVPsim Simulation]", "  top", "    cluster0", "      cpu0 (Suspended)",
				"        cpu0 [generic or1k] (Suspended : BREAKPOINT)", "          main() at main.c:12", "          _start() at crt0.S:10",
				"      cpu1 (Suspended)", "        cpu1 [generic or1k] (Suspended : BREAKPOINT)", "          _start() at crt0.S:11",
				"    uart0 (Suspended)", "      uart0 [uart16550 pse] (Suspended : BREAKPOINT)", "        uart_poll() at uart.c:20",
				"  " + platform(), "  mpd"), lines("debug tree "));
		// selecting a frame makes its processor mpd's current one
		assertEquals(List.of("[-thread-select 2, -thread-select 1]"), lines("debug log "));
	}

	@Test
	public void programmersViewShowsTheProcessorFilteredAndItsEventsAsCheckBoxes() {
		List<String> info = List.of("Name = top/cluster0/cpu0", "Variant = generic", "Instruction Count = 100", "Mode = supervisor",
				"Last Exception = none", "Type = or1k", "Endian = big", "PSE = false", "Address Size = 4", "Addressable Size = 1");
		List<String> core = List.of("core = ", "  r0 = 0x00000000", "  r1 = 0x00008000", "  r2 = 0x0000002a", "  r3 = 0x00000007");
		// cycles 0x64 is 100, the same as cpu0's Instruction Count.
		assertEquals(concat(info, core, List.of("  pc = 0x00001000", "status = ", "  sr = 0x00008001", "  cycles = 0x00000064", "reset = ", "tick = ")),
				lines("programmers cpu0 "));
		// "r" keeps the registers whose names start with it, and the groups that hold one
		assertEquals(concat(info, core, List.of("reset = ", "tick = ")), lines("programmers filtered "));
		// "tick" installed: checked; the processor's rows stand for all its events, so half checked
		assertEquals(concat(info.stream().map(r -> r + " [-]").collect(Collectors.toList()), core,
				List.of("  pc = 0x00001000", "status = ", "  sr = 0x00008001", "  cycles = 0x00000064", "reset = ", "tick =  [x]")),
				lines("programmers ticked "));
		// r0 has no events, so the check is refused with this message.
		assertEquals(List.of("[Register 'r0' has no applicable breakpoints that can be installed.]"), lines("programmers r0 "));
		// a PSE's registers hold their events; the register's box stands for them
		assertEquals(List.of("Name = top/uart0", "Variant = uart16550", "Instruction Count = 10", "Mode = pse", "Last Exception = none",
				"Type = pse", "Endian = little", "PSE = true", "Address Size = 4", "Addressable Size = 1", "regs = ", "  rbr = 0x00000000",
				"    read = ", "  lcr = 0x00000003", "    write = ", "  lsr = 0x00000060", "irq = "), lines("programmers uart0 "));
		assertEquals(List.of("  rbr = 0x00000000", "    read = ", "  lcr = 0x00000003 [x]", "    write =  [x]", "  lsr = 0x00000060"),
				lines("programmers pse ticked "));
		// Thread 1 is cpu0 and thread 3 is uart0, the same numbering that "info threads" shows
		// later.
		assertEquals(List.of("[-mpd-break-event --thread 1 -e top/cluster0/cpu0/tick, -mpd-break-event --thread 3 -e top/uart0/lcr/write]"),
				lines("programmers log "));
	}

	@Test
	public void calvitroToolsViewListsTheProcessorsToolCommandsAndSetsAnArgument() {
		List<String> view = List.of("tree Traces [trace_start]", "tree Log Control [log_set]", "tree Analysis Tools []", "tree Other []",
				"summary For platform top selected processor: cluster0/cpu0", "commands [log_set, trace_start] log_set");
		assertEquals(concat(view, List.of("check enable false")), lines("tools shows "));
		// the value mpd answers once the view is refreshed
		assertEquals(concat(view, List.of("check enable true")), lines("tools again "));
		assertEquals(List.of("[-interpreter-exec console \"top/cluster0/cpu0/vlog::log_set -enable T\", -mpd-list-commands]"), lines("tools log "));
		// a value that is no number is refused in the view and not sent; mpd's refusal is reported
		assertEquals(List.of("[Invalid value for level: Value is not a permissible number]"), lines("tools invalid "));
		// "08" passes the view's check and is sent as typed; the refusal comes from mpd.
		assertEquals(List.of("[-interpreter-exec console \"top/cluster0/cpu0/vlog::log_set -level 08\"]"), lines("tools sent "));
		// Only the bad-value part of mpd's message is fixed; the text around it may vary, so a
		// pattern is matched instead of an exact string.
		assertTrue(seen.toString(), lines("tools refused ").get(0).matches("\\[!MESSAGE .*bad value \"08\" for -level.*\\]"));
	}

	@Test
	public void resumeSimulationForAnInstructionCountStopsThePlatformThere() {
		assertEquals(List.of("The instruction count must be a whole number greater than 0."), lines("simulate kept "));
		// -relative 1000 counts from cpu0's 100, which gives 1100. cpu1 runs at half that rate, so
		// 50 + 500 = 550; uart0 runs at a tenth, so 10 + 100 = 110.
		assertEquals(List.of("[-mpd-break-icount --thread 1 -relative 1000, -exec-continue --thread 1]"), lines("simulate log "));
		// cpu0 at 1100 is 100 instructions into work; cpu1 at 550, 15 into main; uart0 at 110
		assertEquals(List.of("views [OVPsim Simulation]", "  top", "    cluster0", "      cpu0 (Suspended)", "        cpu0 [generic or1k] (Suspended)",
				"          work() at main.c:37", "          main() at main.c:12", "          _start() at crt0.S:10", "      cpu1 (Suspended)",
				"        cpu1 [generic or1k] (Suspended)", "          main() at main.c:15", "          _start() at crt0.S:10", "    uart0 (Suspended)",
				"      uart0 [uart16550 pse] (Suspended)", "        uart_poll() at uart.c:20", "  " + platform(), "  mpd"), lines("simulate tree "));
		assertEquals(List.of("work() at main.c:37"), lines("simulate selected "));
		// The count row carries " [-]" because the processor's rows stand for all of its events.
		assertEquals(List.of("Instruction Count = 1100 [-]", "  pc = 0x0000117c"), lines("simulate programmers "));
	}

	@Test
	public void cheatSheetActionTypesIntoTheDebuggerConsole() {
		assertEquals(List.of("[-interpreter-exec --thread 1 console \"info threads\"]"), lines("console log "));
		// the console's last lines: the answer to the command, then mpd's prompt
		String shows = lines("console shows ").get(0);
		// The console lines are joined with "|". Only the end is checked, because what came
		// earlier depends on the session.
		assertTrue(shows, shows.endsWith("|  Id   Target Id                      Frame"
				+ "|* 1    Thread 1 (top/cluster0/cpu0) work () at main.c:37 icount 1100|  2    Thread 2 (top/cluster0/cpu1) main () at main.c:15 icount 550"
				+ "|  3    Thread 3 (top/uart0) uart_poll () at uart.c:20 icount 110|(mpd) "));
	}

	@Test
	public void eventPointsGoToTheProcessorsOfTheirFilterAndRegisterWatchPointsAreSent() {
		// filtered to the current processor; mpd has no register watch command
		assertEquals(List.of("Event Point: top/uart0/irq [top/cluster0/cpu0] installed true | Reg Watch Point:  [top/cluster0/cpu0] installed false"),
				lines("points added "));
		assertEquals(List.of("Event Point: top/uart0/irq [top/uart0] installed true"), lines("points filtered "));
		// The register watch point leaves ERROR-waiting-for-spec in the log instead of a command.
		// The event point moves from thread 1 to thread 3 by a delete followed by a new insert.
		assertEquals(List.of("[-mpd-break-event --thread 1 -e top/uart0/irq, ERROR-waiting-for-spec, -break-delete --thread 1 4, "
				+ "-mpd-break-event --thread 3 -e top/uart0/irq, -break-delete --thread 3 5]"), lines("points log "));
	}

	/** The lines the probe saw that start with the prefix, without it. */
	private static List<String> lines(String prefix) {
		return seen.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).collect(Collectors.toList());
	}

	@SafeVarargs
	private static List<String> concat(List<String>... parts) {
		// Flattens the parts in argument order, so the expected rows keep the order in which they
		// are listed.
		return List.of(parts).stream().flatMap(List::stream).collect(Collectors.toList());
	}
}
