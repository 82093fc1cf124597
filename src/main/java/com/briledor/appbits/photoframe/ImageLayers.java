/*
 * Shows the saved photo under the two layer drawables, using the shared frame_screen layout.
 */
package com.briledor.appbits.photoframe;

public class ImageLayers extends OverlayScreen {
    public ImageLayers() {
        super(R.layout.frame_screen, new int[]{R.drawable.layer1, R.drawable.layer2});
    }
}
