/*
 * Compares the portal version from Firebase Remote Config with the version last stored in
 * preferences and tells a listener whether the two differ, together with the store URL. A Builder
 * collects the context and an optional listener, and buildAndCheck runs the check at once. The
 * check also passes the remote version to PortalApplication and writes "0.0" as the stored version
 * when none exists. It never stores the new remote version itself.
 */
package com.drarato.patientapp.portalversion;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.drarato.patientapp.PortalApplication;
import com.drarato.patientapp.support.AppPreferences;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class PortalVersionChecker {
    private static final String TAG = PortalVersionChecker.class.getSimpleName();
    private final Context context;
    private final Listener listener;

    public interface Listener {
        void onPortalVersionChecked(String storeUrl, boolean isPortalVersionChanged);
    }

    public static Builder create(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private Listener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public PortalVersionChecker build() {
            return new PortalVersionChecker(context, listener);
        }

        /**
         * Builds the checker and runs checkPortalVersion right away, so the listener may be called
         * before this method returns.
         */
        public PortalVersionChecker buildAndCheck() {
            PortalVersionChecker checker = build();
            checker.checkPortalVersion();
            return checker;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;

            return this;
        }
    }

    private PortalVersionChecker(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void checkPortalVersion() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String newPortalVersion = mFirebaseRemoteConfig.getString("portal_version");
        String appStoreUrl = mFirebaseRemoteConfig.getString("app_store_url");
        // The remote portal version is stored in the application before any comparison.
        PortalApplication.getInstance().setPortalVersion(newPortalVersion);
        String existingPortalVersion = "0.0";

        // On first run nothing is stored, so "0.0" is both saved and used; a remote "2.1" then
        // compares against "0.0" and is reported as changed.
        if (AppPreferences.getString(context, "existing_portal_version") != null) {
            existingPortalVersion = AppPreferences.getString(context, "existing_portal_version");
            Log.d(TAG, "Existing portal version: " + existingPortalVersion);
        } else {
            AppPreferences.putString(context, "existing_portal_version", "0.0");
        }

        if (existingPortalVersion != null && (newPortalVersion != null)) {
            if (listener != null) {
                // TextUtils.equals accepts nulls; any difference in the text, for example "2.0"
                // against "2.00", counts as a change.
                listener.onPortalVersionChecked(appStoreUrl, !TextUtils.equals(newPortalVersion, existingPortalVersion));
                return;
            }
        }
        // Reached only when no listener is set or a version is null; in that case the cache-flush
        // flag is cleared instead of notifying anyone.
        AppPreferences.putBoolean(context, "app_cache_flush_required", false);
    }
}
