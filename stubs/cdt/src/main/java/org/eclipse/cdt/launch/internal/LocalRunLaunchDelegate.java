/*
 * Stand-in for CDT's local C/C++ application launch delegate (run mode): runs the program named by
 * ATTR_PROGRAM_NAME with the configuration's arguments, environment and working directory (all with
 * variables substituted) through exec, and adds the process to the launch, so that its output shows
 * in the launch's console. exec runs before launch returns.
 */
package org.eclipse.cdt.launch.internal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;

public class LocalRunLaunchDelegate implements ILaunchConfigurationDelegate {

	public LocalRunLaunchDelegate() {
	}

	@Override
	public void launch(ILaunchConfiguration config, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		String program = substitute(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "")).trim(); //$NON-NLS-1$
		if (program.isEmpty()) {
			abort("Program not specified", null); //$NON-NLS-1$
		}
		File programFile = new File(program);
		if (!programFile.isFile()) {
			abort("Program file does not exist: " + program, null); //$NON-NLS-1$
		}
		List<String> cmdLine = new ArrayList<>();
		cmdLine.add(programFile.getAbsolutePath());
		cmdLine.addAll(Arrays.asList(DebugPlugin.parseArguments(
				substitute(config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, ""))))); //$NON-NLS-1$
		String[] cmdArray = cmdLine.toArray(new String[cmdLine.size()]);

		// Null when the configuration sets no variables: the program then inherits the IDE's.
		String[] env = DebugPlugin.getDefault().getLaunchManager().getEnvironment(config);
		File wd = null;
		String wdName = config.getAttribute(ICDTLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, (String) null);
		if (wdName != null && !wdName.trim().isEmpty()) {
			wd = new File(substitute(wdName.trim()));
		}

		Process process = exec(cmdArray, env, wd);
		Map<String, String> attributes = new HashMap<>();
		attributes.put(IProcess.ATTR_CMDLINE, DebugPlugin.renderArguments(cmdArray, null));
		DebugPlugin.newProcess(launch, process, programFile.getPath(), attributes);
	}

	/** Starts the program. */
	protected Process exec(String[] cmdLine, String[] environ, File workingDirectory) throws CoreException {
		try {
			return ProcessFactory.getFactory().exec(cmdLine, environ, workingDirectory);
		} catch (IOException e) {
			abort("Error starting process " + cmdLine[0] //$NON-NLS-1$
					+ (workingDirectory != null ? " in " + workingDirectory : "") + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}
	}

	/** The id of the plug-in that reports this delegate's errors. */
	protected String getPluginID() {
		return "org.eclipse.cdt.launch"; //$NON-NLS-1$
	}

	private static String substitute(String text) throws CoreException {
		return VariablesPlugin.getDefault().getStringVariableManager().performStringSubstitution(text);
	}

	private void abort(String message, Throwable e) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, getPluginID(), message, e));
	}
}
