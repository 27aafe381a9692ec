package com.calvitro.egui.mpd.launch;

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

/**
 * Launch delegate that plugs MPD launch, services and versioning into the GDB delegate.
 */
public class MpdLaunchDelegate extends GdbLaunchDelegate {

	private ILaunchConfiguration config;

    public MpdLaunchDelegate() {
		super(false);
	}

    @Override
    protected MpdLaunch createGdbLaunch(ILaunchConfiguration configuration, String mode, ISourceLocator locator) throws CoreException {
    	// Saved so the version lookup can use it; the delegate keeps only the most recently
    	// created launch's configuration.
    	config = configuration;
        return new MpdLaunch(configuration, mode, locator);
    }

    @Override
    protected IDsfDebugServicesFactory newServiceFactory(ILaunchConfiguration config, String version) {
        return new MpdDebugServicesFactory();
    }

    @Override
	protected String getGDBVersion(ILaunchConfiguration config) throws CoreException {
		// Uses the configuration stored by createGdbLaunch, not the one passed in, so this relies
		// on createGdbLaunch running first.
		return getMPDVersion();
	}


    /**
     * Returns the version of mpd being used for debugging.
     */
    private String getMPDVersion() throws CoreException {
        return MpdLaunchUtils.getMPDVersion(config);
    }

    @Override
	protected String getCLILabel(ILaunchConfiguration config, String gdbVersion) throws CoreException {
    	return "mpd (" + getMPDVersion() + ")";
    }

    @Override
    protected String getPluginID() {
    	return "com.calvitro.egui.mpd.core";
    }

    @Override
	protected Sequence getServicesSequence(DsfSession session, ILaunch launch, IProgressMonitor rm) {
        // The cast holds because createGdbLaunch always returns MpdLaunch.
        return new MpdServicesLaunchSequence(session, (MpdLaunch) launch, rm);
    }

}
