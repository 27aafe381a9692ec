package com.calvitro.egui.branding;

import com.calvitro.egui.EGuiPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.internal.TrimUtil;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;
import org.osgi.framework.Bundle;

/**
 * This control displays the logo
 *
 */
public class StatusControl extends WorkbenchWindowControlContribution
{

    private Image image;
    private static final int TRIM_DEFAULT_HEIGHT = TrimUtil.TRIM_DEFAULT_HEIGHT;

    @Override
    protected Control createControl(Composite parent) {
        /**
         * Container that will display the logo
         */
        Composite composite = new Composite(parent, SWT.NONE) {
            /**
             * The height is specified in the TrimUtil. However the size isn't managed and needs to be specified exactly
             * in the compute size method.
             */
            @Override
            public Point computeSize(int wHint, int hHint, boolean changed) {
                Point size =  super.computeSize(wHint, hHint, changed);
                // The height is fixed to the trim height whatever hHint asks for.
                size.y = TRIM_DEFAULT_HEIGHT;
                return size;
            }
        };
        try {
            Bundle bundle = Platform.getBundle("com.calvitro.egui.branding");
            URL url = bundle.getEntry("/");
            url = new URL(url , "icons/calvitro-web-logo_2.png");
            ImageDescriptor descriptor = ImageDescriptor.createFromURL(url);
            image = descriptor.createImage(parent.getDisplay());
            
            /**
             * A control that actually paints the image
             */
            if(image != null) {
                Rectangle bounds = image.getBounds();
                // The bounds are held as doubles so the ratio is not cut off by integer division.
                double height = bounds.height;
                double width = bounds.width;
                double ratio = width/height;
                // Example: a 400x100 image has ratio 4, so a trim height of 24 gives a width of
                // 96.
                int desiredWidth = (int) (ratio * TRIM_DEFAULT_HEIGHT);
                
                Composite canvas = new Composite(composite, SWT.NONE);
                /*
                 * Use the default fill, but force the width to ratio x height
                 * so the aspect is preseved correctly during painting
                 */
                canvas.setLayoutData(
                        GridDataFactory.fillDefaults()
                        .hint(desiredWidth, SWT.DEFAULT)
                        .create());

                /**
                 * The PaintListener Scales the Image to fit the control correctly.
                 * This is done every time to cope well with resize events
                 */
                canvas.addPaintListener(e -> {
                    /**
                     * Scale and draw the image
                     */
                    if(image != null) {
                        e.gc.setAntialias(SWT.ON);
                        e.gc.setInterpolation(SWT.HIGH);
                        // The part of the control that its container shows is fitted, also when only
                        // part of it is repainted: the GC clips the drawing to the damaged part.
                        Rectangle shown = composite.getClientArea();
                        Point at = canvas.getLocation();
                        Rectangle clipping = canvas.getClientArea().intersection(new Rectangle(-at.x, -at.y, shown.width, shown.height));
                        
                        /**
                         * Start from the full dimensions of the shown part of the control
                         */
                        int clippingWidth = clipping.width;
                        int clippingHeight = clipping.height;
                        /**
                         * Find the dimensions that would give the max width and max height
                         */
                        int calcHeight = (int) (clippingWidth / ratio);
                        int calcWidth = (int) (clippingHeight * ratio);
                        /*
                         * Take the dimensions that utilize all the vertical or horizontal clipping. Which ever is smaller will be contained in the clipping rect.
                         */
                        if(calcHeight > clippingHeight) {
                            // Example: a 100x20 clip with ratio 4 gives calcHeight 25 > 20, so the
                            // width shrinks to 80 and the image is drawn 80x20 at x=10.
                            clippingWidth = calcWidth;
                        }
                        
                        // This compares against the width possibly just reduced above. After that
                        // reduction calcWidth equals clippingWidth, so at most one of the two
                        // dimensions is ever shrunk.
                        if(calcWidth > clippingWidth) {
                            clippingHeight = calcHeight;
                        }
                        
                        /*
                         * Find the center of the clipping region
                         */
                        int x = ((clipping.width-clippingWidth)/2);
                        // Integer division rounds down, so an odd leftover puts the extra pixel
                        // below or to the right.
                        int y = ((clipping.height-clippingHeight)/2);
                        // The image is only drawn when the fitted height is more than 15 pixels;
                        // smaller regions are left blank.
                        if(clippingHeight > 15)
                        e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, x, y, clippingWidth, clippingHeight);
                    }
                });

                composite.setSize(desiredWidth, TRIM_DEFAULT_HEIGHT);
                canvas.setSize(desiredWidth, TRIM_DEFAULT_HEIGHT);
            }
        } catch (MalformedURLException e) {
            // On a bad URL the empty composite is still returned, so the trim gets a blank slot
            // rather than failing.
            EGuiPlugin.log(e);
        }
        return composite;
    }
    
    /**
     * Dispose of the image
     */
    @Override
    public void dispose() {
        if(image != null) {
            image.dispose();
            // Nulling the field also stops the paint listener from drawing a disposed image, since
            // it checks for null first.
            image = null;
        }
    }
}
