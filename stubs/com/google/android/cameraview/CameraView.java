/*
 * Stand-in for the cameraview library's CameraView, which no registry serves: the camera device's
 * preview, with only what CameraActivity calls. Its camera sees the JPEG file named by the system
 * property cameraview.picture; when that file can't be read, the camera can't open.
 */
package com.google.android.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    public abstract static class Callback {

        public void onCameraOpened(CameraView cameraView) {
        }

        public void onCameraClosed(CameraView cameraView) {
        }

        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    }

    private final List<Callback> callbacks = new ArrayList<>();

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void start() {
        readPicture();
        for (Callback callback : callbacks) {
            callback.onCameraOpened(this);
        }
    }

    public void stop() {
        for (Callback callback : callbacks) {
            callback.onCameraClosed(this);
        }
    }

    public void takePicture() {
        byte[] data = readPicture();
        for (Callback callback : callbacks) {
            callback.onPictureTaken(this, data);
        }
    }

    private byte[] readPicture() {
        String path = System.getProperty("cameraview.picture");
        try {
            return Files.readAllBytes(new File(String.valueOf(path)).toPath());
        } catch (IOException e) {
            throw new RuntimeException("Camera unavailable: cannot read picture " + path, e);
        }
    }
}
