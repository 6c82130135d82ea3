/*
 * Checks the launch path from the splash screen, which waits three seconds and runs startup checks
 * against remote config before opening the dashboard's login form or the update flow. The checks
 * store their results as AppPreferences flags and as the application's portal version.
 * startWithServer writes the server contents to a temporary properties file and points
 * FirebaseRemoteConfig at it through a system property. tearDown clears that property so that a
 * later test does not read an earlier test's server.
 */
package com.drarato.patientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.activity.VersionUpdateActivity;
import com.drarato.patientapp.support.AppPreferences;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDriver.setUpDevice();
    }

    @After
    public void tearDown() {
        System.clearProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY);
    }

    /** Starts the app with the given remote-config server contents (null: no server) and follows the splash. */
    private Activity startWithServer(String contents) throws IOException {
        if (contents != null) {
            // The file is removed when the JVM exits, and its path is passed by system property.
            File server = File.createTempFile("remote-config", ".properties");
            server.deleteOnExit();
            Files.writeString(server.toPath(), contents);
            System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, server.getPath());
        }
        Activity splash = AppDriver.launch().get();
        // Three seconds is the splash delay checked in navigationWaitsThreeSeconds.
        AppDriver.wait(Duration.ofSeconds(3));
        return AppDriver.follow(splash);
    }

    @Test
    public void launcherStartReachesTheLoginForm() throws IOException {
        Activity next = startWithServer(null);

        assertTrue(next instanceof DashboardActivity);
        assertEquals(View.VISIBLE, next.findViewById(R.id.relLogin).getVisibility());
        // The installed version is expected on the login screen, and English is stored as the
        // default language.
        assertTrue(AppDriver.describe(next).contains("Version 1.0.0"));
        assertEquals("en", AppPreferences.getString(context, "selected_language_code"));
    }

    @Test
    public void startupChecksStoreTheFlagsThenOpenTheLoginScreen() throws IOException {
        // 9.9.9 differs from the installed 1.0.0, and portal version 2 differs from the stored
        // one, so both flags are expected to be set.
        Activity next = startWithServer("new_version=9.9.9\nportal_version=2\n");

        assertTrue(next instanceof DashboardActivity);
        assertTrue(AppPreferences.getBoolean(context, "app_version_update_required"));
        assertTrue(AppPreferences.getBoolean(context, "app_cache_flush_required"));
        assertEquals("2", PortalApplication.getInstance().getPortalVersion());
    }

    @Test
    public void navigationWaitsThreeSeconds() throws IOException {
        Activity splash = AppDriver.launch().get();
        // At 2900 ms the splash has opened nothing; 100 ms later, at 3000 ms, it has opened the
        // dashboard.
        AppDriver.wait(Duration.ofMillis(2900));
        assertEquals(null, AppDriver.follow(splash));
        AppDriver.wait(Duration.ofMillis(100));
        assertTrue(AppDriver.follow(splash) instanceof DashboardActivity);
    }

    @Test
    public void updateIsRequiredOnlyForAnotherRealVersion() throws IOException {
        startWithServer("new_version=1.0.0\n");
        assertFalse(AppPreferences.getBoolean(context, "app_version_update_required"));

        // A server version of 0.0 also leaves the flag false.
        startWithServer("new_version=0.0\n");
        assertFalse(AppPreferences.getBoolean(context, "app_version_update_required"));

        // Letters and hyphens are stripped from the installed version before comparing.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0.0-beta";
        // "1.0.0-beta" is compared as 1.0.0, so it equals the server's 1.0.0; 1.0.1 then differs
        // and sets the flag.
        startWithServer("new_version=1.0.0\n");
        assertFalse(AppPreferences.getBoolean(context, "app_version_update_required"));

        startWithServer("new_version=1.0.1\n");
        assertTrue(AppPreferences.getBoolean(context, "app_version_update_required"));
    }

    @Test
    public void offlineStartSkipsTheChecksAndResetsTheUpdateFlag() throws IOException {
        // The flag starts true to show that an offline start resets it; the server contents are
        // ignored, with no portal version and no dialog.
        AppPreferences.putBoolean(context, "app_version_update_required", true);
        AppDriver.setOnline(false);

        Activity next = startWithServer("new_version=9.9.9\nportal_version=7\n");

        assertTrue(next instanceof DashboardActivity);
        assertFalse(AppPreferences.getBoolean(context, "app_version_update_required"));
        assertEquals(null, PortalApplication.getInstance().getPortalVersion());
        assertEquals(null, AppDriver.dialog());
    }

    @Test
    public void failedFetchStillOpensTheLoginScreen() throws IOException {
        // A path with no file behind it makes the fetch fail; startWithServer(null) leaves the
        // path in place, and tearDown clears it.
        System.setProperty(FirebaseRemoteConfig.SERVER_FILE_PROPERTY, "/nonexistent/remote-config");

        Activity next = startWithServer(null);

        assertTrue(next instanceof DashboardActivity);
        assertEquals(null, PortalApplication.getInstance().getPortalVersion());
    }

    @Test
    public void cacheFlushFollowsTheStoredPortalVersion() throws IOException {
        // The stored portal version 2 equals the server's 2, so there is no flush; 3 differs, sets
        // the flag and becomes the application's portal version.
        AppPreferences.putString(context, "existing_portal_version", "2");
        startWithServer("portal_version=2\n");
        assertFalse(AppPreferences.getBoolean(context, "app_cache_flush_required"));

        startWithServer("portal_version=3\n");
        assertTrue(AppPreferences.getBoolean(context, "app_cache_flush_required"));
        assertEquals("3", PortalApplication.getInstance().getPortalVersion());
    }

    @Test
    public void updateDialogLeadsToTheUpdateScreenOrTheStore() throws IOException {
        Activity dashboard = startWithServer("new_version=9.9.9\n");
        assertTrue(AppDriver.dialogMessage().startsWith("A new version"));

        // The negative button opens the store listing and finishes the dashboard; the positive
        // button finishes it and opens VersionUpdateActivity with its toolbar and logout button
        // hidden.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("market://details?id=com.drarato.patientapp", store.getDataString());
        assertTrue(dashboard.isFinishing());

        dashboard = startWithServer("new_version=9.9.9\n");
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dashboard.isFinishing());
        Activity update = AppDriver.follow(dashboard);
        assertTrue(update instanceof VersionUpdateActivity);
        assertEquals(View.GONE, update.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.btnLogout).getVisibility());
    }

    @Test
    public void updateButtonOpensTheStoreOrItsWebPage() {
        // Opened directly, with no update dialog first.
        Activity update = AppDriver.start(new Intent(context, VersionUpdateActivity.class)).get();
        AppDriver.click(update, "btnUpdate");
        assertEquals("market://details?id=com.drarato.patientapp", shadowOf(update).getNextStartedActivity().getDataString());

        // With no store app, the store's web page opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.drarato.patientapp"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        AppDriver.click(update, "btnUpdate");
        Intent opened = shadowOf(update).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(web.getDataString(), opened.getDataString());
    }
}
