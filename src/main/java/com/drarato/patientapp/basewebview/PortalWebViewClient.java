package com.drarato.patientapp.basewebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarato.patientapp.PortalApplication;
import com.drarato.patientapp.R;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.DialogCallback;
import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.activity.UhOhActivity;
import com.drarato.patientapp.model.PortalConfig;
import com.drarato.patientapp.exceptions.PortalException;

/**
 * Drives the portal WebView inside a DashboardActivity. Every callback casts activity to
 * DashboardActivity, so any other host fails with a ClassCastException. With null credentials no
 * URL routing runs, and pages only hide the progress bar.
 */
public class PortalWebViewClient extends WebViewClient {

    private final PortalApplication app;
    private final Activity activity;
    private boolean errorOccurred = false;
    private final PortalConfig credentials;
    private final Resources resources;
    private boolean logoutInProgress = false;

    /**
     * @param activity    Activity instance for display purpose
     * @param credentials configuration parameters
     */
    public PortalWebViewClient(Activity activity, PortalConfig credentials, Resources resources) {
        this.activity = activity;
        this.credentials = credentials;
        this.resources = resources;
        app = PortalApplication.getInstance();
    }

    /**
     * Perform additional actions once a portal URL is loaded.
     *
     * @param url the URL that has been loaded
     */
    private void onPortalUrlLoaded(String url) {
        try {
            // Only these two exact URLs, compared case-insensitively, count as a finished login.
            // login_successful must be written before saveLoginState, which does nothing unless
            // that flag reads true.
            if (url.equalsIgnoreCase("https://www.patient-portal.example/group/patient-portal/dashboard") || url.equalsIgnoreCase("https://www.patient-portal.example/group/patient-portal/privacy-policy")) {
                AppPreferences.putBoolean(activity, "login_successful", true);
                app.setPaused(true);
                saveLoginState();
                // Read display name from portal home
                ((DashboardActivity) activity).readDisplayName();
                String currentVersion = PortalApplication.getInstance().getPortalVersion();
                AppPreferences.putString(activity, "existing_portal_version", currentVersion);
                AppPreferences.putBoolean(activity, "app_cache_flush_required", false);
                // new Handler() binds to the calling thread's Looper, which is the UI thread for
                // WebViewClient callbacks. showDashboard runs 1000 ms later, after the preferences
                // below are written.
                new Handler().postDelayed(this::showDashboard, 1000);
                AppPreferences.putBoolean(activity, "is_first_login", true);

            }
            ((DashboardActivity) activity).hideBrowserUpgrade();
            ((DashboardActivity) activity).hideLogoutLink();
            // logoutInProgress is set in onPageStarted and never cleared in this class. After a
            // logout URL, the spinner is no longer hidden here for the life of this client.
            if (!logoutInProgress) {
                final int delay = 1000;
                new Handler().postDelayed(() -> hideLoading(), delay);
            }

        } catch (PortalException exception) {
            ((DashboardActivity) activity).hideProgressBar();
            // Only saveLoginState throws PortalException here. Preferences written before it, such
            // as login_successful, stay set. OK hands control to the activity's onConfirm.
            AppUtils.showDialogWithCallback(activity, "", resources.getString(R.string.generic_something_went_wrong_msg), resources.getString(R.string.ok), "", new DialogCallback() {
                @Override
                public void onConfirm() {
                    ((DashboardActivity) activity).onConfirm();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    /**
     * Checks if URL is private error page or not.
     *
     * @param url URL to be verified.
     * @return TRUE if URL contains "/web/patient-portal/login" && "patient-portal%2Fprivateerrorpage"
     * FALSE otherwise.
     */
    private boolean isPrivateErrorPage(String url) {
        // Both parts must match: the login path and the URL-encoded
        // "patient-portal/privateerrorpage" in the query.
        return url.contains("/web/patient-portal/login") && (url.contains("patient-portal%2Fprivateerrorpage"));
    }

    /**
     * Show dashboard
     */
    private void showDashboard() {
        ((DashboardActivity) activity).showDashboard();
    }

    /**
     * Hide loading circle overlay
     */
    private void hideLoading() {
        ((DashboardActivity) activity).hideProgressBar();
    }

    /**
     * Save the login credentials and related preferences once the login has succeeded.
     *
     * @throws PortalException if any internal error occurs
     */
    private void saveLoginState() throws PortalException {

        // Reads the flag written by onPortalUrlLoaded just before this call.
        if (AppPreferences.getBoolean(activity, "login_successful")) {

            try {
                if (AppPreferences.getBoolean(activity, "is_fingerprint_hardware_supported")) {
                    ((DashboardActivity) activity).encryptValue(credentials.getEmail(), "key_email");
                    ((DashboardActivity) activity).encryptValue(credentials.getPassword(), "key_pswd");
                } else {
                    ((DashboardActivity) activity).encryptValue(credentials.getEmail(), "key_email");
                }
            } catch (PortalException e) {
                // Rethrown with a fixed message; the caught exception is not attached as the
                // cause.
                throw new PortalException("Exception occurred in encrypt text");
            }
            // Copies the remember_me choice into remember_email only when a login completes.
            AppPreferences.putBoolean(activity, "remember_email", AppPreferences.getBoolean(activity, "remember_me"));
            if (AppPreferences.getBoolean(activity, "is_fingerprint_enabled")) {
                // The lock is cleared only when fingerprint login is enabled; otherwise
                // touch_id_locked keeps its value.
                AppPreferences.putBoolean(activity, "touch_id_locked", false);
            }
        }
    }

    /**
     * Load the account locked screen
     */
    private void showAccountLocked() {
        ((DashboardActivity) activity).hideProgressBar();
        Intent i = new Intent(activity, UhOhActivity.class);
        i.putExtra("AccountLockScreen", true);
        activity.startActivity(i);

    }

    /**
     * Show credentials mismatch dialog and reload login screen.
     */
    private void showCredentialMismatch() {
        AppUtils.showDialog(activity, "", resources.getString(R.string.username_password_mismatch), resources.getString(R.string.ok), "");
        ((DashboardActivity) activity).hideProgressBar();
        ((DashboardActivity) activity).resetWebView();
        // Cleared again in onPortalUrlLoaded on the next completed login.
        AppPreferences.putBoolean(activity, "app_cache_flush_required", true);
    }

    /**
     * Show Oops page for System error.
     */
    private void showUhOhScreen() {
        ((DashboardActivity) activity).hideProgressBar();
        // Request code 10 returns a result to the activity. The account-locked screen above is
        // started without one.
        Intent i = new Intent(activity, UhOhActivity.class);
        i.putExtra("AccountLockScreen", false);
        activity.startActivityForResult(i, 10);
    }

    /**
     * Notify the host application that a resource is being loaded from the network.
     *
     * @param view the WebView object that is loading the resource.
     * @param url  the url that is being loaded.
     */
    @Override
    public void onLoadResource(WebView view, String url) {

        if (null == view || null == url) {
            return;
        }
        ((DashboardActivity) activity).hideBrowserUpgrade();
        ((DashboardActivity) activity).hideLogoutLink();
        ((DashboardActivity) activity).hidePrintPreview();
        ((DashboardActivity) activity).hidePrintIcons();
    }

    /**
     * API is called when the new page being displayed in webview.
     *
     * @param view WebView object
     * @param url  URL of the page
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (null == view || null == url) {
            return;
        }
        ((DashboardActivity) activity).hideBrowserUpgrade();

    }


    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The first matching pattern wins, so the order matters. Any URL not listed falls through
        // to onPortalUrlLoaded, which only treats two exact URLs as a completed login.
        if (!errorOccurred && credentials != null) {
            // A login URL whose query carries the encoded dashboard target means the portal
            // returned to login instead of the dashboard, which is handled as wrong credentials.
            // Loading about:blank keeps the returned login page from showing behind the dialog.
            if (url.contains("/web/patient-portal/login?") && (url.contains("patient-portal%2Fdashboard"))) {
                showCredentialMismatch();
                view.loadUrl("about:blank");
            } else if (url.contains("/web/patient-portal/verify-identity")) {
                showAccountLocked();
            } else if (url.contains("/web/patient-portal/genericError") || url.contains("/web/patient-portal/privateerrorpage") || isPrivateErrorPage(url) || url.contains("/group/patient-portal/privateerrorpage")) {
                showUhOhScreen();
            } else if (url.contains("/group/patient-portal/account-management")) {
                ((DashboardActivity) activity).checkVerification(true);
            } else if (url.equalsIgnoreCase("https://www.patient-portal.example/web/patient-portal/login")) {
                ((DashboardActivity) activity).hideProgressBar();
                ((DashboardActivity) activity).showLoginScreen(false);
            } else if (url.contains("/saml/slo_logout")) {
                // Nothing to do on SAML logout
            } else {
                onPortalUrlLoaded(url);
            }
            // Runs after the chain, so privacy-policy gets the panel in addition to passing
            // through onPortalUrlLoaded above.
            if (url.contains("/group/patient-portal/account-management") || url.contains("/group/patient-portal/privacy-policy")) {
                ((DashboardActivity) activity).showHiddenPanel();
                ((DashboardActivity) activity).checkLanguageCheckbox();
            }
        } else {
            ((DashboardActivity) activity).hideProgressBar();
        }
    }

    /**
     * This Method gets invoked on start of new page
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Reset on every page start so that an error from the previous load does not block routing
        // in onPageFinished for this page.
        errorOccurred = false;
        if (credentials != null) {
            ((DashboardActivity) activity).showProgressBar();
            if (url.contains("/secur/logout.jsp?")) {
                logoutInProgress = true;
                ((DashboardActivity) activity).showLoginScreen(true);
            }
        } else {
            ((DashboardActivity) activity).hideProgressBar();
        }
    }

    /**
     * Report an error to the host application. These errors are unrecoverable
     * (i.e. the main resource is unavailable). If errorCode is within the range
     * the error is platform-internal otherwise it is related to a platform
     * resource being requested.
     *
     * @param webView     the WebView that reported the error.
     * @param errorCode   The error code corresponding to an ERROR_* value.
     * @param description A String describing the error.
     * @param failingUrl  The url that failed to load.
     */
    @Override
    public void onReceivedError(final WebView webView, int errorCode, String description, String failingUrl) {

        // The WebView reports its errors with the negative ERROR_* codes.
        if (errorCode < 0) {
            // Only the first error of a page shows a dialog. Later ones only hide the progress
            // bar, because errorOccurred stays true until the next onPageStarted.
            if (credentials != null && !activity.isFinishing() && !errorOccurred) {
                ((DashboardActivity) activity).hideProgressBar();
                // The dialog text is the resource string followed by the code and ")." For
                // example, code 5 appends "5).".
                AppUtils.showDialogWithCallback(activity, "", resources.getString(R.string.web_view_error) + errorCode + ").", resources.getString(R.string.ok), "", new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        if (webView != null) {
                            if (webView.getUrl() != null) {
                                // Go back only if there is history and the current page is neither
                                // login nor dashboard. From the dashboard, OK returns to the login
                                // screen; from login, OK does nothing.
                                if (webView.canGoBack() && !(webView.getUrl().contains("/web/patient-portal/login")) && !(webView.getUrl().contains("/group/patient-portal/dashboard"))) {
                                    webView.goBack();
                                    return;
                                }
                                if ((webView.getUrl().contains("/group/patient-portal/dashboard"))) {
                                    ((DashboardActivity) activity).showLoginScreen(false);
                                }
                            } else {
                                ((DashboardActivity) activity).showLoginScreen(false);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                ((DashboardActivity) activity).hideProgressBar();
            }
            // Set even when no dialog was shown, which also stops routing in onPageFinished.
            errorOccurred = true;

        }
    }


    /**
     * Report web resource loading error to the host application. These errors usually indicate
     * inability to connect to the server. Note that unlike the deprecated version of the callback,
     * the new version will be called for any resource (iframe, image, and so on) not just for the
     * main page. Thus, it is recommended to perform minimum required work in this callback.
     *
     * @param webView            the WebView that reported the error.
     * @param webResourceRequest the request
     * @param webResourceError   the error
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(final WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {

        // This overload also fires for subresources such as images and iframes; only the main
        // page's failure is handled, as the older overload does.
        if (webResourceError.getErrorCode() < 0 && webResourceRequest.isForMainFrame()) {
            if (credentials != null && !activity.isFinishing() && !errorOccurred) {
                ((DashboardActivity) activity).hideProgressBar();
                String description = null;
                if (webResourceError.getDescription() != null) {
                    description = String.valueOf(webResourceError.getDescription());
                }
                AppUtils.showDialogWithCallback(activity, "", resources.getString(R.string.web_view_error) + webResourceError.getErrorCode() + ").", resources.getString(R.string.ok), "", new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        if (webView != null) {
                            if (webView.getUrl() != null) {
                                if (webView.canGoBack() && !(webView.getUrl().contains("/web/patient-portal/login")) && !(webView.getUrl().contains("/group/patient-portal/dashboard"))) {
                                    webView.goBack();
                                    return;
                                }
                                if ((webView.getUrl().contains("/group/patient-portal/dashboard"))) {
                                    ((DashboardActivity) activity).showLoginScreen(false);
                                }
                            } else {
                                ((DashboardActivity) activity).showLoginScreen(false);
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                ((DashboardActivity) activity).hideProgressBar();
            }
            // Same rule as the older overload: one dialog per page start.
            errorOccurred = true;

        }
    }

    /**
     * Notify the host application that an SSL error occurred while loading a resource.
     *
     * @param view    the WebView that is initiating the callback.
     * @param handler the SslErrorHandler object for handling user's response.
     * @param error   the SslError object containing the SSL certificate error.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            // The progress bar is hidden on both paths; the catch only adds a log line.
            AppUtils.handleSslError(handler, error);
        } catch (PortalException exception) {
            // no use of from throwing from PortalException from here exception hence  just log
            Log.w("TAG", "IOException occured while verifying hostname");
            ((DashboardActivity) activity).hideProgressBar();
        }
        ((DashboardActivity) activity).hideProgressBar();
    }

    /**
     * Decides the url should be loaded in webview or not
     *
     * @param view    WebView object
     * @param request Url to load in WebView
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (null != activity) {
            // This exact URL, compared case-insensitively, resets the WebView instead of loading.
            // Otherwise AppUtils.openLink decides, and true keeps the URL out of this WebView.
            if (request.getUrl().toString().equalsIgnoreCase("https://www.patient-portal.example/c")) {
                ((DashboardActivity) activity).resetWebView();
                return true;
            } else {
                return AppUtils.openLink(activity, request.getUrl().toString());
            }
        } else {
            // With no activity, every navigation is blocked.
            return true;
        }
    }

    /**
     * @param view Webview object
     * @param url  URL to be loaded in webview
     *
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Same rule as the request-based overload, used by WebView versions that call the String
        // form.
        if (null != activity) {
            if (url.equalsIgnoreCase("https://www.patient-portal.example/c")) {
                ((DashboardActivity) activity).resetWebView();
                return true;
            } else {
                return AppUtils.openLink(activity, url);
            }
        } else {
            return true;
        }
    }

}
