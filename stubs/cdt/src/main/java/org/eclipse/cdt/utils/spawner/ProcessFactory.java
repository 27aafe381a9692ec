/*
 * Stand-in for CDT's process factory: starts programs through java.lang.ProcessBuilder, with the
 * given environment ("NAME=value" entries; null inherits this process's) and working directory
 * (null: the current one). A process started on a PTY has its error output merged into its output.
 */
package org.eclipse.cdt.utils.spawner;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.eclipse.cdt.utils.pty.PTY;

public class ProcessFactory {

	private static final ProcessFactory fInstance = new ProcessFactory();

	private ProcessFactory() {
	}

	public static ProcessFactory getFactory() {
		return fInstance;
	}

	public Process exec(String[] cmdarray, String[] envp, File dir) throws IOException {
		return builder(cmdarray, envp, dir).start();
	}

	public Process exec(String[] cmdarray, String[] envp, File dir, PTY pty) throws IOException {
		ProcessBuilder builder = builder(cmdarray, envp, dir);
		builder.redirectErrorStream(true);
		Process process = builder.start();
		pty.attach(process);
		return process;
	}

	private static ProcessBuilder builder(String[] cmdarray, String[] envp, File dir) {
		ProcessBuilder builder = new ProcessBuilder(cmdarray);
		builder.directory(dir);
		if (envp != null) {
			Map<String, String> env = builder.environment();
			env.clear();
			for (String entry : envp) {
				int eq = entry.indexOf('=');
				if (eq > 0) {
					env.put(entry.substring(0, eq), entry.substring(eq + 1));
				}
			}
		}
		return builder;
	}
}
