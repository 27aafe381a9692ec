package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * The C editor's debug hover in an MPD session: the value of what the mouse rests on, as the
 * selected processor sees it (stubs/mpd/platform.json: cpu0's counter, cpu1's r2), and nothing
 * over white space.
 */
public class HoverTest {

	@Test
	public void hoverShowsTheValueOnTheSelectedProcessorAndNothingOverWhiteSpace() throws Exception {
		Ide ide = new Ide("Hover");
		Path dir = ide.fWorkspace.getParent();
		List<String> seen = ide.run("Hover", Map.of("LAUNCH_DIR", dir.toString(), "LAUNCH_PLATFORM", Ide.ROOT.resolve("stubs/mpd/bin/platform.exe").toString()));
		// Over white space the value is empty and no evaluation is sent, so the log holds only two
		// evaluations.
		assertEquals(List.of("hover 'counter' on main() at: counter = 0", "hover '   ' on main() at: ", "hover 'r2' on _start() at crt0.S:11: r2 = 1"), seen);
		// The leading numeric tokens are stripped. Thread 1 is cpu0 and thread 2 is cpu1, each
		// evaluated at frame 0.
		assertEquals(List.of("-data-evaluate-expression --thread 1 --frame 0 counter", "-data-evaluate-expression --thread 2 --frame 0 r2"),
				Files.readAllLines(dir.resolve("mpd-hover.log")).stream().map(l -> l.replaceFirst("^\\d+", "")).filter(c -> c.startsWith("-data-evaluate"))
						.collect(Collectors.toList()));
	}
}
