/*
 * Starts the Cordova web app by loading the launch URL into its web view.
 */
package com.ixnobex.mobileapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is inherited from CordovaActivity and is set by super.onCreate before this
        // call.
        loadUrl(launchUrl);
    }
}
