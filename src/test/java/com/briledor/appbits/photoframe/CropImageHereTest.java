/*
 * Robolectric tests drive CropImageHere through each keyFinder source. "galleryte" resolves a
 * content URI through MediaStoreStandIn, registered under the authority "media". "clicked" goes
 * through a camera capture, "facebooktheke" reads "savetitimageitii" by file URI, and any other
 * value only shows a toast. Helpers write PNGs, start the activity with both extras and wait on
 * the main looper until Glide has handed a bitmap to the crop view. The tests then check how the
 * square drags and zooms, and what save, cancel, back and a refused permission write to the file
 * and return as the result.
 */
package com.briledor.appbits.photoframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;


import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CropImageHereTest {
    static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    /**
     * The Robolectric application of the running test, whose files dir holds "savetitimageitii"
     * and whose cache dir holds the picked images.
     */
    Application app = RuntimeEnvironment.getApplication();

    /** The device's media store: the DATA column of any picked image is this path. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so tests can reach it
         * only through this field. Null makes every query return an empty cursor.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI and selection, so media/7, media/8 and media/9 all resolve to whatever
         * path is set at that moment.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide singleton, so resetting it after each test keeps loads and
        // cached images from leaking into the next test.
        Glide.tearDown();
    }

    static void writePng(File file, int width, int height) throws Exception {
        // A blank ARGB_8888 bitmap, because only the size matters to the tests that use this
        // overload.
        writePng(file, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    static void writePng(File file, Bitmap image) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless and ignores the quality value, so the decoded width and height always
        // equal the written ones.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    File saved() {
        // The same file that OverlayScreen decodes and that CropImageHere writes on save, cancel
        // and back.
        return app.getFileStreamPath("savetitimageitii");
    }

    static CropImageHere start(String keyFinder, String photoFilePath) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageHere.class);
        intent.putExtra("keyFinder", keyFinder);
        // Both extras are always set, even with an empty path, which keeps the starts identical to
        // ImageFrames.crop.
        intent.putExtra("photofilepth", photoFilePath);
        // setup() takes the activity through create, start and resume, so any permission request
        // or load has already begun when this returns.
        return Robolectric.buildActivity(CropImageHere.class, intent).setup().get();
    }

    /** Waits for Glide to hand the image to the crop view, then draws it twice as a device would. */
    static CropImageView shown(CropImageHere crop) throws Exception {
        // Glide decodes off the main thread, so each round runs pending main-looper work and then
        // sleeps. With 500 rounds of 10 ms the wait gives up after about five seconds.
        for (int i = 0; i < 500 && (crop.myView == null || crop.myView.getWidth() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The drag test reads a clamped centre only after a draw, so position limits are applied
        // while drawing, and two passes let them settle.
        draw(crop.myView);
        draw(crop.myView);
        return crop.myView;
    }

    static void draw(CropImageView view) {
        // The canvas matches the view's size. If shown() timed out with width 0, createBitmap
        // throws here instead of the test passing silently.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Starts the saved-file source on a fresh width x height image. */
    CropImageView savedShown(CropImageHere[] crop, int width, int height) throws Exception {
        return savedShown(crop, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    CropImageView savedShown(CropImageHere[] crop, Bitmap image) throws Exception {
        // Writes before the start, because the "facebooktheke" source reads the file during that
        // start. Each call overwrites the previous image.
        writePng(saved(), image);
        crop[0] = start("facebooktheke", Uri.fromFile(saved()).toString());
        return shown(crop[0]);
    }

    @Test
    public void galleryAsksForStorageThenShowsThePickedImageCappedAt512() throws Exception {
        File picked = new File(app.getCacheDir(), "picked.png");
        writePng(picked, 1024, 768);
        MediaStoreStandIn.path = picked.getPath();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        CropImageHere crop = start("galleryte", "content://media/external/images/media/7");
        PermissionsRequest asked = shadowOf(crop).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // Every answer is granted, so the load continues on the same activity.
        crop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{GRANTED, GRANTED});
        CropImageView view = shown(crop);
        // The crop view is added as the first child of the screen layout.
        assertEquals(view, ((LinearLayout) crop.findViewById(R.id.screen)).getChildAt(0));
        assertEquals(512, crop.bitmapRecieved.getWidth());
        assertEquals(384, crop.bitmapRecieved.getHeight());

        // With the permission already granted, the later starts load straight away without a
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File gif = new File(app.getCacheDir(), "picked.gif");
        // The GIF is written through ImageIO because Bitmap.compress has no GIF format. At 40
        // pixels wide it is under the cap and keeps its width.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
        MediaStoreStandIn.path = gif.getPath();
        assertEquals(40, shown(start("galleryte", "content://media/external/images/media/8")).bitmap.getWidth());
        MediaStoreStandIn.path = null;
        // An empty cursor means no path, so the crop view is never created.
        assertEquals(null, start("galleryte", "content://media/external/images/media/9").myView);
    }

    @Test
    public void cameraAsksForPermissionsThenShowsTheCaptureOrFinishesWhenCancelled() throws Exception {
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Capture";
        // Registers an activity that handles ACTION_IMAGE_CAPTURE, so the capture intent has
        // somewhere to resolve.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        CropImageHere crop = start("clicked", "");
        PermissionsRequest asked = shadowOf(crop).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        crop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{GRANTED, GRANTED, GRANTED});
        Intent capture = shadowOf(crop).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output is a content URI under the app's own authority, which is where the camera app
        // is told to write.
        assertEquals("com.briledor.appbits.photoframe.provider", output.getAuthority());
        // The data is null: the capture is read from the output URI, not from the result intent.
        shadowOf(crop).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(100, shown(crop).bitmap.getWidth());

        // With everything pre-granted, the start fires the capture at once, and that capture is
        // cancelled here.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        crop = start("clicked", "");
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals("You haven't picked Image", ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void savedFileSourceShowsTheFileAsItIsNow() throws Exception {
        CropImageHere[] crop = new CropImageHere[1];
        // Both runs use the same file URI, so the 120 x 90 result shows that an earlier load of
        // that URI is not reused.
        savedShown(crop, 600, 400);
        assertEquals(600, crop[0].bitmapRecieved.getWidth());
        savedShown(crop, 120, 90);
        assertEquals(120, crop[0].bitmapRecieved.getWidth());
        assertEquals(90, crop[0].bitmapRecieved.getHeight());
    }

    @Test
    public void unknownSourceLoadsNothing() {
        start("elsewhere", "");
        // No source matches, so only the toast appears and no image loads.
        assertEquals("No Loaded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dragMovesTheSquareAndKeepsItInsideImageAndView() throws Exception {
        CropImageView view = savedShown(new CropImageHere[1], 600, 400);
        int half = view.half_square_Size;
        // x = 150 lies well inside a 600-wide image, so the centre follows the touch exactly.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 150, view.getHeight() / 2, 0));
        assertEquals(150, view.pointTc.x);
        // Touching (2, 2) pulls the centre back to half a square from the left edge and half a
        // square below boundRect.top, so the square stays inside both the image and the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 2, 0));
        draw(view);
        assertEquals(half, view.pointTc.x);
        assertEquals(view.boundRect.top + half, view.pointTc.y);
        // Replacing the bitmap and drawing again makes bitmapRecieved follow the new 100 x 50
        // image.
        view.setBitmap(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        draw(view);
        assertEquals(100, view.bitmapRecieved.getWidth());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void zoomStepsBy4AndDisablesAt400And200() throws Exception {
        ViewGroup noImage = start("elsewhere", "").findViewById(R.id.simpleZoomControl);
        // With no image loaded, clicking either zoom button must not throw. Child 1 zooms in and
        // child 0 zooms out.
        noImage.getChildAt(1).performClick();
        noImage.getChildAt(0).performClick();
        CropImageHere[] crop = new CropImageHere[1];
        CropImageView view = savedShown(crop, 1200, 1200);
        ViewGroup zoom = crop[0].findViewById(R.id.simpleZoomControl);
        View zoomOut = zoom.getChildAt(0), zoomIn = zoom.getChildAt(1);
        zoomIn.performClick();
        assertEquals(260, view.half_square_Size);
        while (zoomOut.isEnabled()) {
            zoomOut.performClick();
        }
        assertEquals(200, view.half_square_Size);
        while (zoomIn.isEnabled()) {
            zoomIn.performClick();
        }
        assertEquals(400, view.half_square_Size);
        // At the upper limit only zoom-in is disabled, so the user can still step back.
        assertTrue(zoomOut.isEnabled());
    }

    @Test
    public void saveWritesTheSquareAndASecondSaveGoesBack() throws Exception {
        CropImageHere[] crop = new CropImageHere[1];
        CropImageView view = savedShown(crop, 600, 400);
        // The first save writes the square at its side length of 2 * half_square_Size and answers
        // "DoneGoat".
        crop[0].findViewById(R.id.svimage).performClick();
        assertWritten(view.half_square_Size * 2, view.half_square_Size * 2);
        assertResult(crop[0], "DoneGoat");
        // A second save on the same activity answers "hkh" and leaves the file at the square's
        // size.
        crop[0].findViewById(R.id.svimage).performClick();
        assertResult(crop[0], "hkh");
        assertWritten(view.half_square_Size * 2, view.half_square_Size * 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public void saveCropsTheSquareWhereItIsShownOnTheImage() throws Exception {
        // Real pixels: the image sits in the middle of the view, and its first 20 columns are black.
        Bitmap image = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // A default Paint draws opaque black, so columns 0 to 19 are black over a blue image.
        new Canvas(image).drawRect(0, 0, 20, 400, new Paint());
        CropImageHere[] crop = new CropImageHere[1];
        CropImageView view = savedShown(crop, image);
        // Dragging to x = 0 clamps the square's left edge to the image's left edge, so the crop
        // starts on the black columns.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, view.getHeight() / 2, 0));
        draw(view);
        crop[0].findViewById(R.id.svimage).performClick();
        assertEquals(Color.BLACK, crop[0].bitmapRecieved.getPixel(0, 0));
    }

    @Test
    public void cancelWritesTheWholeImageAtTheShownSize() throws Exception {
        CropImageHere[] crop = new CropImageHere[1];
        // Wide, square and tall images all come out at the view's width, with height = width * h /
        // w in integer division. For example, 600 x 400 in a view W wide gives W * 400 / 600.
        for (int[] size : new int[][]{{600, 400}, {400, 400}, {340, 360}}) {
            CropImageView view = savedShown(crop, size[0], size[1]);
            crop[0].findViewById(R.id.notsave).performClick();
            assertWritten(view.getWidth(), view.getWidth() * size[1] / size[0]);
            assertResult(crop[0], "DoneGoat");
        }
    }

    @Test
    public void backWrites512Square() throws Exception {
        CropImageHere[] crop = new CropImageHere[1];
        savedShown(crop, 600, 400);
        // Back saves a fixed 512 x 512 and answers "hkh", like a second save.
        crop[0].onBackPressed();
        assertWritten(512, 512);
        assertResult(crop[0], "hkh");
    }

    @Test
    public void refusedPermissionEndsWithResult23() {
        for (String keyFinder : new String[]{"galleryte", "clicked"}) {
            CropImageHere crop = start(keyFinder, "content://media/external/images/media/7");
            PermissionsRequest asked = shadowOf(crop).getLastRequestedPermission();
            // A new int array is all 0, which is PERMISSION_GRANTED, so only the first answer is
            // refused.
            int[] answers = new int[asked.requestedPermissions.length];
            answers[0] = PackageManager.PERMISSION_DENIED;
            crop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
            // Both sources end with result code 23 and finish, instead of loading.
            assertEquals(23, shadowOf(crop).getResultCode());
            assertTrue(crop.isFinishing());
        }
    }

    void assertWritten(int width, int height) {
        // Decodes the file fresh from disk, so it checks what was written rather than any bitmap
        // kept in memory.
        Bitmap written = BitmapFactory.decodeFile(saved().getPath());
        assertEquals(width, written.getWidth());
        assertEquals(height, written.getHeight());
    }

    static void assertResult(CropImageHere crop, String keyName) {
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals(keyName, shadowOf(crop).getResultIntent().getStringExtra("keyName"));
        assertTrue(crop.isFinishing());
    }
}
