/*
 * Exercises the dashboard's password login and the portal WebView behind it. Tests type and click
 * through AppDriver, or skip the asynchronous certificate pin check by calling onPinVerified with
 * LOGIN_URL. They then feed page URLs to the portal with loadPage and answer its script queries
 * with answerScript. Results are read from dialogs, view visibility, the WebView shadow's last URL
 * and headers, and AppPreferences. Login state carries from one login screen to the next through
 * AppPreferences, which the remember-me test checks by opening a second screen. UhOhActivity is
 * tested both alone and as a result returned to the dashboard.
 */
package com.drarato.patientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.activity.UhOhActivity;
import com.drarato.patientapp.support.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * PORTAL and LOGIN_URL are separate hosts. PORTAL prefixes the pages fed to the portal, while
     * LOGIN_URL is the address the pin check hands to onPinVerified.
     */
    private static final String PORTAL = "https://www.patient-portal.example";
    private static final String LOGIN_URL = "https://portal.example/group/patient-portal/dashboard";

    /**
     * AppPreferences is read through the application context to check what the screens stored.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh device state for every test, online and with no stored login.
        AppDriver.setUpDevice();
    }

    @After
    public void tearDown() {
        // A pin check that a step started ends within this test.
        AppDriver.settle();
    }

    private DashboardActivity loginScreen() {
        return AppDriver.loginScreen().get();
    }

    private WebView portal(Activity dashboard) {
        return dashboard.findViewById(R.id.webviewDashboard);
    }

    /**
     * Feeds a URL to the portal as a loaded page, so the dashboard reacts to its path without any
     * network.
     */
    private void loadPage(Activity dashboard, String url) {
        AppDriver.loadPage(dashboard, url);
    }

    /**
     * rememberMe sets the Remember me box for this login, which decides what the next login screen
     * shows.
     */
    private DashboardActivity loggedIn(String email, boolean rememberMe) {
        DashboardActivity dashboard = loginScreen();
        AppDriver.logIn(dashboard, email, rememberMe);
        return dashboard;
    }

    private String text(Activity activity, int id) {
        // Looks the view up by its resource entry name, the same kind of name the AppDriver calls
        // take.
        return ((TextView) AppDriver.view(activity, activity.getResources().getResourceEntryName(id))).getText().toString();
    }

    @Test
    public void validInputRunsThePinCheckWhoseFailureResetsThePortal() {
        DashboardActivity dashboard = loginScreen();
        AppDriver.type(dashboard, "edtEmail", "jane@example.com");
        AppDriver.type(dashboard, "edtPswd", "secret");
        AppDriver.click(dashboard, "btnLogin");
        // The bar shows as soon as validation passes and stays while the pin check runs.
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.progressBar).getVisibility());

        // No server here presents the pinned certificate: the pin check ends in its error path.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null));
        assertEquals("Something went wrong. Please try again.", AppDriver.dialogMessage());
        // OK on the error dialog hides both the bar and the portal, which leaves the login form
        // usable again.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, portal(dashboard).getVisibility());
    }

    @Test
    public void validationShowsOneDialogPerMistake() {
        DashboardActivity dashboard = loginScreen();
        // Each row holds an email, a password and the expected message. Both fields empty gives
        // one combined message, and "jane@" is rejected as an invalid address even with a password
        // present.
        String[][] cases = {
                {"", "", "Please enter your email and password."},
                {"jane@", "secret", "Please enter a valid email address."},
                {"", "secret", "Please enter your email."},
                {"jane@example.com", "", "Please enter your password."},
        };
        for (String[] input : cases) {
            AppDriver.type(dashboard, "edtEmail", input[0]);
            AppDriver.type(dashboard, "edtPswd", input[1]);
            AppDriver.click(dashboard, "btnLogin");
            assertEquals(input[2], AppDriver.dialogMessage());
            // Closing each dialog before the next click means each message is read from its own
            // dialog. Since no row passes validation, the bar never shows.
            AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(View.GONE, dashboard.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void offlineLoginShowsTheNoInternetDialog() {
        DashboardActivity dashboard = loginScreen();
        AppDriver.setOnline(false);
        // Going offline already raises a dialog. It is closed here so the one read afterwards is
        // the login's own.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.type(dashboard, "edtEmail", "jane@example.com");
        AppDriver.type(dashboard, "edtPswd", "secret");
        AppDriver.click(dashboard, "btnLogin");

        assertEquals("Please check your network connection and try again.", AppDriver.dialogMessage());
        assertEquals(View.GONE, dashboard.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void passingPinLoadsThePortalWithTheLoginHeaders() {
        DashboardActivity dashboard = loginScreen();
        AppDriver.type(dashboard, "edtEmail", "jane@example.com");
        AppDriver.type(dashboard, "edtPswd", "secret");
        // The default zone is saved and restored in finally, so later tests keep theirs even if
        // onPinVerified throws.
        TimeZone zone = TimeZone.getDefault();
        // Kathmandu's offset has been 5:45 since 1986 (5:30 before).
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        try {
            dashboard.onPinVerified(LOGIN_URL, true, false);
        } finally {
            TimeZone.setDefault(zone);
        }

        assertEquals(LOGIN_URL, shadowOf(portal(dashboard)).getLastLoadedUrl());
        Map<String, String> headers = shadowOf(portal(dashboard)).getLastAdditionalHttpHeaders();
        // Login loads carry only COOKIE_SUPPORT, without the GUEST_LANGUAGE_ID that help pages
        // add.
        assertEquals("COOKIE_SUPPORT=true;", headers.get("Cookie"));
        assertEquals("jane@example.com", new String(Base64.decode(headers.get("emailId"), Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("secret", new String(Base64.decode(headers.get("password"), Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals("en_US", headers.get("PP_Language_Pref"));
        assertEquals("Android", headers.get("PP_Device_OS"));
        assertEquals("Mobile", headers.get("PP_Device_Type"));
        // PP_UUID has no fixed expected value here, so only its presence is checked.
        assertFalse(headers.get("PP_UUID").isEmpty());
        // Kathmandu is 5 hours 45 minutes ahead. That is 5×60+45 = 345 minutes, sent negated as
        // -345.
        assertEquals("-345", headers.get("PP_Timezone_Offset"));
    }

    @Test
    public void loginSuccessSavesTheLoginStateAndShowsTheDashboard() {
        DashboardActivity dashboard = loggedIn("jane@example.com", true);

        assertTrue(AppPreferences.getBoolean(context, "login_successful"));
        assertTrue(AppPreferences.getBoolean(context, "remember_email"));
        assertTrue(AppPreferences.getBoolean(context, "is_first_login"));
        assertEquals("Jane", AppPreferences.getString(context, "display_name"));
        String stored = AppPreferences.getString(context, "key_email");
        assertFalse(stored.isEmpty());
        // key_email holds a transformed value, not the plain address, so the local part "jane"
        // does not appear.
        assertFalse(stored.contains("jane"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.relLogin).getVisibility());
        assertEquals(View.VISIBLE, portal(dashboard).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.toolbar).getVisibility());
    }

    @Test
    public void rememberMeShowsTheEmailAndGreetingOnTheNextLoginForm() {
        loggedIn("jane@example.com", true);
        // A second login screen reads what the first stored. The saved email fills the field, the
        // box is ticked and the greeting uses display_name.
        DashboardActivity next = loginScreen();
        assertEquals("jane@example.com", text(next, R.id.edtEmail));
        assertTrue(((CheckBox) next.findViewById(R.id.chboxRememberMe)).isChecked());
        assertEquals("Hello Jane.", text(next, R.id.txtDisplayUsername));

        // A later login without Remember me leaves the next form with an empty field and a
        // greeting with no name.
        loggedIn("john@example.com", false);
        next = loginScreen();
        assertEquals("", text(next, R.id.edtEmail));
        assertFalse(((CheckBox) next.findViewById(R.id.chboxRememberMe)).isChecked());
        assertEquals("Hello.", text(next, R.id.txtDisplayUsername));
    }

    @Test
    public void wrongCredentialsShowTheMismatchDialogAndResetThePortal() {
        DashboardActivity dashboard = loginScreen();
        dashboard.onPinVerified(LOGIN_URL, true, false);
        WebView webView = portal(dashboard);
        // Landing back on the portal's login page with this query after a login attempt counts as
        // wrong credentials.
        loadPage(dashboard, PORTAL + "/web/patient-portal/login?p_p_id=58&redirect=%2Fgroup%2Fpatient-portal%2Fdashboard");

        assertEquals("The email or password you entered is incorrect.", AppDriver.dialogMessage());
        assertEquals(View.GONE, webView.getVisibility());
        // about:blank clears the page. The flush flag and the cleared login_successful leave no
        // signed-in state behind.
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(AppPreferences.getBoolean(context, "app_cache_flush_required"));
        assertFalse(AppPreferences.getBoolean(context, "login_successful"));
    }

    @Test
    public void portalPagesLeadToTheirScreens() {
        DashboardActivity dashboard = loginScreen();
        dashboard.onPinVerified(LOGIN_URL, true, false);

        loadPage(dashboard, PORTAL + "/web/patient-portal/verify-identity");
        // verify-identity opens UhOhActivity in account-lock mode. Request code -1 means Android
        // returns no result to the dashboard.
        ShadowActivity.IntentForResult locked = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(UhOhActivity.class.getName(), locked.intent.getComponent().getClassName());
        assertTrue(locked.intent.getBooleanExtra("AccountLockScreen", false));
        assertEquals(-1, locked.requestCode);

        loadPage(dashboard, PORTAL + "/web/patient-portal/genericError");
        ShadowActivity.IntentForResult error = shadowOf(dashboard).getNextStartedActivityForResult();
        assertFalse(error.intent.getBooleanExtra("AccountLockScreen", true));
        // genericError opens the error mode with request code 10, so its result does return.
        assertEquals(10, error.requestCode);

        // The error screen's button returns to the login form.
        Activity uhOh = AppDriver.start(error.intent).get();
        AppDriver.click(uhOh, "btnLogout");
        assertTrue(uhOh.isFinishing());
        // receiveResult delivers the UhOh result to the dashboard as Android would on return, and
        // the dashboard shows the login form.
        shadowOf(dashboard).receiveResult(error.intent, shadowOf(uhOh).getResultCode(), shadowOf(uhOh).getResultIntent());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.relLogin).getVisibility());

        // The portal's own login page shows the login form again.
        dashboard.showDashboard();
        loadPage(dashboard, PORTAL + "/web/patient-portal/login");
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.relLogin).getVisibility());
    }

    @Test
    public void accountManagementChecksForTheVerificationMessage() {
        DashboardActivity dashboard = loggedIn("jane@example.com", false);
        loadPage(dashboard, PORTAL + "/group/patient-portal/account-management");
        // answerScript replies to the page's verification-msg query. false keeps the dashboard,
        // and true sends the user back to the login form.
        assertTrue(AppDriver.answerScript(dashboard, "verification-msg", "false"));
        assertEquals(View.GONE, dashboard.findViewById(R.id.relLogin).getVisibility());

        loadPage(dashboard, PORTAL + "/group/patient-portal/account-management");
        assertTrue(AppDriver.answerScript(dashboard, "verification-msg", "true"));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.relLogin).getVisibility());
    }

    @Test
    public void onlyTheFirstErrorOfAPageShowsADialog() {
        DashboardActivity dashboard = loggedIn("jane@example.com", false);
        WebView webView = portal(dashboard);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, PORTAL + "/group/patient-portal/dashboard", null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "failed", PORTAL + "/group/patient-portal/dashboard");
        // -2 is ERROR_HOST_LOOKUP. Only the first error after a page start shows a dialog.
        assertEquals("The page could not be loaded (error code -2).", AppDriver.dialogMessage());
        AppDriver.dialog().dismiss();
        // A second error on the same page is ignored until the next onPageStarted.
        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "failed again", PORTAL + "/group/patient-portal/dashboard");
        assertNull(AppDriver.dialog());

        // A new page may show its own, for the page itself and not for a failed image on it;
        // OK on the dashboard page returns to the login form.
        client.onPageStarted(webView, PORTAL + "/group/patient-portal/dashboard", null);
        // false marks an image on the page, which shows no dialog. The following true marks the
        // page itself.
        AppDriver.failRequest(webView, PORTAL + "/image/logo.png", false, WebViewClient.ERROR_CONNECT);
        assertNull(AppDriver.dialog());
        AppDriver.failRequest(webView, PORTAL + "/group/patient-portal/dashboard", true, WebViewClient.ERROR_TIMEOUT);
        // -8 is ERROR_TIMEOUT. The error also hides the progress bar.
        assertEquals("The page could not be loaded (error code -8).", AppDriver.dialogMessage());
        assertEquals(View.GONE, dashboard.findViewById(R.id.progressBar).getVisibility());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.relLogin).getVisibility());
    }

    @Test
    public void logoutAsksThenShowsTheLoginFormAndOpensTheLogoutPage() {
        DashboardActivity dashboard = loggedIn("jane@example.com", false);
        AppDriver.click(dashboard, "btnLogout");
        assertEquals("Are you sure you want to log out?", AppDriver.dialogMessage());
        // The negative button keeps the user signed in on the dashboard.
        AppDriver.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, dashboard.findViewById(R.id.relLogin).getVisibility());

        AppDriver.click(dashboard, "btnLogout");
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.relLogin).getVisibility());
        // Logging out hides the toolbar and clears the password field.
        assertEquals(View.GONE, dashboard.findViewById(R.id.toolbar).getVisibility());
        assertEquals("", text(dashboard, R.id.edtPswd));
        // The logout page goes through the pin check too, which fails here.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null));
    }

    @Test
    public void languageButtonsSwitchTheStoredLanguageAndTheTexts() {
        DashboardActivity dashboard = loginScreen();
        // Each language button stores both the locale and its language code and relabels the form
        // at once.
        AppDriver.click(dashboard, "radioEspanol");
        assertEquals("es_ES", AppPreferences.getString(context, "selected_language"));
        assertEquals("es", AppPreferences.getString(context, "selected_language_code"));
        assertEquals("Iniciar sesión", text(dashboard, R.id.btnLogin));
        assertEquals("Ayuda y aviso legal", text(dashboard, R.id.txtHelpLegal));
        assertEquals("Español", text(dashboard, R.id.radioEspanol));

        AppDriver.click(dashboard, "radioEnglish");
        assertEquals("en_US", AppPreferences.getString(context, "selected_language"));
        assertEquals("Log In", text(dashboard, R.id.btnLogin));

        // The portal's language checkbox, unticked, means Spanish.
        dashboard.onPinVerified(LOGIN_URL, true, false);
        loadPage(dashboard, PORTAL + "/group/patient-portal/privacy-policy");
        // The portal's answer for _82_languageId is applied to the stored language and to the
        // dashboard's logout label.
        assertTrue(AppDriver.answerScript(dashboard, "_82_languageId", "false"));
        assertEquals("es_ES", AppPreferences.getString(context, "selected_language"));
        assertEquals("Cerrar sesión", ((Button) dashboard.findViewById(R.id.btnLogout)).getText().toString());
    }

    @Test
    public void uhOhScreenHasAnAccountLockedAndAnErrorMode() {
        Intent locked = new Intent(context, UhOhActivity.class).putExtra("AccountLockScreen", true);
        Activity uhOh = AppDriver.start(locked).get();
        // Lock mode hides the title and labels the button "Log In". Its click finishes without
        // RESULT_OK, unlike error mode below.
        assertEquals("Your account has been locked. Please log in again or contact customer support.", text(uhOh, R.id.txtMessage));
        assertEquals("Log In", text(uhOh, R.id.btnLogout));
        assertEquals(View.INVISIBLE, uhOh.findViewById(R.id.txtTitle).getVisibility());
        AppDriver.click(uhOh, "btnLogout");
        assertTrue(uhOh.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(uhOh).getResultCode());

        uhOh = AppDriver.start(new Intent(context, UhOhActivity.class)).get();
        assertEquals("We could not register this device. Please log out and try again.", text(uhOh, R.id.txtMessage));
        assertEquals(View.VISIBLE, uhOh.findViewById(R.id.txtTitle).getVisibility());
        AppDriver.click(uhOh, "btnLogout");
        // Error mode shows the title and finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(uhOh).getResultCode());
    }

    @Test
    public void losingTheNetworkShowsTheNoInternetDialog() {
        loginScreen();
        // Opening the login screen records the current connectivity in is_internet_connected.
        assertTrue(AppPreferences.getBoolean(context, "is_internet_connected"));
        // Reporting online while already online shows no dialog; only the change to offline does.
        AppDriver.setOnline(true);
        assertNull(AppDriver.dialog());
        AppDriver.setOnline(false);
        assertEquals("Please check your network connection and try again.", AppDriver.dialogMessage());
    }
}
