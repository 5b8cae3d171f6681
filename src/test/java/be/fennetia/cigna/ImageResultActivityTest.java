package be.fennetia.cigna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.ixnobex.mobileapp.R;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageResultActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    /** Starts the screen with the given extras, as CameraActivity does. */
    private ImageResultActivity confirm(Intent extras) {
        return Robolectric.buildActivity(ImageResultActivity.class,
                extras.setClass(context, ImageResultActivity.class)).setup().get();
    }

    @Test
    public void photoIsCompressedAndOkReturnsItsPath() throws IOException {
        File photo = TestImages.jpeg(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "image-1.jpg"), 2480, 3508, false);
        ImageResultActivity activity = confirm(new Intent()
                .putExtra(ImageResultActivity.EXTRA_FILE_PATH, photo.getPath()));

        File compressed = new File(pictures, "image-1.jpg");
        assertEquals("1240x1754", TestImages.size(compressed));
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(compressed.getAbsolutePath(), shadowOf(activity).getResultIntent().getData().getPath());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedImageIsCopiedAndCompressedAndRetryDeletesBoth() throws IOException {
        File picked = TestImages.jpeg(new File(context.getFilesDir(), "picked/scan.jpg"), 4000, 2000, false);
        ImageResultActivity activity = confirm(new Intent()
                .putExtra(ImageResultActivity.EXTRA_URI, Uri.fromFile(picked)));

        File copy = new File(context.getCacheDir(), "scan.jpg");
        File compressed = new File(pictures, "scan.jpg");
        assertEquals("4000x2000", TestImages.size(copy));
        assertEquals("1240x620", TestImages.size(compressed));
        activity.findViewById(R.id.btn_retry).performClick();
        assertFalse(copy.exists());
        assertFalse(compressed.exists());
        assertTrue(picked.exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smallImageIsNotScaledUp() throws IOException {
        File photo = TestImages.jpeg(new File(context.getCacheDir(), "small.jpg"), 600, 800, false);
        confirm(new Intent().putExtra(ImageResultActivity.EXTRA_FILE_PATH, photo.getPath()));
        assertEquals("600x800", TestImages.size(new File(pictures, "small.jpg")));
    }

    @Test
    public void unreadablePickShowsMessageAndClosesWithoutResult() {
        ImageResultActivity activity = confirm(new Intent().putExtra(ImageResultActivity.EXTRA_URI,
                Uri.fromFile(new File(context.getFilesDir(), "gone.jpg"))));
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.jpg"));
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
