package com.calvitro.egui.mpd.core;

import com.calvitro.egui.mpd.launch.MpdLaunch;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.osgi.framework.BundleContext;

/*
 * Plugin activation handler
 */
public class MpdPlugin extends Plugin {
  
	private static BundleContext context;
    private static MpdPlugin plugin; // used by logging


    public static final String PLUGIN_ID = "com.calvitro.egui.mpd.core"; //$NON-NLS-1$
    
    @Override
	public void start(BundleContext bundleContext) throws Exception {
        super.start(bundleContext);
        // The static fields are set after super.start, so getDefault() stays null until the plugin
        // has started.
        context = bundleContext;
        plugin = this;
        
    }

    
    private void shutdownActiveLaunches() {
        DebugPlugin plugin = DebugPlugin.getDefault();
        if (plugin == null) {
            return;
        }

        for (ILaunch launch : plugin.getLaunchManager().getLaunches()) {
        	// Only MPD launches whose DSF session is still active are shut down.
        	if (launch instanceof MpdLaunch && ((MpdLaunch)launch).getSession().isActive()) {
        		final MpdLaunch mpdLaunch = (MpdLaunch)launch;
        		// shutdownSession has to run on the session executor thread, so it is wrapped in a
        		// Query.
        		Query<Object> launchShutdownQuery = new Query<Object>() {
        			@Override
        			protected void execute(DataRequestMonitor<Object> rm) {
        				mpdLaunch.shutdownSession(rm);
        			}
        		};
        		try {
        			// If the executor is shut down, the method returns and no later launches are
        			// processed.
        			mpdLaunch.getSession().getExecutor().execute(launchShutdownQuery);
        		} catch (RejectedExecutionException e) {
        			// session executor no longer accepts work, so the session cannot be shut down
        			return;
        		}

        		try {
        			// Blocks the stopping thread until the session shutdown finishes or fails.
        			launchShutdownQuery.get(); 	// block until query is completed
        		} catch (InterruptedException e) {
        			getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, 
        					"InterruptedException while shutting down launch " + mpdLaunch, e.getCause())); //$NON-NLS-1$
        		} catch (ExecutionException e) {
        			getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, 
        					"Exception while shutting down launch " + mpdLaunch, e.getCause())); //$NON-NLS-1$
        		} 
        	}
        }
    }
        
    @Override
	public void stop(BundleContext bundleContext) throws Exception {
        // Launches are shut down before the statics are cleared, so logging still goes through the
        // plugin log while they close.
        shutdownActiveLaunches();
        // Clearing the statics makes getDefault() return null, so later log calls go to
        // System.err.
        context = null;
        plugin = null;
        super.stop(bundleContext);
    }

    /* --------------------------------------------- Logging utility methods -------------------------------------------------------- */
    
    /**
     * Logs an error with exception appended to the message (used for easy logging)
     */
    public static void log(String errorMessage) {
    	// The empty exception is there only to record a stack trace of the caller.
    	log(errorMessage, new Exception("")); //$NON-NLS-1$
    }

    /**
     * Logs an exception thrown (Status is formatted internally to give a default message)
     * @param t Exception thrown
     */
    public static void log(Throwable t) {
        log("Error performing operation. See details", t);         //$NON-NLS-1$
    }

    /**
     * Logs an error
     * @param message error message
     * @param t Exception thrown
     */
    public static void log(String message, Throwable t) {
    	// A code of -1 marks the status as having no specific plugin code.
    	Status status = new Status( IStatus.ERROR, PLUGIN_ID, -1, message, t );
		log( status );
    }

    public static void log( IStatus status ) {
    	// Before start or after stop there is no plugin instance, so the status is printed to
    	// standard error.
    	if (getDefault() != null) {
            ILog log = getDefault().getLog();
            if ( log != null )
                log.log( status );
    	} else {
            System.err.println(status);
            if (status.getException() != null)
            	status.getException().printStackTrace();
    	}
    }

    /* --------------------------------- End of logging utility methods --------------------------------------------------------------- */

	
	/**
	 * Returns the bundle context of this plugin
	 * @return the plugin bundle context
	 */
	public static BundleContext getBundleContext() {
		return context;
	}


    /**
     * Returns the instance of this plugin
     *
     * @return the instance of this plugin
     */
    public static MpdPlugin getDefault() {
        return plugin;
    }
}
