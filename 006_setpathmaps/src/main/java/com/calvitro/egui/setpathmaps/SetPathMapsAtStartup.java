/*
 * Rebuilds, on each workbench start and in a background job, CDT's source mapping from the build
 * directory reported by egui.exe to CALVITRO_HOME. Old containers named CALVITRO_AUTO_NAME are
 * removed from the common source lookup director first, so only one such mapping is left. The
 * build directory is the first output line of CALVITRO_HOME/bin/<CALVITRO_ARCH>/egui.exe
 * --builddir. A 5-second watcher job kills that process if it hangs. If either environment
 * variable, the executable or its output is missing, the reason is logged and no new mapping is
 * added.
 */
package com.calvitro.egui.setpathmaps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.cdt.debug.core.CDebugCorePlugin;
import org.eclipse.cdt.debug.core.sourcelookup.MappingSourceContainer;
import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.ui.IStartup;

/**
 * Eclipse startup hook that rebuilds the source path mapping from the egui.exe build directory to
 * CALVITRO_HOME each time the workbench starts.
 */
public class SetPathMapsAtStartup implements IStartup {
	
	/*
	 * Name of the Calvitro Auto Name mapping
	 */
	private static final String CALVITRO_AUTO_NAME = "Calvitro Automatically Created";
	/**
	 * Removes all mappings, which belong to Calvitro, from Eclipse.
	 */
	private void removeCalvitroAutoMapping() {
		final ISourceLookupDirector director = CDebugCorePlugin.getDefault().getCommonSourceLookupDirector();
		// Arrays.asList gives a fixed-size list, so it is copied into an ArrayList, where the
		// iterator can remove entries. The filtered array is then written back as the director's
		// whole container set.
		final ArrayList<ISourceContainer> containerList = new ArrayList<>(Arrays.asList(director.getSourceContainers()));
		Iterator<ISourceContainer> it = containerList.iterator();
		while (it.hasNext()) {
			ISourceContainer container = it.next();
			final String name = container.getName();
			// Matching is by name only, so any container with this name is dropped.
			if (name.equals(CALVITRO_AUTO_NAME)) {
				it.remove();
			}
		}
		director.setSourceContainers(containerList.toArray(new ISourceContainer[containerList.size()]));
	}
	/**
	 * Creates a new mapping within the CDT Source Lookup Director, which will be flagged as being created by Calvitro
	 */
	private MappingSourceContainer createCalvitroAutoMapping() {
		final ISourceLookupDirector director = CDebugCorePlugin.getDefault().getCommonSourceLookupDirector();
		final ArrayList<ISourceContainer> containerList = new ArrayList<>(Arrays.asList(director.getSourceContainers()));
		final MappingSourceContainer newMapping = new MappingSourceContainer(CALVITRO_AUTO_NAME);
		// init binds the new container to the director before it is added. Entries are added later
		// through the returned object by addSourceMappingToDirector.
		newMapping.init(director);
		containerList.add(newMapping);
		director.setSourceContainers(containerList.toArray(new ISourceContainer[containerList.size()]));
		return newMapping;
	}
	
	private void addSourceMappingToDirector(final MappingSourceContainer mapping, final String calvitroBuildPath, final IPath calvitroHomePath) {
		// The entry maps the build-directory string from egui.exe to CALVITRO_HOME, so sources
		// compiled under that directory are looked up under CALVITRO_HOME.
		mapping.addMapEntry(new MapEntrySourceContainer(calvitroBuildPath, calvitroHomePath));
	}
	

	/**
	 * Returns null, after logging, when CALVITRO_HOME is unset, empty or names a path that does
	 * not exist. Otherwise it returns the same string as an Eclipse Path.
	 */
	private Path getCalvitroHome() {
		final String calvitroHome = System.getenv("CALVITRO_HOME");
		if (calvitroHome == null || calvitroHome.isEmpty()) {
			SetPathMapsPlugin.log("Unable to obtain CALVITRO_HOME from environment.");
			return null;
		}
		final java.nio.file.Path calvitroHomeNioPath = Paths.get(calvitroHome);
		if (Files.exists(calvitroHomeNioPath) == false) {
			SetPathMapsPlugin.log("CALVITRO_HOME (" + calvitroHomeNioPath + ") does not exist.");
			return null;
		}
		return new Path(calvitroHome);
	}
	
	private String getEGuiBuildDir() {
		final Path calvitroHomePath = getCalvitroHome();
		if (calvitroHomePath == null) {
			return null;
		}
		
		final String calvitroArch = System.getenv("CALVITRO_ARCH");
		if (calvitroArch == null || calvitroArch.isEmpty()) {
			SetPathMapsPlugin.log("Unable to obtain CALVITRO_ARCH from environment.");
			return null;
		}
		
		// The executable is expected at CALVITRO_HOME/bin/<CALVITRO_ARCH>/egui.exe; each missing
		// piece is logged and yields null.
		final java.nio.file.Path eguiExe = Paths.get(calvitroHomePath.toOSString(), "bin", calvitroArch, "egui.exe");
		if (Files.exists(eguiExe) == false) {
			SetPathMapsPlugin.log("egui.exe does not exist. Expected to find it here: "+eguiExe);
			return null;
		}
		
		// For example, CALVITRO_HOME=/opt/cal and CALVITRO_ARCH=x64 run /opt/cal/bin/x64/egui.exe
		// --builddir.
		final String eguiPathString = eguiExe.toString();

		final ProcessBuilder pb = new ProcessBuilder(eguiPathString, "--builddir");
		Process process = null;
		Job timeoutJob = null;
		
		try {
			process = pb.start();
			final Process proc = process;
			
			// The watcher fires after 5 seconds and destroys the process, which ends the blocking
			// readLine below instead of leaving this call waiting.
			timeoutJob = new Job("Timeout watcher for obtaining build directory from egui.exe") {
				
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					proc.destroy();
					SetPathMapsPlugin.log("egui.exe did not provide any output within timeout of 5 seconds. Command run: "+eguiPathString+" --builddir");
					return Status.OK_STATUS;
				}
			};
			
			timeoutJob.setSystem(true);
			timeoutJob.schedule(5000L /* 5 seconds */);
			
			try (final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				// Only the first line of standard output is used. Standard error is not read.
				final String buildDir = reader.readLine();
				if (buildDir == null || buildDir.isEmpty()) {
					SetPathMapsPlugin.log(eguiPathString + " --builddir did not return any output.");
					return null;
				}
				
				return buildDir;
			}
			
		} catch (IOException e) {
			SetPathMapsPlugin.log("Running "+ eguiPathString +" --builddir caused an IOException.", e);
			return null;
		} finally {
			// This runs on every path. The process is destroyed even after a successful read, and
			// the watcher is cancelled so it cannot log a timeout for a run that has finished.
			if (process != null) {
				process.destroy();
			}
			
			if (timeoutJob != null) {
				timeoutJob.cancel();
			}
		}
	}
	
	@Override
	public void earlyStartup() {
		
		// A background job keeps the launch of egui.exe and the wait of up to 5 seconds out of
		// workbench startup.
		final Job job = new Job("Creating Source Path Mappings for Calvitro") {
			
			@Override
			public IStatus run(IProgressMonitor monitor) {
				monitor.beginTask("Obtaining Build Path Information", 9);

				/* remove stale auto mappings */
				monitor.worked(1);
				// Stale mappings are removed before any check, so a mapping from an earlier start
				// does not remain when the environment is now invalid.
				SetPathMapsAtStartup.this.removeCalvitroAutoMapping();
				monitor.worked(1);

				final Path calvitroHome = getCalvitroHome();
				monitor.worked(1);
				final String eGuiBuildDir = getEGuiBuildDir();
				monitor.worked(5);

				// Both values must be non-null to add the mapping. getEGuiBuildDir already returns
				// null when CALVITRO_HOME is invalid.
				if (calvitroHome == null || eGuiBuildDir == null) {
					SetPathMapsPlugin.log("Not adding any Source Path Mapping for $CALVITRO_HOME, because $CALVITRO_HOME and egui.exe --builddir are not valid. See previous error messages.");
				} else {
					final MappingSourceContainer mapping = createCalvitroAutoMapping();
					monitor.worked(1);
					addSourceMappingToDirector(mapping, eGuiBuildDir, calvitroHome);
					monitor.worked(1);
				}
				monitor.done();
				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}
}
