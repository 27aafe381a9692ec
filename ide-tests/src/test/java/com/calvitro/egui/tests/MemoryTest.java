package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Memory monitors of an MPD session added in the Memory view, one on each processor, and back on
 * their processors after an IDE restart and a new launch of the same configuration (two IDE runs on
 * one workspace). The bytes come from stubs/mpd/platform.json: the text at 0x3000 that all
 * processors share, and cpu1's own memory at 0x4000, which cpu0 cannot read.
 */
public class MemoryTest {

	@Test
	public void monitorsAreAddedOnTheSelectedProcessorAndComeBackThereAfterARestart() throws Exception {
		Ide ide = new Ide("Memory");
		Path dir = ide.fWorkspace.getParent();
		Path log = dir.resolve("mpd-memory.log");
		String platform = Ide.ROOT.resolve("stubs/mpd/bin/platform.exe").toString();
		List<String> added = ide.run("Memory", Map.of("MEMORY_PHASE", "add", "LAUNCH_DIR", dir.toString(), "LAUNCH_PLATFORM", platform));
		List<String> addReads = reads(log);
		// Deleting the first run's log matters because reads() drops duplicates. A leftover file
		// would make the second check pass even if the restore run read nothing.
		Files.delete(log);
		List<String> restored = ide.run("Memory", Map.of("MEMORY_PHASE", "restore", "LAUNCH_DIR", dir.toString(), "LAUNCH_PLATFORM", platform));
		// Each block is read as 8 bytes, so only the first two words of the 16-byte row are known;
		// the other two show as "????????".
		String hello = "row 00003000 48656C6C 6F206672 ???????? ????????";
		String cpu1 = "row 00004000 DEADBEEF 00112233 ???????? ????????";
		// The monitor list grows with each add, so the second line shows both 3000 and 4000.
		assertEquals(List.of("add 3000 [monitors [3000], " + hello + "]", "add 4000 [monitors [3000, 4000], " + cpu1 + "]"), added);
		assertEquals(List.of("restore 3000 [monitors [3000, 4000], " + hello + "]", "restore 4000 [monitors [3000, 4000], " + cpu1 + "]"), restored);
		// each block read on its own processor, both times
		List<String> both = List.of("-data-read-memory-bytes --thread 1 0x3000 8", "-data-read-memory-bytes --thread 2 0x4000 8");
		assertEquals(both, addReads);
		assertEquals(both, reads(log));
	}

	/** The memory reads mpd logged, each once, without their tokens. */
	private static List<String> reads(Path log) throws Exception {
		// Strips the leading MI token digits, then keeps each read once, since a view may read the
		// same block more than once.
		return Files.readAllLines(log).stream().map(l -> l.replaceFirst("^\\d+", "")).filter(c -> c.startsWith("-data-read-memory")).distinct().collect(Collectors.toList());
	}
}
