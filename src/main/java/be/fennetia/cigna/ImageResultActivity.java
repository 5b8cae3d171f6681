/*
 * Shows a captured or picked image after shrinking it, and lets the user accept or discard it.
 * onCreate chooses the source from the launching intent. A URI is turned into a File by
 * FileUtil.from, and a file path is used directly. Either way compressAndShowImage writes a JPEG
 * copy and displays it. Accepting returns the launching intent with the compressed file's path as
 * its data, while retrying deletes both files and closes without a result.
 */
package be.fennetia.cigna;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import be.fennetia.cigna.compression.Compressor;
import be.fennetia.cigna.compression.FileUtil;

import com.ixnobex.mobileapp.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;

public class ImageResultActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_URI = "extra_uri";

    private static final int PICK_IMAGE_REQUEST = 1;

    private ImageViewTouch imgResult;

    /**
     * imageFile is the source and compressedImage the JPEG made from it; the retry button deletes
     * both.
     */
    private File imageFile;
    private File compressedImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_result);
        setTitle(R.string.general_title);

        imgResult = findViewById(R.id.img_result);
        findViewById(R.id.btn_retry).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        // EXTRA_URI wins if both extras are present. With neither, nothing is loaded,
        // compressedImage stays null and the OK button does nothing.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(EXTRA_URI)) {
                loadImageFromGallery((Uri) getIntent().getExtras().get(EXTRA_URI));
            } else if (getIntent().getExtras().containsKey(EXTRA_FILE_PATH)) {
                loadImageFromCamera(getIntent().getExtras().getString(EXTRA_FILE_PATH));
            }
        }
    }

    private void loadImageFromGallery(Uri data) {
        try {
            imageFile = FileUtil.from(this, data);
            compressAndShowImage(imageFile);
        } catch (IOException e) {
            // A source that cannot be read shows the error and closes with no result;
            // CameraActivity treats that as cancelled and reopens its camera.
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void loadImageFromCamera(String path) {
        imageFile = new File(path);
        compressAndShowImage(imageFile);
    }



    private void compressAndShowImage(File file) {
        // Bounds of 1240 by 1754 keep a ratio of about 1.414, matching the A4 crop in
        // CameraActivity. Output goes to the shared public Pictures directory, not the
        // app-specific folder the camera shot was written to.
        compressedImage = new Compressor.Builder(this)
                .setMaxWidth(1240)
                .setMaxHeight(1754)
                .setQuality(80)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES).getAbsolutePath())
                .build()
                .compressToFile(file);

        // This extra decode only feeds the two log lines below.
        Bitmap bmp = BitmapFactory.decodeFile(compressedImage.getAbsolutePath());
        Log.e("Result Image format", bmp.getWidth() + "x" + bmp.getHeight());
        Log.e("Result Image file size", FileUtil.getReadableFileSize(compressedImage.length()));

        // Caching is off so the view shows the file's current contents rather than an earlier
        // decode of the same path.
        Picasso.with(getApplicationContext())
                .load(compressedImage)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .into(imgResult);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_IMAGE_REQUEST:
                if (resultCode == RESULT_OK) {
                    // A newly picked image replaces the current one and is compressed again.
                    loadImageFromGallery(data.getData());
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_retry:
                // For camera shots imageFile is the JPEG CameraActivity wrote, so retry removes it
                // together with the compressed copy. Finishing without setResult gives the caller
                // RESULT_CANCELED.
                if (imageFile != null) {
                    imageFile.delete();
                }
                if (compressedImage != null) {
                    compressedImage.delete();
                }
                finish();
                break;

            case R.id.btn_ok:
                if (compressedImage != null) {
                    // The URI carries only a path and no scheme. CameraActivity derives the file
                    // name and type from it, and CignaOC passes its string form on as path.
                    getIntent().setData(new Uri.Builder().path(compressedImage.getAbsolutePath()).build());
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                break;
        }

    }
}
