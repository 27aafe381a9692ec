/*
 * Sets up a per-scenario directory under target/ide with a workspace and a Calvitro home, then
 * starts the IDE through ide.sh with a probe bundle and collects the lines the probe writes. The
 * constructor must run before run, because it writes the egui.exe script that the Calvitro home
 * points to. run copies the probe classes into target/probe-bundle and passes the scenario, its
 * output file and the caller's variables through the environment. It then waits for the IDE to
 * close and reads back the output. logErrors reads the workspace's own log, so it is useful only
 * after a run.
 */
package com.calvitro.egui.tests;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the IDE as the README does (ide.sh, without building again) with the probe bundle, which
 * does one job inside the IDE, writes what it saw and closes the workbench.
 */
public class Ide {

	/**
	 * Paths.get("..") is resolved against the working directory, so ROOT is the directory above
	 * the one the tests run from; ide.sh and the stubs are found under it.
	 */
	public static final Path ROOT = Paths.get("..").toAbsolutePath().normalize();

	public final Path fWorkspace;
	public final Path fCalvitroHome;
	public List<String> fSeen;

	public Ide(String name) throws IOException {
		Path dir = Paths.get("target", "ide", name).toAbsolutePath();
		fWorkspace = dir.resolve("workspace");
		fCalvitroHome = dir.resolve("calvitro-home");
		// The x86_64 segment matches the CALVITRO_ARCH that run sets. The script only echoes a
		// build path, and it is rewritten and made executable on every construction.
		Path egui = fCalvitroHome.resolve("bin/x86_64/egui.exe");
		Files.createDirectories(egui.getParent());
		Files.write(egui, "#!/bin/sh\necho /build/calvitro\n".getBytes(StandardCharsets.UTF_8));
		egui.toFile().setExecutable(true);
	}

	/** Runs the probe's scenario in the IDE and returns the lines it wrote. */
	public List<String> run(String scenario, Map<String, String> env) throws Exception {
		Path bundle = probeBundle();
		Path out = fWorkspace.getParent().resolve(scenario + ".out");
		// The old output is removed so that a run in which the probe writes nothing returns an
		// empty list instead of a previous run's lines.
		Files.deleteIfExists(out);
		ProcessBuilder pb = new ProcessBuilder(ROOT.resolve("ide.sh").toString(), "--no-build", fWorkspace.toString(), bundle.toString());
		pb.environment().put("IDE_INSTALL", fWorkspace.getParent().resolve("eclipse").toString());
		pb.environment().put("CALVITRO_PROBE", scenario);
		pb.environment().put("CALVITRO_PROBE_OUT", out.toString());
		pb.environment().put("CALVITRO_HOME", fCalvitroHome.toString());
		pb.environment().put("CALVITRO_ARCH", "x86_64");
		pb.environment().put("CALVITRO_EGUI_PORT_FILE", fWorkspace.getParent().resolve("egui.port").toString());
		// Added last, so a caller's key replaces any of the fixed variables above.
		pb.environment().putAll(env);
		pb.redirectErrorStream(true);
		pb.redirectOutput(fWorkspace.getParent().resolve(scenario + ".console").toFile());
		Process ide = pb.start();
		if (!ide.waitFor(240, TimeUnit.SECONDS)) {
			// The descendants are listed and killed before the shell itself, while they can still
			// be reached as its children.
			ide.descendants().forEach(ProcessHandle::destroyForcibly);
			ide.destroyForcibly();
			throw new AssertionError("the IDE did not close within 240 s");
		}
		fSeen = Files.exists(out) ? Files.readAllLines(out) : List.of();
		return fSeen;
	}

	/** The error entries of the workspace log. */
	public List<String> logErrors() throws IOException {
		Path log = fWorkspace.resolve(".metadata/.log");
		if (!Files.exists(log)) {
			return List.of();
		}
		// In an !ENTRY line the third space-separated field is the severity, and 4 is Eclipse's
		// error severity.
		return Files.readAllLines(log).stream().filter(l -> l.startsWith("!ENTRY") && l.split(" ")[2].equals("4")).collect(Collectors.toList());
	}

	private static Path probeBundle() throws IOException {
		Path bundle = Paths.get("target", "probe-bundle").toAbsolutePath();
		Path classes = Paths.get("target", "test-classes");
		copy(classes.resolve("probe"), bundle);
		copy(classes.resolve("com/calvitro/egui/tests/probe"), bundle.resolve("com/calvitro/egui/tests/probe"));
		return bundle;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// For from itself the relative path is empty, so target is to. Files.walk visits a
				// directory before its contents, so parent directories exist before the files are
				// copied.
				Path target = to.resolve(from.relativize(file).toString());
				if (file.toFile().isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
