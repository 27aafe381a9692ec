/*
 * Records facts about the running IDE in the order shown: the state of each project bundle, two
 * lines of the command-line service's help text, and every path mapping in CDT's common source
 * lookup director. The port file and the source containers are each polled before they are read.
 */
package com.calvitro.egui.tests.probe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.sourcelookup.MappingSourceContainer;
import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The project's bundles and their state, the command-line service, and the path maps that 006 made at startup. */
public class Start implements Probe.Scenario {

	@Override
	public void run(List<String> seen) throws Exception {
		for (Bundle bundle : FrameworkUtil.getBundle(Start.class).getBundleContext().getBundles()) {
			// Skips bundles outside the project and the probe's own bundle; a bundle that is not
			// active shows its OSGi state number, e.g. "state4" for RESOLVED.
			if (bundle.getSymbolicName().startsWith("com.calvitro.egui") && !bundle.getSymbolicName().endsWith(".probe")) {
				seen.add("bundle " + bundle.getSymbolicName() + " " + (bundle.getState() == Bundle.ACTIVE ? "active" : "state" + bundle.getState()));
			}
		}
		// The command-line service: its port file, and a request over its socket.
		Path portFile = Paths.get(System.getenv("CALVITRO_EGUI_PORT_FILE"));
		// Waits up to 100 tries of 200 ms, about 20 seconds; if the file is still missing,
		// readAllBytes throws and Probe records the error.
		for (int i = 0; i < 100 && !Files.exists(portFile); i++) {
			Thread.sleep(200);
		}
		String port = new String(Files.readAllBytes(portFile), StandardCharsets.UTF_8).trim();
		// trim drops a trailing newline so parseInt accepts the port text.
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(port));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
			// The loop below ends only when the service closes the connection, so every reply line
			// is read.
			socket.getOutputStream().write("egui --help\n".getBytes(StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				if (line.startsWith("Usage: egui open") || line.startsWith("EXIT STATUS")) {
					seen.add("cli " + line);
				}
			}
		}
		// Same 20-second wait; a director that stays empty just yields no mapping lines.
		for (int i = 0; i < 100 && CDebugCorePlugin.getDefault().getCommonSourceLookupDirector().getSourceContainers().length == 0; i++) {
			Thread.sleep(200);
		}
		for (ISourceContainer container : CDebugCorePlugin.getDefault().getCommonSourceLookupDirector().getSourceContainers()) {
			if (container instanceof MappingSourceContainer) {
				for (ISourceContainer entry : container.getSourceContainers()) {
					MapEntrySourceContainer map = (MapEntrySourceContainer) entry;
					seen.add("mapping " + container.getName() + ": " + map.getBackendPathStr() + " -> " + map.getLocalPath());
				}
			}
		}
	}
}
