package com.calvitro.egui.cli.launch;

import com.calvitro.egui.EGuiPlugin;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;

/**
 * Start listening for command line launches as soon as the workbench has started.
 */
public class CommandLineLaunchStartup implements IStartup {

	@Override
	public void earlyStartup() {
		// Starting the service is queued onto the UI thread rather than run directly in
		// earlyStartup.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				EGuiPlugin.getDefault().getCommandLineLaunchService().start();
			}
		});
	}

}
