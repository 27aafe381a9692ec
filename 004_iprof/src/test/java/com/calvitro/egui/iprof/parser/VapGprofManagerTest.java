/*
 * Writes a small profile text to a temporary folder, runs processProfFiles then fillView, and
 * walks the platform, processor, process, file and function tree, checking sample totals, arc
 * counts and RatioProfField percentages against numbers worked out from that text. The second test
 * checks how a malformed SI line is reported.
 */
package com.calvitro.egui.iprof.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvitro.egui.iprof.view.FProfCallee;
import com.calvitro.egui.iprof.view.FProfCaller;
import com.calvitro.egui.iprof.view.FProfCpu;
import com.calvitro.egui.iprof.view.FProfFile;
import com.calvitro.egui.iprof.view.FProfFunction;
import com.calvitro.egui.iprof.view.FProfPlatform;
import com.calvitro.egui.iprof.view.FProfProcess;
import com.calvitro.egui.iprof.view.TreeElement;
import com.calvitro.egui.iprof.view.fields.RatioProfField;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A profile file of two processors parsed into the tree of the profile view. */
public class VapGprofManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final RatioProfField ratio = new RatioProfField();

	private String write(String text) throws Exception {
		// The rule gives each test a fresh folder, and relative source paths in the profile
		// resolve against it, as the main.c path check shows.
		Path file = tmp.getRoot().toPath().resolve("run.iprof");
		Files.writeString(file, text);
		return file.toString();
	}

	/**
	 * Matches on display name only; the cast is unchecked, so a node of the wrong type fails with
	 * ClassCastException where the caller assigns it.
	 */
	private static <T extends TreeElement> T child(TreeElement parent, String name) {
		for (TreeElement e : parent.getChildren()) {
			if (e.getName().equals(name)) {
				@SuppressWarnings("unchecked")
				T t = (T) e;
				return t;
			}
		}
		throw new AssertionError(name + " not under " + parent.getName());
	}

	@Test
	public void parsesIntoTheTree() throws Exception {
		// By the assertions, an FP line gives the value getSourceLine returns, the name, the file,
		// the ID that FPC lines use, and the samples; FPC gives count, caller ID, callee ID. So
		// main calls compute once and memcpy 3 times, and compute calls memcpy 7 times.
		VapGprofManager manager = new VapGprofManager(write("SI:sample_interval 1000\nPN:plat0\nSP:cpu0\nPSN:app.elf\n"
			+ "FP:12 main src/main.c 1 40\nFP:30 compute src/main.c 2 55\nFP:0 memcpy No_Source_File 3 5\n"
			+ "FPC:1, 1, 2\nFPC:7, 2, 3\nFPC:3, 1, 3\nSP:cpu1\nFP:12 main /abs/main.c 1 10\n"));
		assertEquals(Map.of("sample_interval", 1000L), manager.processProfFiles().getSiData());
		manager.fillView();

		List<FProfPlatform> roots = new ArrayList<>(manager.getRootNodes());
		assertEquals(1, roots.size());
		FProfPlatform platform = roots.get(0);
		assertEquals("Platform: plat0", platform.getName());
		assertEquals(2, platform.getChildren().size());

		FProfProcess process = child(child(platform, "Processor: cpu0"), "Process: app.elf");
		// The samples of the three cpu0 functions: 40 + 55 + 5.
		assertEquals(100, process.getSamples());
		FProfFile mainC = child(process, "main.c");
		assertEquals(tmp.getRoot().toPath().resolve("src/main.c").toString(), mainC.getSourcePath());
		assertEquals(95, mainC.getSamples());
		// main.c holds 40 + 55 = 95 of the process's 100.
		assertEquals(95f, ratio.getPercentage(mainC), 0.001);
		FProfFunction compute = child(mainC, "compute");
		assertEquals(55, compute.getSamples());
		assertEquals(30, compute.getSourceLine());
		assertEquals(1, compute.getArcsIn());
		assertEquals(7, compute.getArcsOut());
		assertEquals(55f, ratio.getPercentage(compute), 0.001);
		FProfFunction memcpy = child(child(process, "No Source File"), "memcpy");
		assertEquals(5f, ratio.getPercentage(memcpy), 0.001);
		// 7 arcs from compute plus 3 from main.
		assertEquals(10, memcpy.getArcsIn());
		FProfCaller fromCompute = child(memcpy.getCallers(), "compute");
		assertEquals(7, fromCompute.getArcsFromToThisCount());
		// Share of memcpy's 10 incoming arcs: 7 / 10.
		assertEquals(70f, ratio.getPercentage(fromCompute), 0.001);
		FProfFunction main = child(mainC, "main");
		FProfCallee toMemcpy = child(main.getCallees(), "memcpy");
		assertEquals(3, toMemcpy.getArcsFromToThisCount());
		// Share of main's 4 outgoing arcs (1 to compute, 3 to memcpy): 3 / 4.
		assertEquals(75f, ratio.getPercentage(toMemcpy), 0.001);
		assertEquals("75.0", RatioProfField.nf.format(ratio.getPercentage(toMemcpy)));
		// A process gets -1 instead of a percentage.
		assertEquals(-1f, ratio.getPercentage(process), 0);

		// The second processor's block comes after the first was stored and the builder cleared
		FProfCpu cpu1 = child(platform, "Processor: cpu1");
		FProfFunction main1 = child(child(child(cpu1, "Process: app.elf"), "main.c"), "main");
		// The absolute path is kept as written, and cpu1 has no FPC lines, so none of cpu0's arcs
		// carry over.
		assertEquals("/abs/main.c", main1.getSourcePath());
		assertEquals(10, main1.getSamples());
		assertEquals(100f, ratio.getPercentage(main1), 0.001);
		assertEquals(0, main1.getArcsIn());
	}

	@Test
	public void badSiLineIsReportedWithTheFile() throws Exception {
		// The space leaves a non-numeric value; the error gives the file, then the offending text,
		// with the NumberFormatException as cause.
		String path = write("PN:plat0\nSI:sample interval 1000\n");
		try {
			new VapGprofManager(path).processProfFiles();
			throw new AssertionError("no error");
		} catch (CoreException e) {
			assertEquals(IStatus.ERROR, e.getStatus().getSeverity());
			assertEquals("com.calvitro.egui.iprof.core", e.getStatus().getPlugin());
			assertEquals(path + "\n Unexpected SI value: sample interval 1000", e.getStatus().getMessage());
			assertTrue(e.getStatus().getException() instanceof NumberFormatException);
		}
	}
}
