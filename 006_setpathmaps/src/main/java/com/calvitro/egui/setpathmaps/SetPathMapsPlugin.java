/*
 * Plugin activator that keeps the shared instance and bundle context in static fields between
 * start and stop, and offers static log helpers. Every log overload ends in log(IStatus), which
 * writes to the plugin log only while an instance is active. Messages logged before start or after
 * stop are dropped.
 */
package com.calvitro.egui.setpathmaps;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class SetPathMapsPlugin extends Plugin {
	
	public static final String PLUGIN_ID = "com.calvitro.egui.setpathmaps";
	
	//The shared instance
	private static SetPathMapsPlugin plugin;
	private static BundleContext context;
	
	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		context = bundleContext;
		plugin = this;
	}
	
	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		// The fields are cleared before super.stop, so later log calls find no instance and are
		// discarded.
		SetPathMapsPlugin.context = null;
		plugin = null;
		super.stop(bundleContext);
	}
	
	public static void log(final String message) {
		log(message, null);
	}

	public static void log(final Throwable t) {
		log("Error performing operation. See details", t);
	}
	
	public static void log(final String message, final Throwable t) {
		// Every message is logged with ERROR severity and code -1, whatever its content.
		log(new Status(IStatus.ERROR, PLUGIN_ID, -1, message, t));
	}
	
	public static void log(final IStatus status) {
		// getDefault is null before start and after stop, in which case the status is silently
		// discarded.
		if (getDefault() != null) {
			final ILog log = getDefault().getLog();
			if (log != null) {
				log.log(status);
			}
		}
	}
	
	public static BundleContext getBundleContext() {
		return context;
	}
	
	public static SetPathMapsPlugin getDefault() {
		return plugin;
	}
}
