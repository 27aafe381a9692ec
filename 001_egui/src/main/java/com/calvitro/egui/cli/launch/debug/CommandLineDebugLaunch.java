package com.calvitro.egui.cli.launch.debug;

import com.calvitro.egui.EGuiPlugin;
import com.calvitro.egui.mpd.core.MpdConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;

/**
 * One debug launch asked for from the command line: either start a simulator program and debug it
 * (an OVPsim launch configuration) or connect to a simulator that is already running at host:port
 * (a Connect to OVPsim launch configuration). Built by {@link CommandLineDebugLaunchBuilder}.
 */
public class CommandLineDebugLaunch {

	/** Launch configuration type of a simulator started by the launch (declared by com.calvitro.egui.mpd.core). */
	public static final String OVPSIM_LAUNCH_TYPE_ID = MpdConstants.PREFIX + "OVPSimLaunch"; //$NON-NLS-1$

	/**
	 * Never null: the builder's name, else the simulator's file name, else host:port.
	 */
	private final String name;
	private final String simulator;
	private final List<String> arguments;
	private final String workingDirectory;
	private final String host;
	private final int port;

	private CommandLineDebugLaunch(CommandLineDebugLaunchBuilder builder) {
		this.simulator = builder.simulator;
		// Copied, so arguments added to the builder later do not change this launch.
		this.arguments = new ArrayList<>(builder.arguments);
		this.workingDirectory = builder.workingDirectory;
		this.host = builder.host;
		this.port = builder.port;
		// For example, with no name, simulator "/opt/sim/run.exe" gives "run.exe", and a connect
		// to host "localhost" on port 9000 gives "localhost:9000".
		if (builder.name != null) {
			this.name = builder.name;
		} else if (simulator != null) {
			this.name = new File(simulator).getName();
		} else {
			this.name = host + ":" + port; //$NON-NLS-1$
		}
	}

	public String getName() {
		return name;
	}

	/** True when the launch connects to a running simulator rather than starting one. */
	public boolean isConnect() {
		// build() lets through exactly one of a simulator and a port, so no simulator means a port
		// was given.
		return simulator == null;
	}

	/**
	 * Creates and saves the launch configuration, so it can be launched again from the IDE, under a
	 * name not yet in use that is based on {@link #getName()}.
	 */
	public ILaunchConfiguration createConfiguration() throws CoreException {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		String typeId = isConnect() ? MpdConstants.ID_LAUNCH_MPD : OVPSIM_LAUNCH_TYPE_ID;
		ILaunchConfigurationType type = manager.getLaunchConfigurationType(typeId);
		// The type is null when the plug-in declaring it is not installed.
		if (type == null) {
			throw new CoreException(new Status(IStatus.ERROR, EGuiPlugin.PLUGIN_ID, "Launch configuration type " + typeId + " is not installed")); //$NON-NLS-1$
		}
		// A null container stores the configuration locally. A name already in use gets a suffix,
		// for example "run.exe" becomes "run.exe (1)".
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(name));
		if (isConnect()) {
			wc.setAttribute(MpdConstants.ATTR_MPD_SIM_HOST, host);
			wc.setAttribute(MpdConstants.ATTR_MPD_SIM_PORT, port);
			// A connect attaches to the running simulator; a started simulator uses run mode.
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_ATTACH);
		} else {
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, simulator);
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, joinArguments(arguments));
			// With no working directory given, the attribute stays unset and the launch type's
			// default applies.
			if (workingDirectory != null) {
				wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, workingDirectory);
			}
			wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_DEBUGGER_START_MODE, ICDTLaunchConfigurationConstants.DEBUGGER_MODE_RUN);
		}
		// The saved configuration is returned, not the working copy.
		return wc.doSave();
	}

	// Quotes an argument holding a space, tab or quote, so the program gets the words it was given.
	static String joinArguments(List<String> arguments) {
		StringBuilder line = new StringBuilder();
		for (String argument : arguments) {
			if (line.length() > 0) {
				line.append(' ');
			}
			// Empty arguments are quoted too, so they are not lost. For example [a, "b c", "",
			// say"hi] gives: a "b c" "" "say\"hi". A backslash is doubled only inside quotes, so
			// an unquoted C:\dir passes unchanged.
			if (argument.isEmpty() || argument.matches(".*[\\s\"'].*")) { //$NON-NLS-1$
				line.append('"').append(argument.replace("\\", "\\\\").replace("\"", "\\\"")).append('"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			} else {
				line.append(argument);
			}
		}
		return line.toString();
	}

	/**
	 * Launches the configuration in debug mode as the Debug menu does (saving dirty editors and
	 * building as the preferences say); the launch itself runs as a job.
	 */
	public void launch(ILaunchConfiguration configuration) {
		// DebugUITools.launch has to run on the UI thread; syncExec blocks the caller until the
		// launch has been started.
		Display.getDefault().syncExec(() -> DebugUITools.launch(configuration, ILaunchManager.DEBUG_MODE));
	}

	/**
	 * Collects the parts of a launch; {@link #build()} checks that exactly one of a simulator and a
	 * port was given.
	 */
	public static class CommandLineDebugLaunchBuilder {
		private String name;
		private String simulator;
		private final List<String> arguments = new ArrayList<>();
		private String workingDirectory;
		private String host = MpdConstants.MPD_SIM_HOST_DEFAULT;
		/**
		 * 0 means no port was given. The handler accepts only 1-65535, so 0 never reaches here as
		 * a real port.
		 */
		private int port;

		public CommandLineDebugLaunchBuilder() {
		}

		public CommandLineDebugLaunchBuilder setName(String name) {
			this.name = name;
			return this;
		}

		public CommandLineDebugLaunchBuilder setSimulator(String simulator) {
			this.simulator = simulator;
			return this;
		}

		public CommandLineDebugLaunchBuilder addArgument(String argument) {
			this.arguments.add(argument);
			return this;
		}

		public CommandLineDebugLaunchBuilder setWorkingDirectory(String workingDirectory) {
			this.workingDirectory = workingDirectory;
			return this;
		}

		public CommandLineDebugLaunchBuilder setHost(String host) {
			this.host = host;
			return this;
		}

		public CommandLineDebugLaunchBuilder setPort(int port) {
			this.port = port;
			return this;
		}

		public CommandLineDebugLaunch build() {
			// Neither given, or both given, is an error that the handler reports as a usage
			// message.
			if (simulator == null && port == 0) {
				throw new IllegalStateException("Specify a simulator program to debug, or the --port of a running simulator");
			}
			if (simulator != null && port != 0) {
				throw new IllegalStateException("Specify either a simulator program or --port, not both");
			}
			return new CommandLineDebugLaunch(this);
		}
	}
}
