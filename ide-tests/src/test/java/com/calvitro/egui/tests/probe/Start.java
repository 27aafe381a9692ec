package com.calvitro.egui.tests.probe;

import java.util.List;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.sourcelookup.MappingSourceContainer;
import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The project's bundles and their state, and the path maps that 006 made at startup. */
public class Start implements Probe.Scenario {

	@Override
	public void run(List<String> seen) throws Exception {
		for (Bundle bundle : FrameworkUtil.getBundle(Start.class).getBundleContext().getBundles()) {
			if (bundle.getSymbolicName().startsWith("com.calvitro.egui") && !bundle.getSymbolicName().endsWith(".probe")) {
				seen.add("bundle " + bundle.getSymbolicName() + " " + (bundle.getState() == Bundle.ACTIVE ? "active" : "state" + bundle.getState()));
			}
		}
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
