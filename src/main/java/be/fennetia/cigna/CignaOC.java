/*
 * Exposes a Cordova action, captureImage, that opens CameraActivity and reports the chosen file
 * back to the JavaScript caller. execute stores the callback context in a field and registers the
 * plugin for activity results. onActivityResult then sends a JSON object built from the result
 * intent and clears the field. Only one capture is tracked at a time, so a new call replaces the
 * stored callback.
 */
package be.fennetia.cigna;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CignaOC extends CordovaPlugin {

    /**
     * Request code for CameraActivity, matched again in onActivityResult.
     */
    public static final int REQUEST_CAPTURE_IMAGE = 0;

    private CallbackContext callbackCaptureImage;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        if ("captureImage".equals(action)) {
            this.callbackCaptureImage = callbackContext;

            // Let attach this plugin to the onActivityResult so we can intercept the response
            cordova.setActivityResultCallback(this);

            Intent intent = new Intent(this.cordova.getActivity(), CameraActivity.class);
            this.cordova.getActivity().startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);

            return true;
        }

        // Any other action is reported to Cordova as not handled.
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_CAPTURE_IMAGE:
                // Only an OK result sends anything, so a cancelled capture never invokes the
                // JavaScript callback. path is the result URI as a string: the compressed file's
                // path for confirmed images, or the picked URI for a PDF.
                if (resultCode == Activity.RESULT_OK) {
                    if (callbackCaptureImage != null) {
                        Map<String,String> response = new HashMap<>();
                        response.put("success", "1");
                        response.put("path", intent.getDataString());
                        response.put("mimeType", intent.getStringExtra(CameraActivity.EXTRA_MIME_TYPE));
                        response.put("fileName", intent.getStringExtra(CameraActivity.EXTRA_FILE_NAME));

                        callbackCaptureImage.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject(response)));
                    }
                }
                // Cleared whatever the result, so a later result for this code finds no callback.
                callbackCaptureImage = null;
                break;
            default:
                // we should not get here!
        }
    }
}
