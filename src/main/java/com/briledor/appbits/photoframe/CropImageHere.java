/*
 * Loads one image into a CropImageView, then writes the edited result as a PNG to the app-private
 * file savetitimageitii and finishes with a result for the caller. The keyFinder extra picks the
 * source: galleryte reads the content Uri passed in photofilepth, clicked takes a new camera shot
 * into a temporary file, and facebooktheke reloads the file written earlier. The gallery and
 * camera paths can pause on a runtime permission request; onRequestPermissionsResult resumes them
 * or finishes with result code 23. Save, Cancel and Back share the clickedSave flag, so the file
 * is written once and later exits only report RESULT_OK.
 */
package com.briledor.appbits.photoframe;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class CropImageHere extends AppCompatActivity {

    /**
     * Container that receives the CropImageView once a bitmap has loaded.
     */
    LinearLayout view;
    /**
     * Output Uri handed to the camera; grabImage reads the shot back from it.
     */
    Uri mImageUri;
    /**
     * bitmapRecieved is the working image: first the loaded source, then the result that Save,
     * Cancel or Back writes out.
     */
    Bitmap selectedImage, bitmapRecieved;
    /**
     * Filled in onCreate; only decodeImage reads the two display fields.
     */
    int dispWidth, dispHeight, targetWidth, targetHeight;
    /**
     * Written only by viewToBitmap.
     */
    Bitmap visibleBitmap;
    /**
     * Kept so the gallery load can resume after the permission reply.
     */
    Uri selectedImageUri;
    ZoomControls simpleZoomControls;
    /**
     * Stays null until an image loads; the zoom, Save, Cancel and Back handlers all test it first.
     */
    CropImageView myView;
    Button SaveIt, CancelIt;
    /**
     * Temporary camera target created in onCreate and reused by the permission callback.
     */
    File photo = null;
    /**
     * 0 until a write of the result file succeeds, then 1; Back and a repeated Save then skip
     * writing.
     */
    int clickedSave = 0;
    /**
     * Request codes for the two permission requests; the camera activity itself uses request code
     * 2.
     */
    private int PICK_FROM_CAMERA = 10;
    private int PICK_FROM_GALLERY = 11;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image_here);
        view = findViewById(R.id.screen);
        SaveIt = findViewById(R.id.svimage);
        CancelIt = findViewById(R.id.notsave);
        simpleZoomControls = findViewById(R.id.simpleZoomControl);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dispWidth = metrics.heightPixels;
        dispHeight = metrics.widthPixels;


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Bundle extra1 = getIntent().getExtras();
        String keyWrd = null;
        String imageViewBitmapPath = null;
        // Without extras nothing loads, and the handlers below all fall back to finish or do
        // nothing because myView is null.
        if (extra1 != null) {
            imageViewBitmapPath = extra1.getString("photofilepth");
            keyWrd = extra1.getString("keyFinder");
            selectedImageUri = Uri.parse(imageViewBitmapPath);
            if (keyWrd != null) {
                switch (keyWrd) {
                    case ("galleryte"):
                        // From API 23 storage access is a runtime permission; if it is missing,
                        // galleryTask runs later from the PICK_FROM_GALLERY reply.
                        if (Build.VERSION.SDK_INT>=23) {
                            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICK_FROM_GALLERY);
                            }else {
                                galleryTask(selectedImageUri);
                            }
                            }else{
                                galleryTask(selectedImageUri);
                        }

                        break;
                    case ("clicked"):
                        try {
                            // The temp file only reserves a unique name; deleting it leaves the
                            // camera app to create the file at that path.
                            photo = this.createTemporaryFile("picture", ".jpg");
                            photo.delete();
                        } catch (Exception e) {
                            // On failure photo stays null, so no camera is started and the screen
                            // stays empty.
                            Toast.makeText(getApplicationContext(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                        }
                        if (photo != null) {
                            if (Build.VERSION.SDK_INT < 23) {
                                Intent cameraIntent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                mImageUri = Uri.fromFile(photo);
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // With no camera app to handle the intent, nothing starts.
                                if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                    // Request code 2 is the one onActivityResult checks.
                                    startActivityForResult(cameraIntent, 2);
                                }
                            } else {
                                // Each branch asks only for what is missing, always under
                                // PICK_FROM_CAMERA, whose reply starts the camera once every
                                // permission is granted.
                                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                    if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICK_FROM_CAMERA);
                                    } else {
                                        requestPermissions(new String[]{Manifest.permission.CAMERA}, PICK_FROM_CAMERA);
                                    }
                                } else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICK_FROM_CAMERA);
                                } else {
                                    Intent cameraIntent = new Intent(
                                            MediaStore.ACTION_IMAGE_CAPTURE);
                                    mImageUri = FileProvider.getUriForFile(this, "com.briledor.appbits.photoframe.provider", photo);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                                    if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                                        startActivityForResult(cameraIntent, 2);
                                    }
                                }
                            }
                        }
                        break;
                    case ("facebooktheke"):
                        // Reads back the file the Save, Cancel and Back paths write. Skipping both
                        // the memory and the disk cache stops Glide from returning an earlier
                        // decode of the same Uri.
                        Glide.with(this).load(Uri.fromFile(getFileStreamPath("savetitimageitii"))).apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)).into(new SimpleTarget<Drawable>() {
                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                bitmapRecieved = ((BitmapDrawable) resource).getBitmap();
                                if (bitmapRecieved != null) {
                                    myView = new CropImageView(getApplicationContext(), bitmapRecieved);
                                }
                                view.addView(myView);
                            }
                        });
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "No Loaded", Toast.LENGTH_LONG).show();
                }
            }

        }

        // A one-element array lets both anonymous listeners share and update the current size,
        // since captured locals must be effectively final.
        final int[] squareSize = new int[1];

        simpleZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSizeSquare returns the new size. The buttons treat 400 as the upper and 200
                // as the lower limit. Without a loaded image there is no square to resize.
                if (myView == null) {
                    return;
                }
                squareSize[0] = myView.setSizeSquare(true);
                if (squareSize[0] == 400) {
                    simpleZoomControls.setIsZoomInEnabled(false);
                }
                // Leaving the lower limit re-enables zoom out, e.g. any size above 200.
                if (squareSize[0] > 200) {
                    simpleZoomControls.setIsZoomOutEnabled(true);
                }
            }

        });

        simpleZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myView == null) {
                    return;
                }
                squareSize[0] = myView.setSizeSquare(false);
                if (squareSize[0] == 200) {
                    simpleZoomControls.setIsZoomOutEnabled(false);
                }
                // Dropping below the upper limit re-enables zoom in.
                if (squareSize[0] < 400) {
                    simpleZoomControls.setIsZoomInEnabled(true);
                }
            }
        });

        SaveIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myView == null) {
                    finish();
                } else {
                    // The result is computed before the flag check, so a repeated Save still calls
                    // getResultBitmap but discards b.
                    Bitmap b = myView.getResultBitmap(bitmapRecieved, "yes");
                    if (clickedSave == 1) {
                        // On a second Save the file is already written; the Back path with
                        // clickedSave 1 only reports RESULT_OK.
                        onBackPressed();
                    } else {
                        bitmapRecieved = b;
                        String fileName = "savetitimageitii";
                        try {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 has no effect.
                            bitmapRecieved.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                            // MODE_PRIVATE replaces any earlier file of this name in the app's
                            // files directory, which the facebooktheke path reads through
                            // getFileStreamPath.
                            FileOutputStream fo = openFileOutput(fileName, MODE_PRIVATE);
                            fo.write(bytes.toByteArray());
                            fo.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Nothing was written, so the caller must not read the file.
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            return;
                        }
                        // Set only after the write has succeeded.
                        clickedSave = 1;

                        Intent returnIntent = new Intent();
                        // Save and Cancel report "DoneGoat"; Back reports "hkh".
                        returnIntent.putExtra("keyName", "DoneGoat");
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }
            }
        });

        // Clearing the transformation method shows the label as written instead of in the button's
        // default all-caps form.
        CancelIt.setTransformationMethod(null);
        CancelIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (myView == null) {
                    finish();
                } else {
                    // Differs from Save only in the "no" argument and in writing on every press,
                    // without consulting clickedSave.
                    bitmapRecieved = myView.getResultBitmap(bitmapRecieved, "no");
                    String fileName = "savetitimageitii";
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bitmapRecieved.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                        FileOutputStream fo = openFileOutput(fileName, MODE_PRIVATE);
                        fo.write(bytes.toByteArray());
                        fo.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Nothing was written, so the caller must not read the file.
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        return;
                    }
                    clickedSave = 1;
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("keyName", "DoneGoat");
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The reverse slide animation is set before any finish call.
        overridePendingTransition(R.anim.slide_in_up_rev, R.anim.slide_out_up_rev);

        if (myView == null) {
            finish();
        } else {
            if (clickedSave == 0) {
                Bitmap b = myView.getResultBitmap(bitmapRecieved, "no");

                // Only Back forces the result to exactly 512x512 without filtering and without
                // keeping the aspect ratio, e.g. 600x400 becomes 512x512.
                bitmapRecieved = Bitmap.createScaledBitmap(b, 512, 512, false);

                String fileName = "savetitimageitii";
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    bitmapRecieved.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    FileOutputStream fo = openFileOutput(fileName, MODE_PRIVATE);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing was written, so the caller must not read the file.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
                clickedSave = 1;
                Intent returnIntent = new Intent();
                returnIntent.putExtra("keyName", "hkh");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                super.onBackPressed();
            } else {
                // The file was already written, so only the result is reported.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("keyName", "hkh");
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        }
    }


    /**
     * Writes the same file as the handlers and returns its name, or null if compressing or writing
     * failed.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName = "savetitimageitii";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            FileOutputStream fo = openFileOutput(fileName, MODE_PRIVATE);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    /**
     * The view must already be measured, since createBitmap rejects a zero width or height; the
     * full-size bitmap is returned and a filtered 500x500 copy is kept in visibleBitmap.
     */
    public Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        visibleBitmap = Bitmap.createScaledBitmap(bitmap, 500, 500, true);
        return bitmap;
    }

    /**
     * A bounds-only pass reads the image size without allocating pixels; the sample size is the
     * smaller integer ratio to the stored display fields, e.g. 4000x3000 against 1920 and 1080
     * gives min(2, 2) = 2, decoding at 2000x1500. Values below 1 are treated by BitmapFactory as
     * 1.
     */
    private Bitmap decodeImage(String path) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        int scaleFactor = Math.min(photoW / dispWidth, photoH / dispHeight);
        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        return BitmapFactory.decodeFile(path, bmOptions);
    }

    /**
     * Reads the camera output through MediaStore; on failure it shows a toast and returns null.
     */
    public Bitmap grabImage() {
        Bitmap bitmap = null;
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();
        try {
            bitmap = MediaStore.Images.Media
                    .getBitmap(cr, mImageUri);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load",
                    Toast.LENGTH_SHORT).show();
        }
        return bitmap;
    }

    /**
     * Resolves the content Uri to a file path through the DATA column, then loads that file capped
     * at 512x512. If the cursor, its first row, the column or the path is missing nothing is
     * shown, and Save or Cancel then just finish.
     */
    public void galleryTask(Uri photoUri){
        String[] filePath = {MediaStore.Images.Media.DATA};
        Cursor c = getContentResolver().query(photoUri, filePath, null, null, null);
        if (c != null) {
            boolean hasRow = c.moveToFirst();
            // getColumnIndex returns -1 when the column is absent, which the check below turns
            // into a null path.
            int columnIndex = c.getColumnIndex(filePath[0]);
            String imagePath = hasRow && columnIndex >= 0 ? c.getString(columnIndex) : null;
            c.close();
            if (imagePath != null) {
                Log.e("kkkkkkkkkkk", "k: " + imagePath);
                Uri uri = Uri.fromFile(new File(imagePath));
                // centerInside with override only scales down to fit inside 512x512 and keeps the
                // aspect ratio, e.g. 1024x768 loads as 512x384.
                Glide.with(this).asBitmap().load(uri).apply(new RequestOptions().skipMemoryCache(true).override(512, 512).centerInside()).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        bitmapRecieved = resource;
                        if (bitmapRecieved != null) {
                            myView = new CropImageView(getApplicationContext(), bitmapRecieved);
                        }
                        view.addView(myView);
                    }
                });
            }
        }
    }

    /**
     * Queries every column and returns the DATA value from the first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        return cursor.getString(idx);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled camera shot, shows the toast and finishes.
        if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
            try {
                bitmapRecieved = grabImage();
                // If grabImage returns null, no view is added and the screen stays empty.
                if (bitmapRecieved != null) {
                    myView = new CropImageView(getApplicationContext(), bitmapRecieved);
                    view.addView(myView);
                }
            }catch(NullPointerException e){
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this,"You haven't picked Image",Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Below API 23 the directory is a hidden .temp folder at the external storage root; from 23 it
     * is the app-specific Pictures folder. createTempFile adds a unique part between the prefix
     * and the extension.
     */
    private File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir;
        if (Build.VERSION.SDK_INT < 23) {
            tempDir = Environment.getExternalStorageDirectory();
            tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        }else{
            tempDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        if(!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        Log.e("rrrrrrrrrrrr","tempdirectory: "+tempDir.toString());
        return File.createTempFile(part, ext, tempDir);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // One denied permission, or an empty reply such as an interrupted request, finishes with
        // result code 23; only a full grant starts the camera.
        if (requestCode==PICK_FROM_CAMERA) {
            if (grantResults.length > 0) {
                boolean allGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        Intent returnIntent = new Intent();
                        setResult(23, returnIntent);
                        finish();
                        Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if(allGranted) {
                    Intent cameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // photo is non-null here because the camera permission request is made only
                    // after the temp file was created.
                    mImageUri = FileProvider.getUriForFile(this, "com.briledor.appbits.photoframe.provider", photo);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                    if (cameraIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                        startActivityForResult(cameraIntent, 2);
                    }
                }
            } else {
                Intent returnIntent = new Intent();
                setResult(23, returnIntent);
                finish();
            }
        } else if(requestCode==PICK_FROM_GALLERY){
            // Only the first result is checked, which is READ_EXTERNAL_STORAGE in the gallery
            // request.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                galleryTask(selectedImageUri);
            }else{
                Intent returnIntent = new Intent();
                setResult(23, returnIntent);
                finish();
            }
        }
    }
}
