/*
 * Stand-in for DSF-GDB's launch utilities: what a launch configuration says about the session
 * (attach or not, its type), the stop-at-main defaults, and the debugger's path and version (read
 * from the output of "<gdb> --version").
 */
package org.eclipse.cdt.dsf.gdb.launching;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

public class LaunchUtils {

	/** The debugger program to run (String, possibly with variables; unset: "gdb"). */
	public static final String ATTR_DEBUG_NAME = GdbLaunch.GDB_DEBUG_MODEL_ID + ".DEBUG_NAME"; //$NON-NLS-1$

	private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+"); //$NON-NLS-1$

	/** Whether the configuration attaches to something already running. */
	public static boolean getIsAttach(ILaunchConfiguration config) {
		return ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH.equals(getStartMode(config));
	}

	/** REMOTE or CORE for those start modes, LOCAL otherwise. */
	public static SessionType getSessionType(ILaunchConfiguration config) {
		String mode = getStartMode(config);
		if (ICDTLaunchConfigurationConstants.DEBUGGER_MODE_REMOTE.equals(mode)) {
			return SessionType.REMOTE;
		}
		if (ICDTLaunchConfigurationConstants.DEBUGGER_MODE_CORE.equals(mode)) {
			return SessionType.CORE;
		}
		return SessionType.LOCAL;
	}

	private static String getStartMode(ILaunchConfiguration config) {
		try {
			return config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE,
					ICDTLaunchConfigurationConstants.DEBUGGER_MODE_RUN);
		} catch (CoreException e) {
			return ICDTLaunchConfigurationConstants.DEBUGGER_MODE_RUN;
		}
	}

	/** Whether new configurations stop at a symbol after start-up (preference; default true). */
	public static boolean getStopAtMainDefault() {
		return Platform.getPreferencesService().getBoolean(GdbLaunch.GDB_DEBUG_MODEL_ID, "defaultStopAtMain", true, null); //$NON-NLS-1$
	}

	/** The symbol new configurations stop at (preference; default "main"). */
	public static String getStopAtMainSymbolDefault() {
		return Platform.getPreferencesService().getString(GdbLaunch.GDB_DEBUG_MODEL_ID, "defaultStopAtMainSymbol", "main", null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The debugger program of the configuration, variables substituted. */
	public static IPath getGDBPath(ILaunchConfiguration config) throws CoreException {
		// An unset name falls back to a fixed "gdb" in this stub; CDT takes that default from its
		// debugger-command preference.
		String name = config.getAttribute(ATTR_DEBUG_NAME, "gdb"); //$NON-NLS-1$
		return new Path(VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(name));
	}

	/** Runs "<gdb> --version" with the configuration's environment and reads the version it prints. */
	public static String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		String[] cmd = { getGDBPath(config).toOSString(), "--version" }; //$NON-NLS-1$
		String output;
		try {
			Process process = ProcessFactory.getFactory().exec(cmd, DebugPlugin.getDefault().getLaunchManager().getEnvironment(config), null);
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				throw new IOException("no answer in 10 s"); //$NON-NLS-1$
			}
			output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException | InterruptedException e) {
			throw new CoreException(new Status(IStatus.ERROR, GdbLaunch.GDB_DEBUG_MODEL_ID,
					"Error with command: " + String.join(" ", cmd) + ": " + e.getMessage(), e)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		String version = getGDBVersionFromText(output);
		if (version == null) {
			throw new CoreException(new Status(IStatus.ERROR, GdbLaunch.GDB_DEBUG_MODEL_ID,
					"Could not determine the GDB version after sending: " + String.join(" ", cmd) + ", response: " + output)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return version;
	}

	/**
	 * The version in the first line of "gdb --version" output: its last dotted number, as in
	 * "GNU gdb (Debian 13.1-3) 13.1" (13.1); null if there is none.
	 */
	public static String getGDBVersionFromText(String versionOutput) {
		String firstLine = versionOutput.strip().split("\\R", 2)[0]; //$NON-NLS-1$
		String version = null;
		Matcher matcher = VERSION.matcher(firstLine);
		while (matcher.find()) {
			version = matcher.group();
		}
		return version;
	}

	/** Compares dotted versions number by number (a missing number counts as 0): <0, 0 or >0. */
	public static int compareVersions(String v1, String v2) {
		String[] a = v1.split("\\."); //$NON-NLS-1$
		String[] b = v2.split("\\."); //$NON-NLS-1$
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int diff = Integer.compare(number(a, i), number(b, i));
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
