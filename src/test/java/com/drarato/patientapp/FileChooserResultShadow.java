package com.drarato.patientapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider to read a file picker's result; this reads it as the
 * device's WebView does: the picked file, or nothing when the user cancelled.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserResultShadow {

    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
