/*
 * Shows the photo saved in "savetitimageitii" under one of three frames, and sends every change of
 * that photo through CropImageHere. The gallery button first asks for a picked image under
 * PICK_IMAGE, then forwards the returned URI to crop. The camera button and a tap on the photo
 * start crop directly. Every crop runs under CROP_IMAGE, and only an OK result decodes the file
 * again, so the photo on screen changes only after CropImageHere has finished.
 */
package com.briledor.appbits.photoframe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

/**
 * A frame over the user's photo. Gallery and Camera get a new photo through CropImageHere, a tap
 * on the photo crops the saved one again, and two buttons open the Bangla frames and the layers.
 */
public class ImageFrames extends OverlayScreen {
    /**
     * Static so that MainActivity can fill its launcher strip from this same array without an
     * ImageFrames instance. Strip positions index straight into it, so reordering it changes which
     * frame each thumbnail opens.
     */
    static int[] frames = {R.drawable.frame1, R.drawable.frame2, R.drawable.frame3};
    /**
     * The two request codes must differ, because onActivityResult tells a gallery pick from a
     * finished crop only by them.
     */
    private int PICK_IMAGE = 1;
    private int CROP_IMAGE = 2;

    public ImageFrames() {
        super(R.layout.activity_image_frames, frames);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Adapt_all_hori sends the tapped position 1-based, as a String.
        String position = getIntent().getStringExtra("position");
        // This runs after super.onCreate, which has already bound overlay and shown index 0, so a
        // launcher tap replaces that default. For example, "2" becomes showOverlay(1), which shows
        // frame2.
        if (position != null) {
            showOverlay(Integer.parseInt(position) - 1);
        }
        findViewById(R.id.gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
            }
        });
        findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop("clicked", "");
            }
        });
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photo was bound in super.onCreate. The saved file goes as a file URI, so this
                // crop reads the same image that showPhoto decodes.
                crop("facebooktheke", Uri.fromFile(getFileStreamPath("savetitimageitii")).toString());
            }
        });
        findViewById(R.id.bangla).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ImageFrames.this, ImageFramesBangla.class));
            }
        });
        findViewById(R.id.layers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ImageFrames.this, ImageLayers.class));
            }
        });
    }

    /**
     * CropImageHere parses photofilepth whenever it has extras, so every start passes one.
     */
    void crop(String keyFinder, String photoFilePath) {
        Intent cropIntent = new Intent(this, CropImageHere.class);
        cropIntent.putExtra("keyFinder", keyFinder);
        cropIntent.putExtra("photofilepth", photoFilePath);
        startActivityForResult(cropIntent, CROP_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a cancelled crop stops here and leaves the shown photo as it was.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PICK_IMAGE) {
            // The picked content URI is passed on as text and CropImageHere resolves it. Its
            // answer comes back under CROP_IMAGE.
            crop("galleryte", data.getData().toString());
        } else if (requestCode == CROP_IMAGE) {
            // The tests show CropImageHere writing "savetitimageitii" before it finishes with
            // RESULT_OK, so this decode shows the new crop.
            showPhoto();
        }
    }
}
