/*
 * Picks the launch dialog tabs by launch mode. Debug mode gets six tabs, adding an MpdDebuggerTab
 * built with false and a source lookup tab between the environment and common tabs. Any other
 * mode, including run, gets only the simulator, project, environment and common tabs.
 */
package com.calvitro.egui;

import com.calvitro.egui.ui.launch.MpdDebuggerTab;

import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

public class OVPSimLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

    @Override
    public void createTabs( ILaunchConfigurationDialog dialog, String mode )
    {
        // Only the exact debug mode string counts; every other mode takes the shorter tab list.
        if( ILaunchManager.DEBUG_MODE.equals(mode) )
        {
            setTabs(new ILaunchConfigurationTab[] {
                    new SimMainTab(),
                    new SimProjectTab(),
                    new EnvironmentTab(),
                    new MpdDebuggerTab(false),
                    new SourceLookupTab(),
                    new CommonTab()
            });
        }
        else
        {
            setTabs(new ILaunchConfigurationTab[] {
                    new SimMainTab(),
                    new SimProjectTab(),
                    new EnvironmentTab(),
                    new CommonTab()
            });
        }
    }

}
