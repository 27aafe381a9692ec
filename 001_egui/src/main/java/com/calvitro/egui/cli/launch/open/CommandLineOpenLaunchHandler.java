/*
 * Checks every path argument before touching the UI, then opens the files in one pass on the UI
 * thread. The first bad argument ends the run with an error status and nothing is opened; a help
 * flag prints usage and stops at once. Editors open in the active window, or the first window when
 * none is active, and that window is brought forward.
 */
package com.calvitro.egui.cli.launch.open;

import com.calvitro.egui.cli.launch.CommandLineLaunchService;
import com.calvitro.egui.cli.launch.ICommandLineLaunchHandler;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The open subcommand: opens each named file in an editor of the IDE's active window (files outside
 * the workspace too). args[0] is the client's program name and args[1] is "open".
 */
public class CommandLineOpenLaunchHandler implements ICommandLineLaunchHandler {

	private final PrintWriter out;
	private final String[] args;

	public CommandLineOpenLaunchHandler(PrintWriter out, String[] args) {
		this.out = out;
		this.args = args;
	}

	@Override
	public int run() throws CoreException {
		List<File> files = new ArrayList<>();
		// Starts at 2 because args[0] is the program name and args[1] the subcommand.
		for (int i = 2; i < args.length; i++) {
			String arg = args[i];
			if ("--help".equals(arg) || "-help".equals(arg)) { //$NON-NLS-1$ //$NON-NLS-2$
				out.println("Usage: " + args[0] + " open <file> [<file>...]");
				out.println();
				out.println("Open each file in an editor of the IDE. Paths must be absolute.");
				return CommandLineLaunchService.EXIT_STATUS_OK;
			}
			File file = new File(arg);
			if (!file.isAbsolute()) {
				return error("File " + arg + " is not an absolute path");
			}
			// isFile is false for a directory as well as a missing path, so a directory is
			// reported as not existing.
			if (!file.isFile()) {
				return error("File " + arg + " does not exist");
			}
			files.add(file);
		}
		if (files.isEmpty()) {
			return error("No file to open");
		}

		// syncExec cannot pass a checked exception out of its runnable, so the failure is stored
		// here and rethrown after it returns.
		CoreException[] failure = new CoreException[1];
		Display.getDefault().syncExec(() -> {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null) {
				window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
			}
			IWorkbenchPage page = window.getActivePage();
			try {
				for (File file : files) {
					IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(file.toURI()));
					out.println("Opened " + file);
				}
			} catch (CoreException e) {
				// Files after the failing one are not opened; those before it stay open.
				failure[0] = e;
			}
			// Runs after a failure too, so the window still comes forward.
			window.getShell().forceActive();
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return CommandLineLaunchService.EXIT_STATUS_OK;
	}

	private int error(String message) {
		out.println("Error: " + message);
		out.println("Run " + args[0] + " open --help for the open options.");
		return CommandLineLaunchService.EXIT_STATUS_ERROR;
	}
}
