/*
 * Shared activity that subclasses set up only through the constructor, because Android creates
 * each subclass through its no-argument constructor. onCreate inflates the given layout, which
 * must hold the ids photo, overlay and strip. It then fills the strip from overlays, decodes the
 * saved photo and shows overlays[0].
 */
package com.briledor.appbits.photoframe;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

/**
 * The photo that CropImageHere saved, under one of a strip of overlay drawables. ImageFrames,
 * ImageFramesBangla and ImageLayers each give their own layout and drawables; a tap in the strip
 * reaches showOverlay through Adapt_all_hori.
 */
public class OverlayScreen extends AppCompatActivity {
    int layout;
    /**
     * Must hold at least one drawable, because onCreate always shows index 0.
     */
    int[] overlays;
    ImageView photo, overlay;

    public OverlayScreen(int layout, int[] overlays) {
        this.layout = layout;
        this.overlays = overlays;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        photo = findViewById(R.id.photo);
        overlay = findViewById(R.id.overlay);
        RecyclerView strip = findViewById(R.id.strip);
        strip.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(new Adapt_all_hori(overlays));
        // Runs before any subclass code that follows super.onCreate, so a subclass can still
        // replace this first overlay.
        showPhoto();
        showOverlay(0);
    }

    /**
     * position is 0-based, as the strip gives it.
     */
    public void showOverlay(int position) {
        // No bounds check: the strip's adapter gets this same array, so its positions stay inside
        // it.
        overlay.setImageResource(overlays[position]);
    }

    /**
     * Decodes "savetitimageitii" as it is now; while there is no such file the photo stays empty.
     */
    void showPhoto() {
        photo.setImageBitmap(BitmapFactory.decodeFile(getFileStreamPath("savetitimageitii").getPath()));
    }
}
