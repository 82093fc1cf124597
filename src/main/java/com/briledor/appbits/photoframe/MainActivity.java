/*
 * Launcher screen with one horizontal list of thumbnails. It reads ImageFrames.frames statically,
 * so its thumbnails match ImageFrames' own strip position for position.
 */
package com.briledor.appbits.photoframe;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The launcher: a strip of ImageFrames' frames. A tap opens ImageFrames on that frame.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        RecyclerView frameList = findViewById(R.id.frameList);
        frameList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The adapter gets the array itself, and the tap position it sends on is what ImageFrames
        // turns back into an index.
        frameList.setAdapter(new Adapt_all_hori(ImageFrames.frames));
    }
}
