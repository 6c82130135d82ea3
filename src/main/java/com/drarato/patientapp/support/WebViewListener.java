package com.drarato.patientapp.support;

/**
 * Callbacks for a pin mismatch, a failed check, or a verified URL.
 */
public interface WebViewListener {
    void onPinMismatch(String url);

    void onPinCheckFailed();

    void onPinVerified(String url, boolean isFromLoginScreen, boolean loadDirectly);
}
