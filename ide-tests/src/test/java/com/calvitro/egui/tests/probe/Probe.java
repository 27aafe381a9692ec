package com.calvitro.egui.tests.probe;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;

/**
 * Runs inside the IDE: runs the scenario class named by $CALVITRO_PROBE (in this package), writes
 * what it saw, one fact a line, to $CALVITRO_PROBE_OUT, then closes the workbench.
 */
public class Probe implements IStartup {

	/** One job driven inside the IDE. */
	public interface Scenario {
		void run(List<String> seen) throws Exception;
	}

	@Override
	public void earlyStartup() {
		List<String> seen = new ArrayList<>();
		try {
			// An unset $CALVITRO_PROBE yields a class named "null", so forName fails and the run
			// writes a single "error" line.
			Class<?> scenario = Class.forName(Probe.class.getPackageName() + "." + System.getenv("CALVITRO_PROBE"));
			((Scenario) scenario.getDeclaredConstructor().newInstance()).run(seen);
		} catch (Throwable t) {
			seen.add("error " + t);
			t.printStackTrace();
		}
		// This creates or truncates the file. If writing fails, the trace is printed and the
		// workbench still closes.
		try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(System.getenv("CALVITRO_PROBE_OUT")), StandardCharsets.UTF_8))) {
			seen.forEach(out::println);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// earlyStartup runs off the UI thread, so the close is queued on the display's thread.
		Display.getDefault().asyncExec(() -> PlatformUI.getWorkbench().close());
	}
}
