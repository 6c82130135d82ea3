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

import androidx.fragment.app.c_2;

import com.drarato.patientapp.PortalApplication;
import com.drarato.patientapp.R;
import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.fingerprint.FingerprintAuthenticator;
import com.drarato.patientapp.network.NetworkUtils;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.LocaleHelper;
import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.j;

public class FingerprintDialogFragment extends c_2
        implements FingerprintAuthenticator.FingerprintCallback {
    private j mTracker;
    private a.g.e.a.a_2 fingerprintManager;
    private FingerprintAuthenticator mAuthenticator;
    private DashboardActivity activity;
    private a.g.e.a.a_2.d mCryptoObject;
    private Resources resources;
    /**
     * Becomes true once key failure has been reported, so later resume and pause calls do not
     * report it again.
     */
    private boolean keyError = false;
    View.OnClickListener mCancelClickListener = v -> onCancelClicked(v);

    /**
     * With no authenticator, the cancel button reports key failure instead of sending the cancel
     * event.
     */
    private void onCancelClicked(View v) {
        if (mAuthenticator != null) {
            mAuthenticator.cancel();
            e eventBuilder = new e();
            eventBuilder.d("Login");
            eventBuilder.c("Cancel");
            eventBuilder.e("User cancelled Fingerprint Sign-in");
            mTracker.h0(eventBuilder.a());
            v1();
        } else {
            onKeyGenerationFailed();
        }
    }

    private TextView titleView;

    @Override
    public void C0() {
        super.C0();
        // Authentication restarts here every time this runs, using the manager and crypto object
        // from setCryptoObjects.
        if (mAuthenticator != null) {
            mAuthenticator.authenticate(fingerprintManager, mCryptoObject);
        } else if (!keyError) {
            onKeyGenerationFailed();
        }
    }

    /**
     * Dismisses only when both X() and Z() hold; otherwise the call does nothing.
     */
    public void dismissSafely() {
        if (X() && Z()) {
            w1();
        }
    }

    /**
     * Must be called before C0 runs, because authenticate reads these fields then; a null manager
     * ends in onKeyGenerationFailed.
     */
    public void setCryptoObjects(a.g.e.a.a_2.d cryptoObject, a.g.e.a.a_2 fingerprintManager) {
        mCryptoObject = cryptoObject;
        this.fingerprintManager = fingerprintManager;
    }

    @Override
    public void onKeyGenerationFailed() {
        dismissSafely();
        AppUtils.showDialog(activity, "",
                resources.getString(R.string.generate_key_exception_msg),
                resources.getString(R.string.ok), "");
        // Fingerprint sign-in is turned off before keyError is set, so this body runs at most once
        // through C0 and x0.
        activity.disableFingerprint();
        keyError = true;
    }

    @Override
    public void onAuthenticated() {
        dismissSafely();
        e eventBuilder = new e();
        eventBuilder.d("Login");
        eventBuilder.c("Submit");
        eventBuilder.e("User's Fingerprint verified");
        mTracker.h0(eventBuilder.a());
        // The dashboard opens only when a network is available; otherwise a dialog is shown and
        // there is no automatic retry.
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext()))
            activity.openUrl(false, false, "https://www.patientportal.example/group/patient-portal/dashboard");
        else
            AppUtils.showDialog(activity, resources.getString(R.string.no_internet_title),
                    resources.getString(R.string.no_internet_message),
                    resources.getString(R.string.ok), "");
    }

    @Override
    public void e0(Context context) {
        super.e0(context);
        // The object returned by m() must be a DashboardActivity, or this cast throws
        // ClassCastException.
        activity = (DashboardActivity) m();
    }

    @Override
    public void onShowRetry() {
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
        // Lockout is persisted under "touch_id_locked", so it outlasts this dialog.
        AppPreferences.putBoolean(activity, "touch_id_locked", true);
        dismissSafely();
        e eventBuilder = new e();
        eventBuilder.d("Login");
        eventBuilder.c("Submit");
        eventBuilder.e("User's Fingerprint Sign-In feature locked");
        mTracker.h0(eventBuilder.a());
    }

    @Override
    public void h0(Bundle savedInstanceState) {
        super.h0(savedInstanceState);
        s1(true);
        D1(0, android.R.style.Theme_Material_Light_Dialog);
        PortalApplication mApplication = PortalApplication.getInstance();
        mTracker = mApplication.getTracker();
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fingerprint_dialog, container, false);
        Button btnCancel = v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(mCancelClickListener);
        titleView = v.findViewById(R.id.touchIdTitle);
        TextView messageView = v.findViewById(R.id.touchIdMsg);
        // A new authenticator is built each time the view is created.
        mAuthenticator = new FingerprintAuthenticator(activity, fingerprintManager, this);
        // Strings follow the stored language code rather than the device locale.
        resources = LocaleHelper.setLocale(activity,
                AppPreferences.getString(activity, "selected_language_code")).getResources();
        titleView.setText(resources.getString(R.string.touch_id_alert_title));
        messageView.setText(resources.getString(R.string.touch_id_alert_message));
        btnCancel.setText(resources.getString(R.string.cancel));
        return v;
    }

    @Override
    public void o0() {
        if (y1() != null && H()) {
            y1().setDismissMessage(null);
        }
        super.o0();
    }

    @Override
    public void x0() {
        super.x0();
        // Cancelling marks the attempt as self-cancelled, so the resulting error does not trigger
        // lockout handling.
        if (mAuthenticator != null) {
            mAuthenticator.cancel();
        } else if (!keyError) {
            onKeyGenerationFailed();
        }
    }
}
