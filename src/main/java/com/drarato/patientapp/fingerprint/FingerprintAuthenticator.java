/*
 * Relays fingerprint sign-in results from the platform scanner to a FingerprintCallback.
 * authenticate starts a scan with a fresh CancellationSignal, and cancel stops it. cancel also
 * sets selfCancelled, so any error that follows a cancel requested through this class is ignored.
 * Among errors, only a lockout reaches the callback; a timeout is only logged. A rejected finger
 * maps to onShowRetry and a match maps to onAuthenticated. A null manager maps to
 * onKeyGenerationFailed, while a missing permission ends the call with no callback at all.
 */
package com.drarato.patientapp.fingerprint;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

/**
 * Runs fingerprint authentication and reports the results to a callback.
 */


public class FingerprintAuthenticator extends FingerprintManagerCompat.AuthenticationCallback {

    private static final String TAG = FingerprintAuthenticator.class.getSimpleName();
    private CancellationSignal cancellationSignal;

    /**
     * Reset to false by each authenticate and set to true by cancel; while it is true,
     * onAuthenticationError reports nothing.
     */
    private boolean selfCancelled;

    private final FingerprintCallback mCallback;

    private final Context mContext;

    public interface FingerprintCallback {
        void onKeyGenerationFailed();

        void onAuthenticated();

        void onShowRetry();

        void onLockout();
    }

    public FingerprintAuthenticator(Context context, FingerprintManagerCompat manager, FingerprintCallback callback) {
        mContext = context;
        mCallback = callback;
    }


    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        // Errors that arrive after our own cancel, such as the cancellation error itself, are
        // dropped here so they are not shown as failures.
        if (!selfCancelled) {
            // Too many failed attempts: fingerprint sign-in gets locked
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                Log.i(TAG, "Authentication Error. Error code:: " + errorCode);
                mCallback.onLockout();
            }
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_TIMEOUT) {
                Log.i(TAG, "Authentication Error. FINGERPRINT_ERROR_TIMEOUT Error code:: " + errorCode);
            }
        }
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        mCallback.onShowRetry();
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        super.onAuthenticationHelp(helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        mCallback.onAuthenticated();
    }

    public void authenticate(FingerprintManagerCompat fingerprintManager, FingerprintManagerCompat.CryptoObject cryptoObject) {
        // Each scan gets a new signal, because a CancellationSignal stays cancelled once cancel
        // has been called on it.
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        // Without the permission the method returns silently, so the caller gets no success,
        // failure or error callback.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (fingerprintManager != null)
            fingerprintManager.authenticate(cryptoObject, 0,
                    cancellationSignal, this, null);
        else
            mCallback.onKeyGenerationFailed();
    }

    public void cancel() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            // Clearing the signal makes a second cancel, or a cancel before any authenticate, do
            // nothing.
            cancellationSignal = null;
        }
    }

}
