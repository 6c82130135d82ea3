/*
 * Launch screen that loads remote config, runs two version checks in sequence and then opens the
 * dashboard after a fixed delay. With a network, a Firebase Remote Config fetch that succeeds
 * starts VersionChecker. Its callback stores the update-required flag and starts
 * PortalVersionChecker, whose callback stores the cache-flush flag and schedules navigation.
 * Offline, the update flag is stored as false and navigation is scheduled directly. A failed fetch
 * schedules navigation without either check. The results reach later screens only through
 * AppPreferences.
 */
package com.drarato.patientapp.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.drarato.patientapp.R;
import com.drarato.patientapp.network.NetworkUtils;
import com.drarato.patientapp.portalversion.PortalVersionChecker;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.versioncheck.VersionChecker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * The launch activity class which will show the logo and navigate to
 * dashboard. The activity will fetch the remote config values and update
 * the values on shared preference.
 */
public class SplashActivity extends AppCompatActivity implements VersionChecker.Listener,
        PortalVersionChecker.Listener {

    /**
     * Delay for the navigation to dashboard.
     */
    private static final long DELAY = 3000;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The portrait_only resource can differ by device configuration, so the lock applies only
        // where that boolean is true.
        if (getResources().getBoolean(R.bool.portrait_only))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_splash);

        // When the launcher starts this activity again on top of a task that already exists, it
        // finishes at once. The existing task then comes forward instead of running the splash
        // flow a second time.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }
        // Any saved email value is cleared on each launch. The check avoids a write when it is
        // already empty.
        final String emailValue = AppPreferences.getString(this, "saved_email_value");
        if(!TextUtils.isEmpty(emailValue))
        {
            AppPreferences.putString(this, "saved_email_value", "");
        }

        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are installed before any fetch, so config values exist even when the fetch is
        // skipped or fails.
        firebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            fetchRemoteConfig(firebaseRemoteConfig);
        } else {
            // Offline, the update flag is reset to false, so a value stored on an earlier launch
            // is not carried into this session.
            AppPreferences.putBoolean(this, "app_version_update_required",
                    false);
            scheduleNavigation();
        }
    }

    @Override
    public void onVersionChecked(String storeUrl, boolean updateRequired) {
        // The portal check starts only after the app version result has been stored, so the two
        // checks never overlap.
        AppPreferences.putBoolean(this, "app_version_update_required",
                updateRequired);
        PortalVersionChecker.Builder portalVersionChecker = PortalVersionChecker
                .create(this);
        portalVersionChecker.setListener(this);
        portalVersionChecker.buildAndCheck();
    }

    @Override
    public void onPortalVersionChecked(String storeUrl,
                                       boolean cacheFlushRequired) {
        // Storing this flag is the last step before navigation is scheduled.
        AppPreferences.putBoolean(this, "app_cache_flush_required",
                cacheFlushRequired);
        scheduleNavigation();
    }

    /**
     * Schedule a handler to navigate to the dashboard
     */
    private void scheduleNavigation() {
        // new Handler() uses the looper of the calling thread. After DELAY, 3000 ms or 3 seconds,
        // navigateToDashboard runs on that thread.
        new Handler().postDelayed(this::navigateToDashboard, DELAY);
    }

    /**
     * Navigates to dashboard
     */
    private void navigateToDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        startActivity(intent);
        // finish removes the splash from the back stack, so pressing back on the dashboard does
        // not return here.
        finish();
    }
    /**
     * Fetch remote config values.
     * @param firebaseRemoteConfig
     */
    private void fetchRemoteConfig(final FirebaseRemoteConfig firebaseRemoteConfig) {
        if (firebaseRemoteConfig != null) {
            // The argument is a cache expiration in seconds. Values fetched within the last 3600
            // seconds, one hour, are reused instead of being requested again.
            firebaseRemoteConfig.fetch(3600L).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Fetched values become the active ones before VersionChecker runs.
                        firebaseRemoteConfig.activateFetched();
                        VersionChecker.Builder versionCheck = VersionChecker.create(SplashActivity.this);
                        versionCheck.setListener(SplashActivity.this);
                        versionCheck.buildAndCheck();
                    } else if (task.isComplete()) {
                        scheduleNavigation();
                    }
                }
            });
        }
    }
}
