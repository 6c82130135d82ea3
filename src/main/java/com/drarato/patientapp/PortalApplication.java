/*
 * Holds process-wide state: a static self-reference set in onCreate, a lazily created 30-minute
 * session timer, an analytics tracker, an active flag and a version string. On creation it seeds
 * default language preferences, registers SessionState for activity lifecycle callbacks and
 * records the device as connected. Other code reaches this state through getInstance, which
 * returns null until onCreate has run.
 */
package com.drarato.patientapp;

import android.app.Application;

import com.drarato.patientapp.network.NetworkUtils;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.SessionState;
import com.drarato.patientapp.support.SessionTimer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class PortalApplication extends Application {
    private static PortalApplication instance;
    private static Tracker tracker;
    private GoogleAnalytics analytics;
    private String portalVersion;
    private boolean active = true;
    private static SessionTimer sessionTimer;


    /**
     * Creates the shared timer on first use with 1,800,000 ms (30 × 60 × 1000) of countdown and a
     * tick every 1000 ms; later calls return the same instance.
     */
    public static SessionTimer getSessionTimer() {
        if (sessionTimer == null) {
            sessionTimer = new SessionTimer(1000 * 60 * 30, 1000);
        }
        return sessionTimer;
    }

    private GoogleAnalytics getAnalytics() {
        if (analytics == null)
            analytics = GoogleAnalytics.getInstance(this);
        return analytics;
    }

    public static PortalApplication getInstance() {
        return instance;
    }

    private void initLanguage() {
        // AppPreferences.getString yields an empty string for a missing key, so only a first
        // launch or a cleared store gets the en_US and en defaults.
        if (AppPreferences.getString(getApplicationContext(), "selected_language").equalsIgnoreCase("")) {
            AppPreferences.putString(getApplicationContext(), "selected_language", "en_US");
            AppPreferences.putString(getApplicationContext(), "selected_language_code", "en");
        }
    }

    synchronized public Tracker getTracker() {
        // Called first so the analytics field is set before newTracker is used on it.
        getAnalytics();
        if (tracker == null)
            tracker = analytics.newTracker(R.xml.global_tracker);
        return tracker;
    }

    public String getPortalVersion() {
        return portalVersion;
    }

    public boolean isActive() {
        return active;
    }

    public void setPaused(boolean paused) {

    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCallback(NetworkUtils.NetworkChangeListener networkListener) {
        NetworkUtils.registerListener(networkListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PortalApplication.getSessionTimer();
        initLanguage();
        registerActivityLifecycleCallbacks(new SessionState());
        AppPreferences.putBoolean(this, "is_internet_connected", true);
        getAnalytics();
    }

    public void setPortalVersion(String portalVersion) {
        this.portalVersion = portalVersion;
    }
}
