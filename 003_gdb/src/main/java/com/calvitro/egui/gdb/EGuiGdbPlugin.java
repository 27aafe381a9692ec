/*
 * OSGi bundle activator that keeps the running plugin instance and its bundle context in static
 * fields between start and stop. Every log overload ends in a single ERROR status, with code -1,
 * written to the plugin's log.
 */
package com.calvitro.egui.gdb;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class EGuiGdbPlugin extends Plugin {
	public static final String PLUGIN_ID = "com.calvitro.egui.gdb.core"; //$NON-NLS-1$

	private static BundleContext	context;
	private static EGuiGdbPlugin plugin;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		context = bundleContext;
		plugin = this;
	}
	
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// The statics are cleared before super.stop, so static callers see null rather than a
		// stopping bundle.
		context = null;
		plugin = null;
		super.stop(bundleContext);
	}	

	public static void log(String message) {
		log(message, null);
	}
	
	public static void log(Throwable t) {
		log("Error performing operation. See details", t);
	}
	
	public static void log(String message, Throwable t) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, -1, message, t));
	}

	/**
	 * The status is silently dropped when the plugin is not started or has no log.
	 */
	public static void log(IStatus status) {
		if (getDefault() != null) {
			ILog log = getDefault().getLog();
			if (log != null) {
				log.log(status);
			}
		}
	}

	/**
	 * Returns null before start and after stop.
	 */
	public static BundleContext getBundleContext() {
		return context;
	}

	public static EGuiGdbPlugin getDefault() {
		return plugin;
	}
}
