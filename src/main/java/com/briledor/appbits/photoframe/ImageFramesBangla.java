/*
 * Shows the saved photo under the two bangla drawables, using the shared frame_screen layout.
 */
package com.briledor.appbits.photoframe;

public class ImageFramesBangla extends OverlayScreen {
    public ImageFramesBangla() {
        super(R.layout.frame_screen, new int[]{R.drawable.bangla1, R.drawable.bangla2});
    }
}
