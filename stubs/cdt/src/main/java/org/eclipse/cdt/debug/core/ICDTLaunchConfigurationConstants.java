/*
 * Stand-in for CDT's launch configuration attribute names: the keys the C/C++ launch tabs write
 * and the launch delegates read.
 */
package org.eclipse.cdt.debug.core;

public interface ICDTLaunchConfigurationConstants {

	String CDT_LAUNCH_ID = "org.eclipse.cdt.launch"; //$NON-NLS-1$

	/** The project of the configuration (String). */
	String ATTR_PROJECT_NAME = CDT_LAUNCH_ID + ".PROJECT_ATTR"; //$NON-NLS-1$

	/** The program to run: a path, possibly with variables (String). */
	String ATTR_PROGRAM_NAME = CDT_LAUNCH_ID + ".PROGRAM_NAME"; //$NON-NLS-1$

	/** The program's arguments as one line, possibly with variables (String). */
	String ATTR_PROGRAM_ARGUMENTS = CDT_LAUNCH_ID + ".PROGRAM_ARGUMENTS"; //$NON-NLS-1$

	/** The working directory of the program, possibly with variables (String; unset: the IDE's). */
	String ATTR_WORKING_DIRECTORY = CDT_LAUNCH_ID + ".WORKING_DIRECTORY"; //$NON-NLS-1$

	/** How the debugger starts: {@link #DEBUGGER_MODE_RUN}, {@link #DEBUGGER_MODE_ATTACH}, ... (String). */
	String ATTR_DEBUGGER_START_MODE = CDT_LAUNCH_ID + ".DEBUGGER_START_MODE"; //$NON-NLS-1$

	String DEBUGGER_MODE_RUN = "run"; //$NON-NLS-1$
	String DEBUGGER_MODE_ATTACH = "attach"; //$NON-NLS-1$
	String DEBUGGER_MODE_REMOTE = "remote"; //$NON-NLS-1$
	String DEBUGGER_MODE_CORE = "core"; //$NON-NLS-1$

	/** The process to attach to (int). */
	String ATTR_ATTACH_PROCESS_ID = CDT_LAUNCH_ID + ".ATTACH_PROCESS_ID"; //$NON-NLS-1$

	/** Whether to stop at a symbol after start-up (boolean). */
	String ATTR_DEBUGGER_STOP_AT_MAIN = CDT_LAUNCH_ID + ".DEBUGGER_STOP_AT_MAIN"; //$NON-NLS-1$

	/** The symbol to stop at (String). */
	String ATTR_DEBUGGER_STOP_AT_MAIN_SYMBOL = CDT_LAUNCH_ID + ".DEBUGGER_STOP_AT_MAIN_SYMBOL"; //$NON-NLS-1$
}
