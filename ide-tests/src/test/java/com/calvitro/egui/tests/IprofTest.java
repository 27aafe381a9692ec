/*
 * Runs the Iprof scenario once with a two-processor profile and a profile with a bad sample
 * interval. It checks the rows the view shows, first sorted by Samples In descending and then
 * ascending, and the dialog shown for the bad file.
 */
package com.calvitro.egui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The job "open a profile file in the IDE": the editor launcher shows it in the profile view. */
public class IprofTest {

	@Test
	public void profileFileOpensInTheView() throws Exception {
		Path data = Paths.get("target/test-classes/iprof").toAbsolutePath();
		Ide ide = new Ide("Iprof");
		List<String> seen = ide.run("Iprof", Map.of("IPROF_FILE", data.resolve("two-cpus.iprof").toString(),
			"IPROF_BAD_FILE", data.resolve("bad-si.iprof").toString()));
		assertEquals(seen.toString(), "sorted by Samples In down", seen.get(0));
		assertEquals("row Platform: dual |  |  |  |  | ", seen.get(1));
		// If the ascending-sort line is missing, indexOf gives -1 and subList throws, so the test
		// fails here.
		List<String> first = seen.subList(0, seen.indexOf("sorted by Samples In up"));
		assertTrue(first.contains("row   Processor: dual/cpu0 |  |  |  |  | "));
		assertTrue(first.contains("row   Processor: dual/cpu1 |  |  |  |  | "));
		int compute = first.indexOf("row         compute | 55 | 1 | 7 |  | 55.0%");
		int main = first.indexOf("row         main | 40 | 0 | 4 |  | 40.0%");
		// 0 < compute also proves the row was found. In descending order compute (55) must come
		// before main (40).
		assertTrue(first.toString(), 0 < compute && compute < main);
		assertTrue(first.contains("row       No Source File | 5 |  |  |  | 5.0%"));
		assertTrue(first.contains("row             compute |  | 1 | 7 | 7 | 70.0%"));
		assertTrue(first.contains("row         filter | 70 | 4 | 0 |  | 70.0%"));
		List<String> after = seen.subList(first.size(), seen.size());
		// After the sort is reversed, main (40) must come before compute (55).
		assertTrue(after.indexOf("row         main | 40 | 0 | 4 |  | 40.0%") < after.indexOf("row         compute | 55 | 1 | 7 |  | 55.0%"));
		// "\\n" is a backslash followed by n, not a newline.
		assertTrue(seen.contains("dialog Profile: " + data.resolve("bad-si.iprof") + "\\n Unexpected SI value: sample interval 1000"));
		assertEquals(List.of(), ide.logErrors());
	}
}
