/*
 * Starts the IDE once, running the "Start" scenario with no extra environment, and checks the
 * lines it reports: an "active" line for each listed bundle, the command-line usage line with exit
 * status 0, and the automatically created path mapping onto the IDE's Calvitro home, and that the
 * error log stays empty.
 */
package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The job "start the IDE with the plug-ins", and 006's path map made at startup. */
public class StartTest {

	/**
	 * Order does not matter; each bundle is searched for anywhere in the reported lines.
	 */
	static final String[] BUNDLES = { "com.calvitro.egui.setpathmaps", "com.calvitro.egui.iprof.core", "com.calvitro.egui.gdb.core", "com.calvitro.egui.mpd.core", "com.calvitro.egui", "com.calvitro.egui.branding" };

	@Test
	public void ideStartsWithThePlugins() throws Exception {
		Ide ide = new Ide("Start");
		List<String> seen = ide.run("Start", Map.of());
		for (String bundle : BUNDLES) {
			// A prefix match, so text after "active" on the same line still passes.
			assertTrue(bundle + " in " + seen, seen.stream().anyMatch(l -> l.startsWith("bundle " + bundle + " active")));
		}
		assertTrue(seen.toString(), seen.containsAll(List.of("cli Usage: egui open <open options>", "cli EXIT STATUS 0")));
		assertTrue(seen.toString(), seen.contains("mapping Calvitro Automatically Created: /build/calvitro -> " + ide.fCalvitroHome));
		// Compared with an empty list, so any logged error fails the test and is shown.
		assertEquals(List.of(), ide.logErrors());
	}
}
