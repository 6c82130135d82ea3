package com.drarato.patientapp;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView keeps only the last script the app runs in a page; this one keeps every
 * script that waits for the page's answer, so a run can answer each as the page would.
 */
@Implements(WebView.class)
public class ScriptedWebViewShadow extends ShadowWebView {

    private final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** Gives the latest waiting script that contains the fragment the page's answer; false if none waits. */
    public boolean answer(String fragment, String value) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(fragment)) {
                scripts.remove(i);
                callbacks.remove(i).onReceiveValue(value);
                return true;
            }
        }
        return false;
    }
}
