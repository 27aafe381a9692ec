package com.calvitro.egui.cli.launch;

import org.eclipse.core.runtime.CoreException;

/**
 * Handles execution of command line launches.
 */
public interface ICommandLineLaunchHandler {

	/**
	 * Run the command line launch.
	 * 
	 * @return Exit status. See {@link CommandLineLaunchService#EXIT_STATUS_ERROR},
	 * {@link CommandLineLaunchService#EXIT_STATUS_OK}, {@link CommandLineLaunchService#EXIT_STATUS_QUIT}
	 * @throws CoreException If a Core error occurs 
	 */
	public int run() throws CoreException;
	
}
