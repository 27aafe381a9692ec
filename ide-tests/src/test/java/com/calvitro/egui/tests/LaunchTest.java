package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MPD launches, started in the IDE as Run/Debug starts them (one IDE session for all of
 * them): run and debug an OVPsim configuration, connect to a running platform, and the launches
 * that fail. Asserts on what the probe saw and on the commands the stand-in mpd logged (--output).
 */
public class LaunchTest {

	private static Path dir;
	private static List<String> seen;

	@BeforeClass
	public static void launch() throws Exception {
		Ide ide = new Ide("Launch");
		dir = ide.fWorkspace.getParent();
		Files.createDirectories(dir);
		seen = ide.run("Launch", Map.of("LAUNCH_DIR", dir.toString(), "LAUNCH_PLATFORM", platform()));
	}

	private static String platform() {
		return Ide.ROOT.resolve("stubs/mpd/bin/platform.exe").toString();
	}

	@Test
	public void runsThePlatformWithTheConfigurationsArgumentsEnvironmentAndDirectory() throws Exception {
		// The run job wrote the port it used; the console line must name that same port.
		String port = Files.readString(dir.resolve("run-port"));
		assertSeen("run process " + platform() + " terminated false");
		// "--platform platform.json" is found in the working directory; the port goes to the port file of the environment.
		assertTrue(seen.toString(), line("run console ").matches(".* from platform\\.json, waiting for a debugger on 127\\.0\\.0\\.1:" + port));
		assertSeen("run terminated true left running [] port files []");
	}

	@Test
	public void debugsAnOVPsimConfigurationWithMiOnStdio() throws Exception {
		assertSeen("mi process " + platform() + " terminated false", "mi process mpd terminated false",
				"mi containers [top/cluster0/cpu0, top/cluster0/cpu1, top/uart0]", "mi cpu0 suspended BREAKPOINT in main");
		// The log path is quoted because it may contain regex characters.
		assertTrue(seen.toString(), line("mi mpd ").matches("--host localhost --port \\d+ --simulatorcwd --mi --output " + Pattern.quote(dir.resolve("mpd-mi.log").toString())));
		assertTrue(seen.toString(), line("mi debug view ").matches("mi \\[OVPsim Simulation\\] \\[.*" + Pattern.quote(platform()) + ", mpd\\]"));
		assertSeen("mi running [mpd.exe, platform.exe] port files [sim_port_fileN.tmp exists]",
				"mi terminated true left running [] port files [sim_port_fileN.tmp gone]");
		// the sequence: the current processor asked, stop at main, then the post-launch source file, then continue
		// on startup; quit on terminate. The processors are listed before (by the sequence or the Debug view).
		assertEquals(List.of("-list-features", "-mpd-connection-info", "-gdb-set substitute-path /build/calvitro " + dir.resolve("calvitro-home"),
				"-mpd-context-info", "-break-insert --thread 1 -t main", "-interpreter-exec console \"source " + dir.resolve("post-launch.mpd") + "\"",
				"-exec-continue --thread 1", "quit"),
				mpdLog("mi", "-list-features", "-mpd-connection-info", "-gdb-set", "-mpd-context-info", "-break-insert", "-interpreter-exec", "-exec-continue", "quit"));
		// Processor info is asked for before the first context info, counting only the first time
		// each was sent.
		assertEquals(List.of("-mpd-list-processor-info", "-mpd-context-info"), mpdLog("mi", "-mpd-list-processor-info", "-mpd-context-info"));
		// and the launches before the failing ones logged no error
		assertSeen("log errors []");
	}

	@Test
	public void debugsAnOVPsimConfigurationWithMiOnTheConsolePort() throws Exception {
		assertSeen("console process " + platform() + " terminated false", "console process mpd terminated false",
				"console containers [top/cluster0/cpu0, top/cluster0/cpu1, top/uart0]");
		// With --consoleport 0, mpd picks its console port and writes it to the port file.
		assertTrue(seen.toString(), line("console mpd ").matches("--host localhost --port \\d+ --simulatorcwd --consoleport 0 --consoleportfile \\S+/mpd_port_file\\d+\\.tmp --output .*"));
		// the simulator's port file of the configuration: this run's port is read from it, not the stale one
		assertSeen("console running [mpd.exe, platform.exe] port files [console-sim-port exists, mpd_port_fileN.tmp exists]",
				"console terminated true left running [] port files [console-sim-port gone, mpd_port_fileN.tmp gone]");
		// no stop at main, no source file, no continue
		assertEquals(List.of("-list-features", "-mpd-connection-info", "-mpd-context-info", "quit"),
				mpdLog("console", "-list-features", "-mpd-connection-info", "-mpd-context-info", "-break-insert", "-interpreter-exec", "-exec-continue", "quit"));
	}

	@Test
	public void endingASessionWritesItsRegisterGroupsToTheConfiguration() throws Exception {
		assertSeen("console registers com.calvitro.egui.mpd.service.registers.MpdRegisters groups [core:true:r0,r1,pc]");
	}

	@Test
	public void connectsToAPlatformThatIsRunning() throws Exception {
		assertSeen("attach process mpd terminated false", "attach containers [top/cluster0/cpu0, top/cluster0/cpu1, top/uart0]",
				"attach mpd --host localhost --port " + Files.readString(dir.resolve("attach-port")) + " --simulatorcwd --mi --output " + dir.resolve("mpd-attach.log"),
				"attach running [mpd.exe, platform.exe] port files []", "attach terminated true left running [] port files []");
		assertTrue(seen.toString(), line("attach platform exited ").matches("true with output .*debugger connected .*\\|platform: debugger quit, platform finished\\|"));
	}

	@Test
	public void failedLaunchesGiveTheCodesMessageAndLeaveNothingRunning() throws Exception {
		// Each failing launch must report its message and leave no process running.
		assertSeen("exit failed: Failed while initializing Simulation RSP socket to MPD. | Simulation terminated unexpectedly.", "exit left running []",
				"leftover failed: MPD Port file must not exist before MPD is launched (delete the file and try again): " + dir.resolve("leftover-port") + " | null",
				"leftover left running []",
				"badport failed: Failed while initializing Simulation RSP socket to MPD. | Failed to get Simulator RSP port number", "badport left running []");
	}

	private static void assertSeen(String... lines) {
		for (String line : lines) {
			assertTrue(line + " in " + seen, seen.contains(line));
		}
	}

	private static String line(String prefix) {
		// When no line matches, a string is returned instead of null, so the matches() call fails
		// with the seen lines in its message.
		return seen.stream().filter(l -> l.startsWith(prefix)).map(l -> l.substring(prefix.length())).findFirst().orElse("none in " + seen);
	}

	/**
	 * The commands the job's mpd logged that start with one of the words, without their tokens,
	 * each once, in the order they were first sent (the Debug view and the probe ask again).
	 */
	private static List<String> mpdLog(String job, String... words) throws Exception {
		List<String> commands = new ArrayList<>();
		for (String line : Files.readAllLines(dir.resolve("mpd-" + job + ".log"))) {
			// Strips the numeric token that precedes each command in mpd's log.
			String command = line.replaceFirst("^\\d+", "");
			for (String word : words) {
				// The command must equal the word or continue after a space, so
				// "-mpd-context-info" does not match a longer command name.
				if (command.equals(word) || command.startsWith(word + " ")) {
					commands.add(command);
					// A command is added once even if several words match it.
					break;
				}
			}
		}
		// distinct keeps the first occurrence, so the list follows the order in which each command
		// was first sent.
		return commands.stream().distinct().collect(Collectors.toList());
	}
}
