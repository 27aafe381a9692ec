/*
 * Builds the launch dialog's tabs for MPD launches: the debugger tab first, then source lookup,
 * then common settings. The mode is ignored, so every launch mode gets the same three tabs.
 */
package com.calvitro.egui.ui.launch;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

public class MpdTabGroup extends AbstractLaunchConfigurationTabGroup {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		setTabs(new ILaunchConfigurationTab[] {
				new MpdDebuggerTab(true),
				new SourceLookupTab(),
				new CommonTab()
		});
	}

}
