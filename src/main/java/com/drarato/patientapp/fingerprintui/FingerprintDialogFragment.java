/*
 * Dialog that runs fingerprint sign-in and turns each FingerprintAuthenticator result into UI,
 * preference and analytics actions. The host must be a DashboardActivity, and setCryptoObjects
 * must be called before the dialog resumes. onCreateView builds the authenticator and loads the
 * localized resources that every later message uses. onResume starts a scan and onPause cancels
 * it. A match opens the dashboard URL when the network is up. A lockout turns fingerprint sign-in
 * off and stores a locked flag, and a rejected finger changes the title to a retry prompt. Cancel,
 * success and lockout each send a "Login" analytics event.
 */
package com.drarato.patientapp.fingerprintui;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.DialogFragment;

import com.drarato.patientapp.PortalApplication;
import com.drarato.patientapp.R;
import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.fingerprint.FingerprintAuthenticator;
import com.drarato.patientapp.network.NetworkUtils;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.LocaleHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class FingerprintDialogFragment extends DialogFragment
        implements FingerprintAuthenticator.FingerprintCallback {
    private Tracker mTracker;
    private FingerprintManagerCompat fingerprintManager;
    private FingerprintAuthenticator mAuthenticator;
    private DashboardActivity activity;
    private FingerprintManagerCompat.CryptoObject mCryptoObject;
    private Resources resources;
    /**
     * Set once a key failure has been handled, so that onResume and onPause stop reporting it
     * again while mAuthenticator is still null.
     */
    private boolean keyError = false;
    View.OnClickListener mCancelClickListener = v -> onCancelClicked(v);

    private void onCancelClicked(View v) {
        // mAuthenticator is set only in onCreateView, so a cancel with no authenticator is handled
        // as a key failure, not as a user cancel.
        if (mAuthenticator != null) {
            mAuthenticator.cancel();
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setCategory("Login");
            eventBuilder.setAction("Cancel");
            eventBuilder.setLabel("User cancelled Fingerprint Sign-in");
            mTracker.send(eventBuilder.build());
            dismiss();
        } else {
            onKeyGenerationFailed();
        }
    }

    private TextView titleView;

    @Override
    public void onResume() {
        super.onResume();
        if (mAuthenticator != null) {
            // Each resume starts a new scan; the previous one was cancelled in onPause, which also
            // sets the flag that hides the resulting error.
            mAuthenticator.authenticate(fingerprintManager, mCryptoObject);
        } else if (!keyError) {
            onKeyGenerationFailed();
        }
    }

    /**
     * Dismisses only when the fragment is added and resumed; otherwise the call does nothing.
     */
    public void dismissSafely() {
        if (isAdded() && isResumed()) {
            dismiss();
        }
    }

    /**
     * Must be called before onResume runs, because authenticate reads these fields then; a null manager
     * ends in onKeyGenerationFailed.
     */
    public void setCryptoObjects(FingerprintManagerCompat.CryptoObject cryptoObject, FingerprintManagerCompat fingerprintManager) {
        mCryptoObject = cryptoObject;
        this.fingerprintManager = fingerprintManager;
    }

    @Override
    public void onKeyGenerationFailed() {
        // The fingerprint dialog is dismissed first, and the error message is then shown as a
        // separate dialog on the activity.
        dismissSafely();
        AppUtils.showDialog(activity, "",
                resources.getString(R.string.generate_key_exception_msg),
                resources.getString(R.string.ok), "");
        // Fingerprint sign-in is turned off before keyError is set, so this body runs at most once
        // through onResume and onPause.
        activity.disableFingerprint();
        keyError = true;
    }

    @Override
    public void onAuthenticated() {
        dismissSafely();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("Login");
        eventBuilder.setAction("Submit");
        eventBuilder.setLabel("User's Fingerprint verified");
        mTracker.send(eventBuilder.build());
        // Without a network, a match only shows the no-internet message and the dashboard is not
        // opened.
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext()))
            activity.openUrl(false, false, "https://www.patientportal.example/group/patient-portal/dashboard");
        else
            AppUtils.showDialog(activity, resources.getString(R.string.no_internet_title),
                    resources.getString(R.string.no_internet_message),
                    resources.getString(R.string.ok), "");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The object returned by getActivity() must be a DashboardActivity, or this cast throws
        // ClassCastException.
        activity = (DashboardActivity) getActivity();
    }

    @Override
    public void onShowRetry() {
        // Shown after each rejected finger: the title changes to the retry text and a fade-out
        // animation runs on it.
        titleView.setText(resources.getString(R.string.try_again));
        titleView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
    }

    @Override
    public void onLockout() {
        activity.disableFingerprint();
        AppUtils.showDialog(activity,
                resources.getString(R.string.touch_id_authentication_failure_title),
                resources.getString(R.string.touch_id_authentication_failure_message),
                resources.getString(R.string.ok), "");
        // Persists the lock flag in preferences, so the locked state outlives this dialog.
        AppPreferences.putBoolean(activity, "touch_id_locked", true);
        dismissSafely();
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        eventBuilder.setCategory("Login");
        eventBuilder.setAction("Submit");
        eventBuilder.setLabel("User's Fingerprint Sign-In feature locked");
        mTracker.send(eventBuilder.build());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the crypto object and manager set
        // through setCryptoObjects survive them.
        setRetainInstance(true);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        mTracker = PortalApplication.getInstance().getTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        Button btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(mCancelClickListener);
        titleView = v.findViewById(R.id.touchIdTitle);
        TextView messageView = v.findViewById(R.id.touchIdMsg);
        // A new authenticator is made each time the view is created, with the host activity as its
        // context.
        mAuthenticator = new FingerprintAuthenticator(activity, fingerprintManager, this);
        // Resources are taken from a context switched to the stored language code, so the dialog
        // text and later messages use the user's chosen language.
        resources = LocaleHelper.setLocale(activity,
                AppPreferences.getString(activity, "selected_language_code")).getResources();
        titleView.setText(resources.getString(R.string.touch_id_alert_title));
        messageView.setText(resources.getString(R.string.touch_id_alert_message));
        btnCancel.setText(resources.getString(R.string.cancel));
        return v;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            // Clearing the dismiss message stops a retained dialog from dismissing itself when its
            // view is torn down during a configuration change.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling marks the stop as self-requested, so the resulting error is not treated as a
        // lockout.
        if (mAuthenticator != null) {
            mAuthenticator.cancel();
        } else if (!keyError) {
            onKeyGenerationFailed();
        }
    }
}
