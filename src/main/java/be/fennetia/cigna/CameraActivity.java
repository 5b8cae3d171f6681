/*
 * Captures a document photo, or takes a picked image or PDF, and returns it to its caller. The
 * result intent carries a URI, a file name and a MIME type. A camera shot is decoded and cropped
 * at A4 proportions to the frame set by the focus view. It is then turned upright from its EXIF
 * orientation, re-encoded as JPEG, written to the app's pictures folder and handed to
 * ImageResultActivity for confirmation. Picked images go through the same confirmation, while a
 * picked PDF is returned directly. The openCamera flag, set in onActivityResult, decides whether
 * onResume restarts the camera preview.
 */
package be.fennetia.cigna;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import be.fennetia.cigna.camera.FocusView;

import com.ixnobex.mobileapp.R;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.android.cameraview.CameraView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CameraActivity extends AppCompatActivity {

    /**
     * Result extra keys; CignaOC reads both when it builds the JSON sent back to JavaScript.
     */
    public static final String EXTRA_MIME_TYPE  = "mimeType";
    public static final String EXTRA_FILE_NAME  = "fileName";

    /**
     * Request codes told apart in onActivityResult; REQ_MULTIPLE_PERMISSIONS is only passed to the
     * permission request.
     */
    private static final int PICK_IMAGE_REQUEST     = 2;
    private static final int REQ_CONFIRM_IMAGE      = 3;
    private static final int REQ_MULTIPLE_PERMISSIONS = 1;
    private static final int PICK_DOCUMENT_REQUEST     = 4;


    private FocusView borderView;
    private CameraView cameraView;
    private FloatingActionButton fabPicture;

    private ImageButton imgButtonGallery;


    /**
     * When true, checkPermissionsGranted starts the preview on resume. It is cleared when a picked
     * file is being sent on to ImageResultActivity or returned, so the camera stays closed
     * meanwhile.
     */
    private boolean openCamera = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);
        setTitle(R.string.general_title);
        fabPicture = findViewById(R.id.fab_picture);
        fabPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until the next onResume or a failed save, so a second tap cannot
                // start another capture while one is being processed.
                fabPicture.setEnabled(false);

                if (cameraView != null) {
                    cameraView.takePicture();
                }

            }
        });

        borderView = findViewById(R.id.view_border);

        cameraView = findViewById(R.id.cameraView);

        imgButtonGallery = findViewById(R.id.img_btn_gallery);
        imgButtonGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startImagePicker();
            }
        });


        if (cameraView != null) {
            cameraView.addCallback(new CameraView.Callback() {
                @Override
                public void onCameraOpened(CameraView cameraView) {
                    Log.i("Camera", "opened");
                }

                @Override
                public void onCameraClosed(CameraView cameraView) {
                    Log.i("Camera", "closed");
                }

                @Override
                public void onPictureTaken(CameraView cameraView, final byte[] data) {
                    // data holds the encoded picture; it is decoded whole here, and the same bytes
                    // are read again for the EXIF orientation below.
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

                    int width = 0;
                    int height = 0;

                    if (bmp.getWidth() > bmp.getHeight()) {
                        // landscape mode -> swap dimensions
                        width = bmp.getHeight();
                        height = bmp.getWidth();
                    } else {
                        // portrait mode
                        width = bmp.getWidth();
                        height = bmp.getHeight();
                    }

                    // Example: a 4000x3000 landscape bitmap gives width 3000 and height 4000. With
                    // an X percentage of 10, x is 300 and newWidth is 3000/100*80 = 2400, so
                    // newHeight is (int)(2400*1.4141) = 3393.
                    int x = (int) (width / 100f * borderView.getXPercentage());
                    int y = (int) (height / 100f * borderView.getYPercentage());

                    // The X percentage is taken off both sides, hence the factor of 2; the crop is
                    // centred horizontally and starts at the Y percentage from the top.
                    int newWidth = (int) (width /100f * (100 - 2 * borderView.getXPercentage()));
                    // A4 page proportions
                    int newHeight = (int) (newWidth * 1.4141);

                    // Null when no usable orientation was read; createBitmap then applies no
                    // transform.
                    Matrix matrix = getRotationMatrix(data);

                    Bitmap croppedBmp;
                    if (bmp.getWidth() > bmp.getHeight()) {
                        // A landscape bitmap is still in sensor orientation, so offsets and sizes
                        // are passed swapped. The matrix, if any, then turns the cropped region
                        // upright.
                        croppedBmp = Bitmap.createBitmap(bmp, y, x,  newHeight, newWidth, matrix, true);
                    } else {
                        croppedBmp = Bitmap.createBitmap(bmp, x, y, newWidth, newHeight, matrix, true);
                    }
                    // The full-size decode is released as soon as the crop exists, since both
                    // bitmaps can be large.
                    bmp.recycle();


                    // Encode the cropped image as JPEG
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 100 keeps this step near lossless; ImageResultActivity recompresses
                    // at quality 80 afterwards.
                    croppedBmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] snapshotBytes = stream.toByteArray();

                    croppedBmp.recycle();

                    savePicture(snapshotBytes);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so permissions are rechecked and the preview
        // restarted when allowed and openCamera is true.
        checkPermissionsGranted();
        // Re-enables capture, which the click handler switched off.
        fabPicture.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Defaults to reopening the camera; only the branches that go on to confirmation or return
        // a file clear it. onActivityResult runs before onResume, so the value is set by the time
        // onResume checks it.
        openCamera = true;
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
                if (resultCode == RESULT_OK) {
                    openCamera = false;
                    // move to confirm image activity.
                    Intent intent = new Intent(this, ImageResultActivity.class);
                    intent.putExtra(ImageResultActivity.EXTRA_URI, data.getData());
                    startActivityForResult(intent, REQ_CONFIRM_IMAGE);
                }
                break;
            case REQ_CONFIRM_IMAGE:
                if (resultCode == RESULT_OK) {
                    imageConfirmed(data);
                }
                break;
            // PDFs skip confirmation and are returned as picked; any other type goes through
            // ImageResultActivity. If the pick was not OK, control falls through to default, which
            // does nothing.
            case PICK_DOCUMENT_REQUEST:
                if (resultCode == RESULT_OK) {
                    openCamera = false;
                    String mime = getContentResolver().getType(data.getData());
                    if ("application/pdf".equals(mime)) {
                        imageConfirmed(data);
                    } else {
                        // move to confirm image activity.
                        Intent intent = new Intent(this, ImageResultActivity.class);
                        intent.putExtra(ImageResultActivity.EXTRA_URI, data.getData());
                        startActivityForResult(intent, REQ_CONFIRM_IMAGE);
                    }
                    break;
                }

            default:
                break;
        }
    }

    /**
     * Adds a file name and MIME type to the given intent, sets it as this activity's result and
     * finishes. The name comes from the DISPLAY_NAME column when the URI can be queried. Otherwise
     * it is the text after the last slash, e.g. .../image-1234.jpg gives image-1234.jpg.
     */
    private void imageConfirmed(Intent data) {
        String fileName;

        Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            fileName = cursor.getString(nameIndex);
        } else {
            String path = data.getDataString();
            fileName = path.substring(path.lastIndexOf('/') + 1);
        }
        if (cursor != null) {
            cursor.close();
        }

        data.putExtra(EXTRA_FILE_NAME, fileName);

        String mimeType = getContentResolver().getType(data.getData());
        // An unknown type falls back to JPEG, the format ImageResultActivity writes.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "image/jpeg";
        }

        data.putExtra(EXTRA_MIME_TYPE, mimeType);
        setResult(RESULT_OK, data);
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview is stopped whenever the activity leaves the foreground and restarted in
        // onResume through checkPermissionsGranted.
        cameraView.stop();
    }


    private void startImagePicker() {
        // Before KitKat only images can be picked, reported under PICK_IMAGE_REQUEST. From KitKat
        // on, an openable-document picker accepts PDFs or images and reports under
        // PICK_DOCUMENT_REQUEST.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, PICK_IMAGE_REQUEST);

        } else {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            String[] mimetypes = {"application/pdf", "image/*"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            startActivityForResult(intent, PICK_DOCUMENT_REQUEST);
        }
    }

    /**
     * Asks for whichever of camera and storage-write permission is missing in a single request.
     * The camera is started only when both are already granted, and only if openCamera allows it.
     */
    private void checkPermissionsGranted() {
        List<String> permissionsNeeded = new ArrayList<String>();
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }


        if(permissionsNeeded!= null && permissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(CameraActivity.this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQ_MULTIPLE_PERMISSIONS);
        } else {
            try {
                if (openCamera) {
                    cameraView.start();
                }
            } catch (RuntimeException re) {
                // A camera that fails to start shows its message and closes the activity without
                // setResult, so the caller receives RESULT_CANCELED.
                Toast.makeText(this, re.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }

    /**
     * Handler() binds to the Looper of the thread that calls this method, so the write and the
     * launch of ImageResultActivity run later from that thread's queue.
     */
    private void savePicture(final byte[] data) {
        Handler mainHandler = new Handler();

        final Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Date d = new Date();
                // Named by the current time in whole seconds inside the app-specific pictures
                // folder. A second capture within the same second reuses the name, and
                // FileOutputStream overwrites the earlier file.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "image-" + d.getTime()/1000 + ".jpg");
                OutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    os.write(data);
                    os.close();
                    // move to confirm image activity.
                    Intent intent = new Intent(CameraActivity.this, ImageResultActivity.class);
                    intent.putExtra(ImageResultActivity.EXTRA_FILE_PATH, file.getAbsolutePath());
                    startActivityForResult(intent, REQ_CONFIRM_IMAGE);
                } catch (IOException e) {
                    // On a failed write the button is re-enabled so another shot can be taken.
                    Log.w("Camera", "Cannot write to " + file, e);
                    Toast.makeText(CameraActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    fabPicture.setEnabled(true);
                } finally {
                    // Covers the case where write threw before the close inside the try block ran.
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
        };

        mainHandler.post(myRunnable);

    }

    /**
     * Reads the EXIF orientation tag from the JPEG bytes and maps it to a rotation. Read errors
     * are printed and leave the orientation at 0, which returns null.
     */
    private Matrix getRotationMatrix(byte[] data) {
        InputStream is = new ByteArrayInputStream(data);

        Matrix matrix = null;
        int orientation = 0;

        try {
            Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(is));
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        }catch(ImageProcessingException e) {
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }catch(MetadataException e) {
            e.printStackTrace();
        }

        if (orientation != 0) {
            matrix = new Matrix();

            // Values 5 and 6 rotate by 90 degrees, 3 and 4 by 180, 7 and 8 by 270; any other
            // nonzero value leaves an identity matrix.
            switch (orientation) {
                case 5:
                case 6:
                    matrix.preRotate(90);
                    break;
                case 3:
                case 4:
                    matrix.preRotate(180);
                    break;
                case 7:
                case 8:
                    matrix.preRotate(270);
                    break;
            }
        }

        return matrix;
    }
}
