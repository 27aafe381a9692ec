/*
 * Plug-in activator that keeps the running instance and its bundle context in static fields from
 * start until stop, so static helpers can reach them. On stop it stops the lazily created
 * command-line launch service, clears the context, disposes GDB adapter sets of MpdLaunch
 * launches, and only then clears the instance before the superclass shuts down. Every logging
 * overload ends in log(IStatus), which drops the status when no instance is active.
 */
package com.calvitro.egui;

import com.calvitro.egui.cli.launch.CommandLineLaunchService;
import com.calvitro.egui.mpd.launch.MpdLaunch;

import java.net.URL;

import org.eclipse.cdt.dsf.gdb.internal.ui.GdbAdapterFactoryGlue;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class EGuiPlugin extends AbstractUIPlugin {
    // The plug-in ID
    public static final String PLUGIN_ID = "com.calvitro.egui"; //$NON-NLS-1$
    // The shared instance
    private static EGuiPlugin plugin;
    // The bundle context of this plug-in
    private static BundleContext context;

    /**
     * Created on first request by getCommandLineLaunchService and stopped and cleared in stop;
     * null until then.
     */
    private CommandLineLaunchService commandLineService;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        super.start(bundleContext);
        // Set after super.start, so static readers see a context only once the base plug-in has
        // started.
        EGuiPlugin.context = bundleContext;
        plugin = this;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        
        if( commandLineService != null )
        {
            commandLineService.stop();
        }
        // Cleared whether or not it existed, so a later getCommandLineLaunchService call creates a
        // new service.
        commandLineService = null;
        

        EGuiPlugin.context = null;
        
        // Runs while the instance is still set, so anything logged during disposal still reaches
        // the plug-in log.
        disposeAdapterSets();
        
        plugin = null;
        super.stop(bundleContext);
    }
    
    /**
     * Disposes the GDB adapter sets of all MPD launches still known to the launch manager.
     */
    private void disposeAdapterSets()
    {
        for( ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches() )
        {
            // Only MpdLaunch launches have adapter sets disposed here; other launch types are left
            // alone.
            if( launch instanceof MpdLaunch )
            {
                GdbAdapterFactoryGlue.disposeAdapterSet(launch);
            }
        }
    }
    
    public static void log(String message)
    {
        log(message, null);
    }
    
    public static void log(Throwable t)
    {
        log("Error performing operation. See details", t);
    }
    
    public static void log(String message ,Throwable t)
    {
            // Every message is logged with ERROR severity and code -1, even one passed without a
            // throwable.
            log(new Status(Status.ERROR, PLUGIN_ID, -1, message, t));
    }
    
    public static void log(IStatus status)
    {
        
        // Before start or after stop getDefault is null, so the status is dropped without any
        // error.
        if( getDefault() != null )
        {
             ILog l = getDefault().getLog();
             if (l != null) {
                 l.log(status);
             }
        }
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static EGuiPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the bundle context
     *
     * @return the bundle context of this plug-in
     */
    public static BundleContext getBundleContext() {
        return context;
    }

    /**
     * Synchronized so concurrent first calls share one service instead of each creating one.
     */
    public synchronized CommandLineLaunchService getCommandLineLaunchService(){
        if(commandLineService == null)
        {
            commandLineService = new CommandLineLaunchService();
        }
        
        return commandLineService;
    }

    /**
     * Returns an image descriptor for the image file at the given plug-in relative path.
     *
     * @param path the path
     * @return the image descriptor
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        // Looks the bundle up by ID, so it does not need a started instance; it returns null if
        // either the bundle or the file at the path is not found.
        Bundle bundle = Platform.getBundle(PLUGIN_ID);
        URL url = null;

        if (bundle != null) {
            url = FileLocator.find(bundle, new Path(path), null);
            if (url != null) {
                return ImageDescriptor.createFromURL(url);
            }
        }

        return null;
    }
}
