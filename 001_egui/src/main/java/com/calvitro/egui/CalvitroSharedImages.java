package com.calvitro.egui;

import org.eclipse.cdt.ui.SharedImagesFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class defines shared images within various Calvitro functional areas.
 */
public class CalvitroSharedImages {
    public static final String IMG_CALVITRO = "icons/calvitro_16x16.png";

    public static final String IMG_PSE_BREAKPOINT_ACTIVE   = "icons/breakpoint_active.gif";
    public static final String IMG_PSE_BREAKPOINT_DISABLED = "icons/breakpoint_disabled.gif";

    /**
     * Built at class load with the shared instance, so this class must first be touched only after
     * the plug-in has started.
     */
    private static SharedImagesFactory imagesFactory = new SharedImagesFactory(EGuiPlugin.getDefault());

    /**
     * Returns the requested image
     * @param imageKey the key of the requested image
     * @return the image referenced by the specified key
     */
    public static ImageDescriptor getImageDescriptor(String imageKey) {
        return imagesFactory.getImageDescriptor(imageKey);
    }
}
