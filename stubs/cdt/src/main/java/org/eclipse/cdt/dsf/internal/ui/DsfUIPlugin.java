/*
 * Stand-in for CDT's DSF UI plug-in class: only its bundle context. The stand-in bundle has no
 * activator of its own for it, so the context is the bundle's, once the bundle has started
 * (null before; DSF services trackers find services without it).
 */
package org.eclipse.cdt.dsf.internal.ui;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

public class DsfUIPlugin {

	public static final String PLUGIN_ID = "org.eclipse.cdt.dsf.ui"; //$NON-NLS-1$

	public static BundleContext getBundleContext() {
		Bundle bundle = FrameworkUtil.getBundle(DsfUIPlugin.class);
		return bundle != null ? bundle.getBundleContext() : null;
	}
}
