/*
 * Drives the dashboard's fingerprint sign-in under Robolectric. Each test prepares a device with
 * AppDriver, opens the login screen, and acts through clicks, dialog buttons and simulated sensor
 * touches. It then checks views, dialogs and AppPreferences flags. Most tests begin with signedUp,
 * which leaves stored encrypted credentials and a ticked box behind a shown login form, so the
 * fingerprint icon can open the dialog found under the "DialogFragment" tag. Because the pin check
 * runs asynchronously, the portal step is reached by calling onPinVerified directly, and tearDown
 * lets any check a step started end before the next test.
 */
package com.drarato.patientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidkeystore.AndroidKeyStoreProvider;

import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.support.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * The tests set and read flags through AppPreferences with the application context, the same
     * store the dashboard's behaviour is checked against.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Every test starts from a fresh device state. A later setUpFingerprint call adds enrolled
        // prints and a screen lock on top of it.
        AppDriver.setUpDevice();
    }

    @After
    public void tearDown() {
        // A pin check that a step started ends within this test.
        AppDriver.settle();
    }

    private CheckBox fingerprintBox(DashboardActivity dashboard) {
        return dashboard.findViewById(R.id.chboxUseFingerprint);
    }

    /** A user who ticked fingerprint sign-in, logged in with the password and logged out again. */
    private ActivityController<DashboardActivity> signedUp() {
        // The first argument means enrolled prints and the second a secure lock, as
        // tickingWithoutPrintsOrSecureLockUnticksTheBox shows by turning off each in turn. Both
        // are needed before the box will stay ticked.
        AppDriver.setUpFingerprint(true, true);
        ActivityController<DashboardActivity> controller = AppDriver.loginScreen();
        DashboardActivity dashboard = controller.get();
        AppDriver.click(dashboard, "chboxUseFingerprint");
        // Closes the "works after your next login" dialog that ticking the box opens.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The password login is what stores the encrypted credentials that fingerprint sign-in
        // later reads. Passing false leaves Remember me unticked.
        AppDriver.logIn(dashboard, "jane@example.com", false);
        // Returns to the login form as a logout would, so the fingerprint icon is reachable while
        // login_successful stays true.
        dashboard.showLoginScreen(true);
        return controller;
    }

    private DialogFragment fingerprintDialog(DashboardActivity dashboard) {
        // Returns null when no fingerprint dialog is showing, which several tests assert.
        return (DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("DialogFragment");
    }

    private String dialogTitle(DashboardActivity dashboard) {
        // The title view is also the status line. It reads "Fingerprint Sign-in" on opening and
        // changes after a rejected touch.
        return ((TextView) fingerprintDialog(dashboard).getView().findViewById(R.id.touchIdTitle)).getText().toString();
    }

    @Test
    public void tickingTheBoxChecksPrintsAndLockThenWaitsForTheNextLogin() {
        AppDriver.setUpFingerprint(true, true);
        DashboardActivity dashboard = AppDriver.loginScreen().get();
        // Set by hand to show that ticking the box clears login_successful. A fingerprint sign-in
        // then needs a fresh password login first.
        AppPreferences.putBoolean(context, "login_successful", true);
        assertEquals(View.VISIBLE, fingerprintBox(dashboard).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.imgInformation).getVisibility());

        AppDriver.click(dashboard, "chboxUseFingerprint");
        assertEquals("Fingerprint sign-in will work after your next login with your email and password.", AppDriver.dialogMessage());
        assertTrue(AppPreferences.getBoolean(context, "is_fingerprint_enabled"));
        assertFalse(AppPreferences.getBoolean(context, "login_successful"));
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // Unticking only clears is_fingerprint_enabled and shows no dialog.
        AppDriver.click(dashboard, "chboxUseFingerprint");
        assertFalse(AppPreferences.getBoolean(context, "is_fingerprint_enabled"));
        assertNull(AppDriver.dialog());
    }

    @Test
    public void tickingWithoutPrintsOrSecureLockUnticksTheBox() {
        // No enrolled prints but a secure lock. The second half of the test reverses both
        // conditions.
        AppDriver.setUpFingerprint(false, true);
        DashboardActivity dashboard = AppDriver.loginScreen().get();
        AppDriver.click(dashboard, "chboxUseFingerprint");
        assertEquals("Add a fingerprint in the device settings to use fingerprint sign-in.", AppDriver.dialogMessage());
        assertFalse(fingerprintBox(dashboard).isChecked());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        AppDriver.setUpFingerprint(true, false);
        AppDriver.click(dashboard, "chboxUseFingerprint");
        // The lock message is matched as a substring of describe's text rendering of the screen.
        assertTrue(AppDriver.describe(dashboard).contains("Set up a secure screen lock"));
        assertFalse(fingerprintBox(dashboard).isChecked());
        assertFalse(AppPreferences.getBoolean(context, "is_fingerprint_enabled"));
    }

    @Test
    public void withoutASensorTheControlsStayHidden() {
        DashboardActivity dashboard = AppDriver.loginScreen().get();
        // With no setUpFingerprint call there is no sensor. The box and info icon are INVISIBLE
        // rather than GONE, so the layout keeps their space.
        assertEquals(View.INVISIBLE, fingerprintBox(dashboard).getVisibility());
        assertEquals(View.INVISIBLE, dashboard.findViewById(R.id.imgInformation).getVisibility());
        assertFalse(fingerprintBox(dashboard).isEnabled());
        assertFalse(AppPreferences.getBoolean(context, "is_fingerprint_hardware_supported"));
    }

    @Test
    public void recognisedPrintOpensThePortalWithTheStoredCredentials() {
        DashboardActivity dashboard = signedUp().get();
        // After the password login, key_pswd holds a non-empty stored value.
        assertFalse(AppPreferences.getString(context, "key_pswd").isEmpty());
        AppDriver.click(dashboard, "imgFingerPrint");
        assertEquals("Fingerprint Sign-in", dialogTitle(dashboard));

        // "succeed" makes the sensor accept the print. The dialog closes and the progress bar
        // shows while the pin check would run.
        AppDriver.touchSensor("succeed");
        assertNull(fingerprintDialog(dashboard));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.progressBar).getVisibility());

        // The pin check passes as SslPinner reports it: the portal opens with the decrypted credentials.
        dashboard.onPinVerified("https://www.patientportal.example/group/patient-portal/dashboard", false, false);
        WebView portal = dashboard.findViewById(R.id.webviewDashboard);
        Map<String, String> headers = shadowOf(portal).getLastAdditionalHttpHeaders();
        // The header values are URL-safe Base64 of the UTF-8 text, so decoding them gives back the
        // typed email and password.
        assertEquals("jane@example.com", new String(Base64.decode(headers.get("emailId"), Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("secret", new String(Base64.decode(headers.get("password"), Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test
    public void theDialogOpensOnlyWhenSignInIsAllowed() {
        DashboardActivity dashboard = signedUp().get();
        // Each blocker flag is set on its own and reset before the next one. This proves any
        // single one keeps the dialog closed.
        for (String blocker : new String[]{"app_version_update_required", "exception_occurred", "touch_id_locked"}) {
            AppPreferences.putBoolean(context, blocker, true);
            AppDriver.click(dashboard, "imgFingerPrint");
            assertNull(blocker, fingerprintDialog(dashboard));
            AppPreferences.putBoolean(context, blocker, false);
        }
        // A cleared login_successful blocks the dialog too, as after ticking the box without
        // logging in again.
        AppPreferences.putBoolean(context, "login_successful", false);
        AppDriver.click(dashboard, "imgFingerPrint");
        assertNull(fingerprintDialog(dashboard));
    }

    @Test
    public void rejectedPrintAsksToTryAgainAndLockoutTurnsSignInOff() {
        DashboardActivity dashboard = signedUp().get();
        AppDriver.click(dashboard, "imgFingerPrint");
        AppDriver.touchSensor("fail");
        // A rejected touch keeps the dialog open and changes only its title.
        assertEquals("Not recognized. Try again.", dialogTitle(dashboard));

        // Lockout closes the dialog, sets touch_id_locked, unticks the box and clears
        // login_successful. The next sign-in must then use the password.
        AppDriver.touchSensor("lockout");
        assertEquals("Too many attempts. Please log in with your email and password.", AppDriver.dialogMessage());
        assertTrue(AppPreferences.getBoolean(context, "touch_id_locked"));
        assertFalse(fingerprintBox(dashboard).isChecked());
        assertFalse(AppPreferences.getBoolean(context, "login_successful"));
        assertNull(fingerprintDialog(dashboard));
    }

    @Test
    public void cancelClosesTheDialog() {
        DashboardActivity dashboard = signedUp().get();
        AppDriver.click(dashboard, "imgFingerPrint");
        // Cancel only dismisses the dialog. The box stays ticked, so the user can try the sensor
        // again later.
        fingerprintDialog(dashboard).getView().findViewById(R.id.btnCancel).performClick();
        // Idling the main looper lets the pending fragment removal run before the dialog is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(fingerprintDialog(dashboard));
        assertTrue(fingerprintBox(dashboard).isChecked());
    }

    @Test
    public void aKeyThatCannotBeMadeTurnsSignInOff() {
        DashboardActivity dashboard = signedUp().get();
        // With the key store provider removed, the key cannot be created. The app answers with the
        // turned-off dialog and unticks the box.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        AppDriver.click(dashboard, "imgFingerPrint");
        assertEquals("Fingerprint sign-in could not be set up on this device and has been turned off.", AppDriver.dialogMessage());
        assertFalse(fingerprintBox(dashboard).isChecked());
        assertNull(fingerprintDialog(dashboard));
    }

    @Test
    public void storedCredentialsWhoseKeyIsGoneEndInTheErrorDialog() {
        signedUp();
        // The app starts on a device whose key store lost its keys, while the encrypted values stayed.
        AppDriver.setUpDevice();
        // onPinVerified then needs the stored credentials. Decrypting them without the key ends in
        // the generic error dialog.
        DashboardActivity dashboard = AppDriver.loginScreen().get();
        dashboard.onPinVerified("https://www.patientportal.example/group/patient-portal/dashboard", false, false);
        assertEquals("Something went wrong. Please try again.", AppDriver.dialogMessage());
    }

    @Test
    public void returningFromTheBackgroundShowsTheDialogAgain() {
        ActivityController<DashboardActivity> controller = signedUp();
        // Pausing, stopping, restarting and resuming model leaving the app and coming back. The
        // idle call runs the posted work that reopens the dialog.
        controller.pause().stop();
        controller.restart().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(fingerprintDialog(controller.get()));
    }
}
