/*
 * Parses the option words into two flags, then on the UI thread applies them to the active page of
 * every workbench window, skipping a window without one. An unknown word or a help flag ends
 * parsing at once, so any later words are ignored. Editors are closed before the perspective is
 * reset, and a line is printed for each action on each window.
 */
package com.calvitro.egui.cli.launch.reset;

import com.calvitro.egui.cli.launch.CommandLineLaunchService;
import com.calvitro.egui.cli.launch.ICommandLineLaunchHandler;

import java.io.PrintWriter;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The reset-workbench subcommand: resets the perspective of each workbench window's active page
 * (--perspective) and closes its editors (--editors, asking to save changes); with neither option,
 * does both. args[0] is the client's program name and args[1] is "reset-workbench".
 */
public class CommandLineResetWorkbenchHandler implements ICommandLineLaunchHandler {

	private final PrintWriter out;
	private final String[] args;

	public CommandLineResetWorkbenchHandler(PrintWriter out, String[] args) {
		this.out = out;
		this.args = args;
	}

	@Override
	public int run() {
		boolean perspective = false;
		boolean editors = false;
		for (int i = 2; i < args.length; i++) {
			switch (args[i]) {
			case "--perspective": //$NON-NLS-1$
				perspective = true;
				break;
			case "--editors": //$NON-NLS-1$
				editors = true;
				break;
			case "--help": //$NON-NLS-1$
			case "-help": //$NON-NLS-1$
				out.println("Usage: " + args[0] + " reset-workbench [--perspective] [--editors]");
				out.println();
				out.println("Reset some aspects of the IDE; with no option, all of them.");
				out.println("  --perspective  reset the perspective of each window to its defaults");
				out.println("  --editors      close all editors, asking to save changes");
				return CommandLineLaunchService.EXIT_STATUS_OK;
			default:
				out.println("Error: Unknown option " + args[i]);
				out.println("Run " + args[0] + " reset-workbench --help for the reset-workbench options.");
				return CommandLineLaunchService.EXIT_STATUS_ERROR;
			}
		}
		// Giving neither option turns both on; for example --editors alone gives resetPerspective
		// false and closeEditors true, while both options give true and true.
		final boolean resetPerspective = perspective || !editors;
		final boolean closeEditors = editors || !perspective;

		Display.getDefault().syncExec(() -> {
			for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
				IWorkbenchPage page = window.getActivePage();
				if (page == null) {
					continue;
				}
				if (closeEditors) {
					// Passing true makes the page prompt to save dirty editors before closing
					// them.
					page.closeAllEditors(true);
					out.println("Closed the editors");
				}
				if (resetPerspective) {
					page.resetPerspective();
					// The label is read after the reset, so it names the perspective the page now
					// shows.
					out.println("Reset perspective " + page.getPerspective().getLabel());
				}
			}
		});
		return CommandLineLaunchService.EXIT_STATUS_OK;
	}
}
