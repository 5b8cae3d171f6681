package be.fennetia.cigna;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.google.android.cameraview.CameraView;
import com.ixnobex.mobileapp.R;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    private int cameraOpened;

    /** A picker's document provider that holds one PDF. */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"invoice.pdf"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the screen with the stand-in camera seeing the given picture. */
    private void start(File picture, String... granted) {
        System.setProperty("cameraview.picture", picture.getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        controller = Robolectric.buildActivity(CameraActivity.class).create();
        ((CameraView) controller.get().findViewById(R.id.cameraView)).addCallback(new CameraView.Callback() {
            @Override
            public void onCameraOpened(CameraView cameraView) {
                cameraOpened++;
            }
        });
        activity = controller.start().resume().get();
    }

    /** Draws the A4 frame on a phone-sized canvas, as the screen would, and presses the shutter. */
    private File takePicture() {
        activity.findViewById(R.id.view_border)
                .draw(new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)));
        activity.findViewById(R.id.fab_picture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageResultActivity.class.getName(), confirm.getComponent().getClassName());
        return new File(confirm.getStringExtra(ImageResultActivity.EXTRA_FILE_PATH));
    }

    private Intent pick(int resultCode, Uri picked) {
        activity.findViewById(R.id.img_btn_gallery).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(picked));
        return picker;
    }

    @Test
    public void shutterSavesPictureCroppedToFrame() throws IOException {
        start(TestImages.jpeg(folder.newFile("photo.jpg"), 1000, 1500, false), CAMERA, WRITE_EXTERNAL_STORAGE);
        assertEquals(1, cameraOpened);

        File saved = takePicture();
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        assertTrue(saved.getName(), saved.getName().matches("image-\\d+\\.jpg"));
        // Frame margins of 40 px on 1080 x 1920 leave 92.6% of the width; A4 gives the height.
        assertEquals("925x1308", TestImages.size(saved));
    }

    @Test
    public void sidewaysPictureIsTurnedUpright() throws IOException {
        start(TestImages.jpeg(folder.newFile("photo.jpg"), 1500, 1000, true), CAMERA, WRITE_EXTERNAL_STORAGE);
        assertEquals("925x1308", TestImages.size(takePicture()));
    }

    @Test
    public void landscapePictureWithoutOrientationIsCroppedAsTaken() throws IOException {
        start(TestImages.jpeg(folder.newFile("photo.jpg"), 1500, 1000, false), CAMERA, WRITE_EXTERNAL_STORAGE);
        assertEquals("1308x925", TestImages.size(takePicture()));
    }

    @Test
    public void missingPermissionsAreRequestedAndCameraStaysStopped() throws IOException {
        start(TestImages.jpeg(folder.newFile("photo.jpg"), 1000, 1500, false));
        assertArrayEquals(new String[]{CAMERA, WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, cameraOpened);
    }

    @Test
    public void cameraThatFailsToStartShowsMessageAndCloses() {
        start(new File(folder.getRoot(), "missing.jpg"), CAMERA, WRITE_EXTERNAL_STORAGE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("missing.jpg"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedPdfGoesBackAtOnce() throws IOException {
        Robolectric.setupContentProvider(Documents.class, "documents");
        start(TestImages.jpeg(folder.newFile("photo.jpg"), 1000, 1500, false), CAMERA, WRITE_EXTERNAL_STORAGE);
        Uri pdf = Uri.parse("content://documents/42");
        Intent picker = pick(Activity.RESULT_OK, pdf);

        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[]{"application/pdf", "image/*"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(pdf, result.getData());
        assertEquals("invoice.pdf", result.getStringExtra(CameraActivity.EXTRA_FILE_NAME));
        assertEquals("application/pdf", result.getStringExtra(CameraActivity.EXTRA_MIME_TYPE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedImageIsConfirmedThenReturnedAsJpeg() throws IOException {
        File photo = TestImages.jpeg(folder.newFile("photo.jpg"), 1000, 1500, false);
        start(photo, CAMERA, WRITE_EXTERNAL_STORAGE);
        pick(Activity.RESULT_OK, Uri.fromFile(photo));
        Intent confirm = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageResultActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), confirm.getParcelableExtra(ImageResultActivity.EXTRA_URI));
        controller.resume();
        assertEquals(1, cameraOpened);

        Uri compressed = new Uri.Builder().path("/storage/Pictures/photo.jpg").build();
        shadowOf(activity).receiveResult(confirm, Activity.RESULT_OK, new Intent().setData(compressed));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(compressed, result.getData());
        assertEquals("photo.jpg", result.getStringExtra(CameraActivity.EXTRA_FILE_NAME));
        assertEquals("image/jpeg", result.getStringExtra(CameraActivity.EXTRA_MIME_TYPE));
    }

    @Test
    public void cancelledPickRestartsCamera() throws IOException {
        start(TestImages.jpeg(folder.newFile("photo.jpg"), 1000, 1500, false), CAMERA, WRITE_EXTERNAL_STORAGE);
        pick(Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(2, cameraOpened);
        assertFalse(activity.isFinishing());
    }
}
