/*
 * Decides whether the installed app needs an update by comparing the remote "new_version" value
 * with the installed version name after letters and hyphens are removed from it. The listener
 * receives the store URL and the flag. A remote value of "0.0" always means no update. The Builder
 * holds an optional listener, and buildAndCheck runs the check at once.
 */
package com.drarato.patientapp.versioncheck;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class VersionChecker {
    private final Context context;
    private final Listener listener;

    public interface Listener {
        void onVersionChecked(String storeUrl, boolean isUpdateRequired);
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

        public VersionChecker build() {
            return new VersionChecker(context, listener);
        }

        public VersionChecker buildAndCheck() {
            VersionChecker checker = build();
            checker.checkForUpdate();

            return checker;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;

            return this;
        }
    }

    private VersionChecker(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void checkForUpdate() {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String newVersion = mFirebaseRemoteConfig.getString("new_version");
        String appVersion = getVersionName(context);
        String appStoreUrl = mFirebaseRemoteConfig.getString("app_store_url");
        // The check tests equality, not order. With an installed "2.3.1-beta", cleaned to "2.3.1",
        // a remote "2.3.1" gives false, "2.4" gives true, and an older "2.2" also gives true. When
        // no listener is set, nothing happens.
        if (listener != null)
            listener.onVersionChecked(appStoreUrl, !TextUtils.equals(newVersion, appVersion)
                    && !TextUtils.equals(newVersion, "0.0"));
    }

    /**
     * Reads the installed app's version name with letters and hyphens removed.
     *
     * @return the cleaned version name, or an empty string if it cannot be read
     */
    private String getVersionName(Context context) {
        // Stays empty when the package cannot be found, so any remote value other than "" or "0.0"
        // then reports that an update is needed.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            // Each letter and each hyphen is removed on its own, so the digits around them join
            // up: "1.4-rc2" becomes "1.42".
            versionName = versionName.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            // Leaves the version name empty.
        }
        return versionName;
    }
}
