package be.fennetia.cigna;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Writes and measures the JPEG files that the tests hand to the app. */
final class TestImages {

    /** APP1 segment with one EXIF tag: orientation (0x0112) 6, turn by 90 degrees. */
    private static final byte[] EXIF_ORIENTATION_6 = {
            (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0,
            'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1,
            1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};

    private TestImages() {
    }

    static File jpeg(File file, int width, int height, boolean orientation6) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes, 0, 2);
            if (orientation6) {
                out.write(EXIF_ORIENTATION_6);
            }
            out.write(bytes, 2, bytes.length - 2);
        }
        return file;
    }

    /** Width and height of the image in the file, as "WxH". */
    static String size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth + "x" + options.outHeight;
    }
}
