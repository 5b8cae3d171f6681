package com.ixnobex.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JsPromptResult;

import be.fennetia.cigna.CameraActivity;
import be.fennetia.cigna.CignaOC;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "file:///android_asset/www/index.html";

    private MainActivity activity;
    private SystemWebView webView;
    private String bridgeSecret;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(100);
        // As cordova.js does on load: open the bridge in polling mode.
        bridgeSecret = prompt("", "gap_init:0");
    }

    /** Sends a prompt to the web view's chrome client, as the page's cordova.js does. */
    private String prompt(String message, String defaultValue) {
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, PAGE, message, defaultValue, result);
        return result.getStringResult();
    }

    private String exec(String action, String callbackId) {
        return prompt("[]", "gap:[" + bridgeSecret + ",\"CignaOC\",\"" + action + "\",\"" + callbackId + "\"]");
    }

    @Test
    public void startLoadsLaunchPageWithPlugin() {
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getCordovaWebView().getPluginManager().getPlugin("CignaOC") instanceof CignaOC);
    }

    @Test
    public void captureImageReturnsFileToPage() throws JSONException {
        exec("captureImage", "CignaOC1");
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), camera.intent.getComponent().getClassName());

        Intent data = new Intent().setData(Uri.parse("/storage/Pictures/image-1.jpg"))
                .putExtra(CameraActivity.EXTRA_FILE_NAME, "image-1.jpg")
                .putExtra(CameraActivity.EXTRA_MIME_TYPE, "image/jpeg");
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, data);

        // One message, "<length> S01 <callbackId> <JSON>": OK, not kept, for that callback.
        String message = prompt("", "gap_poll:" + bridgeSecret);
        String head = "S01 CignaOC1 ";
        assertTrue(message, message.contains(head));
        JSONObject file = new JSONObject(message.substring(message.indexOf(head) + head.length()));
        assertEquals("1", file.getString("success"));
        assertEquals("/storage/Pictures/image-1.jpg", file.getString("path"));
        assertEquals("image/jpeg", file.getString("mimeType"));
        assertEquals("image-1.jpg", file.getString("fileName"));
    }

    @Test
    public void cancelledCaptureAndUnknownActionSendNoFile() {
        exec("captureImage", "CignaOC2");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("", prompt("", "gap_poll:" + bridgeSecret));

        assertTrue(exec("recordVideo", "CignaOC3").contains("F07 CignaOC3 sInvalid action"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
