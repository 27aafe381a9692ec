/*
 * Connects mpd to the CDT GDB launch delegate by overriding its factory hooks. These hooks create
 * an MpdLaunch, an mpd services factory and an mpd services launch sequence, and they take the
 * version from MpdLaunchUtils.
 */
package com.calvitro.egui.mpd.launch;

import com.calvitro.egui.mpd.core.MpdPlugin;
import com.calvitro.egui.mpd.service.MpdDebugServicesFactory;

import org.eclipse.cdt.dsf.concurrent.Sequence;
import org.eclipse.cdt.dsf.debug.service.IDsfDebugServicesFactory;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunchDelegate;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ISourceLocator;

public class MpdLaunchDelegate extends GdbLaunchDelegate {

    public MpdLaunchDelegate() {
		super(false);
	}

    @Override
    protected MpdLaunch createGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator) throws CoreException {
        return new MpdLaunch(configuration, mode, locator);
    }

    @Override
    protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
        return new MpdDebugServicesFactory();
    }

    /**
     * Every version query from the base delegate is sent to MpdLaunchUtils. getCLILabel also calls
     * it again rather than using its gdbVersion argument.
     */
    @Override
	protected String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		return getMPDVersion(config);
	}


    /**
     * Returns the version of mpd being used for debugging.
     */
    private String getMPDVersion(ILaunchConfiguration config) throws CoreException {
        return MpdLaunchUtils.getMPDVersion(config);
    }

    @Override
	protected String getCLILabel(ILaunchConfiguration config, String gdbVersion) throws CoreException {
    	return "mpd (" + getMPDVersion(config) + ")";
    }

    @Override
    protected String getPluginID() {
    	return MpdPlugin.PLUGIN_ID;
    }

    @Override
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor rm) {
        // The cast relies on the launch being the MpdLaunch built by createGdbLaunch.
        return new MpdServicesLaunchSequence(session, (MpdLaunch) launch, rm);
    }

}
