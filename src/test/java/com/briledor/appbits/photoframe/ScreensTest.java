/*
 * Robolectric tests run the real screens together. The app starts through the package manager's
 * launch intent, strips are waited on until Glide has filled every thumbnail, and the shown
 * overlay is compared by its resource id. Taps on the strips, the buttons and the photo must start
 * the right activity with the right extras. A crop result handed back to ImageFrames must redraw
 * the photo from "savetitimageitii".
 */
package com.briledor.appbits.photoframe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Waits until Glide has put a thumbnail into each strip item. */
    static RecyclerView strip(Activity activity, int id, int items) throws Exception {
        RecyclerView strip = activity.findViewById(id);
        // Polls like CropImageHereTest.shown, for up to about five seconds, until every expected
        // item has a drawable.
        for (int i = 0; i < 500 && !loaded(strip, items); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The strips are short enough for every item to be laid out, so the child count equals the
        // array length.
        assertEquals(items, strip.getChildCount());
        return strip;
    }

    static boolean loaded(RecyclerView strip, int items) {
        for (int i = 0; i < items; i++) {
            // A child exists once the RecyclerView lays it out, but its ImageView stays without a
            // drawable until Glide delivers the thumbnail.
            if (strip.getChildAt(i) == null || ((ImageView) strip.getChildAt(i).findViewById(R.id.frameImg)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    static int overlayShown(Activity activity) {
        // Robolectric's drawable shadow records the resource id passed to setImageResource, so
        // tests can compare it with an R.drawable value.
        return shadowOf(((ImageView) activity.findViewById(R.id.overlay)).getDrawable()).getCreatedFromResId();
    }

    static <T extends Activity> T open(Activity from, int buttonId, Class<T> screen) {
        // The click only records the intent. The target is then built from that intent, so its
        // extras reach the new screen exactly as they were sent.
        from.findViewById(buttonId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Starts the app as the device's launcher does. */
    static MainActivity launch() {
        // Resolved from the manifest's launcher entry, so the assertion also proves that
        // MainActivity is that entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.briledor.appbits.photoframe");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsTheFrameThumbnails() throws Exception {
        strip(launch(), R.id.frameList, ImageFrames.frames.length);
    }

    @Test
    public void thumbnailOnTheStartScreenOpensThatFrame() throws Exception {
        MainActivity main = launch();
        // Child 1 is sent as "2", one-based, and ImageFrames subtracts 1, so frame2 is shown.
        strip(main, R.id.frameList, 3).getChildAt(1).findViewById(R.id.frameImg).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("2", next.getStringExtra("position"));
        ImageFrames frames = Robolectric.buildActivity(ImageFrames.class, next).setup().get();
        assertEquals(R.drawable.frame2, overlayShown(frames));
    }

    @Test
    public void thumbnailInImageFramesShowsThatFrame() throws Exception {
        // Without a position extra the screen keeps index 0.
        ImageFrames frames = Robolectric.buildActivity(ImageFrames.class).setup().get();
        assertEquals(R.drawable.frame1, overlayShown(frames));
        // The strip's own tap gives the 0-based position 2 directly, so frame3 is shown with no
        // offset.
        strip(frames, R.id.strip, 3).getChildAt(2).findViewById(R.id.frameImg).performClick();
        assertEquals(R.drawable.frame3, overlayShown(frames));
    }

    static Intent cropStarted(Activity from, String keyFinder, String photoFilePath) {
        // Each call takes the oldest started intent that has not been read yet, so checks must
        // follow the order in which the clicks happened.
        Intent crop = shadowOf(from).getNextStartedActivity();
        assertEquals(CropImageHere.class.getName(), crop.getComponent().getClassName());
        assertEquals(keyFinder, crop.getStringExtra("keyFinder"));
        assertEquals(photoFilePath, crop.getStringExtra("photofilepth"));
        return crop;
    }

    static Bitmap photoShown(OverlayScreen screen) {
        // setImageBitmap wraps the bitmap in a BitmapDrawable, so the cast recovers the decoded
        // image.
        return ((BitmapDrawable) screen.photo.getDrawable()).getBitmap();
    }

    @Test
    public void imageFramesGetsItsPhotoThroughCropImageHere() throws Exception {
        File saved = RuntimeEnvironment.getApplication().getFileStreamPath("savetitimageitii");
        // Written before the build, because onCreate decodes it during setup.
        CropImageHereTest.writePng(saved, 600, 400);
        ImageFrames frames = Robolectric.buildActivity(ImageFrames.class).setup().get();
        assertEquals(600, photoShown(frames).getWidth());

        frames.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(frames).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked URI comes back as the result data and must reach CropImageHere unchanged as
        // photofilepth.
        shadowOf(frames).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        cropStarted(frames, "galleryte", picked.toString());
        frames.findViewById(R.id.camera).performClick();
        cropStarted(frames, "clicked", "");

        frames.photo.performClick();
        Intent again = cropStarted(frames, "facebooktheke", Uri.fromFile(saved).toString());
        // The crop activity really runs here, reading the same saved file through its file URI.
        CropImageHere crop = Robolectric.buildActivity(CropImageHere.class, again).setup().get();
        CropImageHereTest.shown(crop);
        crop.findViewById(R.id.svimage).performClick();
        // The result goes back under the recorded intent, so ImageFrames sees CROP_IMAGE and
        // RESULT_OK. A save writes a square, so the photo it decodes again has equal sides.
        shadowOf(frames).receiveResult(again, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals(photoShown(frames).getWidth(), photoShown(frames).getHeight());
    }

    void overlayScreenShowsThePhotoUnderItsOwnDrawables(int button, Class<? extends OverlayScreen> screen, int second) throws Exception {
        // The sub-screen is expected to decode the same saved file, so a 30-wide photo shows that
        // no path of its own is used.
        CropImageHereTest.writePng(RuntimeEnvironment.getApplication().getFileStreamPath("savetitimageitii"), 30, 20);
        OverlayScreen shown = open(Robolectric.buildActivity(ImageFrames.class).setup().get(), button, screen);
        assertEquals(30, photoShown(shown).getWidth());
        // Child 1 maps to the second drawable of that screen's own array, not to
        // ImageFrames.frames.
        strip(shown, R.id.strip, 2).getChildAt(1).findViewById(R.id.frameImg).performClick();
        assertEquals(second, overlayShown(shown));
    }

    @Test
    public void imageFramesBanglaShowsTheTappedFrame() throws Exception {
        overlayScreenShowsThePhotoUnderItsOwnDrawables(R.id.bangla, ImageFramesBangla.class, R.drawable.bangla2);
    }

    @Test
    public void imageLayersShowsTheTappedLayer() throws Exception {
        overlayScreenShowsThePhotoUnderItsOwnDrawables(R.id.layers, ImageLayers.class, R.drawable.layer2);
    }
}
