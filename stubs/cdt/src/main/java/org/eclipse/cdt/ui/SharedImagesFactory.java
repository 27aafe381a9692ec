/*
 * Stand-in for CDT's shared images factory: the images of a UI plug-in by bundle-relative path,
 * kept in the plug-in's image registry once made.
 */
package org.eclipse.cdt.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class SharedImagesFactory {

	private final AbstractUIPlugin fPlugin;

	public SharedImagesFactory(AbstractUIPlugin plugin) {
		fPlugin = plugin;
	}

	/** The descriptor of the image at the path in the plug-in's bundle; null when there is none. */
	public ImageDescriptor getImageDescriptor(String key) {
		ImageRegistry registry = fPlugin.getImageRegistry();
		synchronized (registry) {
			ImageDescriptor descriptor = registry.getDescriptor(key);
			if (descriptor == null) {
				descriptor = ResourceLocator.imageDescriptorFromBundle(fPlugin.getBundle().getSymbolicName(), key).orElse(null);
				if (descriptor != null) {
					registry.put(key, descriptor);
				}
			}
			return descriptor;
		}
	}
}
