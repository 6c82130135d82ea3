/*
 * Hosts the portal's native login form over a WebView and runs both the password login and the
 * fingerprint login. State such as remembered email, language and fingerprint choices is restored
 * from AppPreferences in a fixed order. Each load goes through openUrl to SslPinner, and its onPin
 * callbacks decide whether loadDashboard rebuilds the WebView and sends credential headers made by
 * buildLoginRequest. Fingerprint login first creates a KeyStore key and a Cipher, then hands them
 * to FingerprintDialogFragment. Stored credentials decrypt through decryptValue, which needs the
 * IV that encryptValue saved. Page-triggered downloads are queued on DownloadManager from a worker
 * thread.
 */
package com.drarato.patientapp.activity;

import android.Manifest;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.drarato.patientapp.PortalApplication;
import com.drarato.patientapp.R;
import com.drarato.patientapp.basewebview.BaseWebViewActivity;
import com.drarato.patientapp.basewebview.PortalChromeClient;
import com.drarato.patientapp.basewebview.PortalWebViewClient;
import com.drarato.patientapp.exceptions.PortalException;
import com.drarato.patientapp.fingerprintui.FingerprintDialogFragment;
import com.drarato.patientapp.model.PortalConfig;
import com.drarato.patientapp.network.NetworkUtils;
import com.drarato.patientapp.security.SslPinner;
import com.drarato.patientapp.security2.KeyStoreDecryptor;
import com.drarato.patientapp.security2.KeyStoreEncryptor;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.DialogCallback;
import com.drarato.patientapp.support.LocaleHelper;
import com.drarato.patientapp.support.TimerListener;
import com.drarato.patientapp.support.WebViewListener;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * Acts as its own DialogCallback for the logout confirmation, its own TimerListener for session
 * warnings and expiry, and its own WebViewListener. The onPinVerified parameters match the flags
 * that openUrl passes to SslPinner, so that callback is where a checked URL is finally loaded.
 * Most view fields are cached lazily by private getters, and much of the login state lives in
 * shared preferences rather than in fields.
 */
public class DashboardActivity extends BaseWebViewActivity implements DialogCallback, TimerListener,WebViewListener {

    private static final String TAG = DashboardActivity.class.getSimpleName();
    /**
     * Taken from the application in onCreate. Only onFingerprintToggled and loadDashboard send
     * events through it, and both run after onCreate has finished.
     */
    private Tracker tracker;
    // Variables required for downloading files
    private String downloadUrl = "";
    /**
     * downloadUrl and fileName hold the last requested download. When downloadFile has to ask for
     * storage permission, it returns without downloading, and onRequestPermissionsResult retries
     * with these two fields. They must therefore still describe that request when the permission
     * answer arrives.
     */
    private String fileName = "";

    // Views in login form
    private WebView dashboardWebView = null;
    /**
     * Each view field starts null and is filled by its getter through findViewById on first use.
     * Code that sets a field back to null, as is done for dashboardWebView, makes the next getter
     * call look the view up again.
     */
    private ProgressBar loadingProgressBar = null;
    private RelativeLayout loginLayout = null;
    private Button loginButton = null;
    private TextView agreementLinkView = null;
    private TextView agreementView = null;
    private TextView helpLegalView = null;
    private EditText emailField = null;
    private EditText passwordField = null;
    private ImageView informationImage = null;
    private CheckBox rememberMeBox = null;
    private CheckBox fingerprintBox = null;
    private RadioGroup languageGroup = null;
    private RadioButton englishButton = null;
    private RadioButton spanishButton = null;
    private TextView copyrightView = null;
    private Button logoutButton = null;
    private TextView usernameView = null;
    private ImageView logoImage = null;
    private LinearLayout eulaLayout = null;
    private LinearLayout checkBoxLayout = null;
    private TextView versionView = null;
    private ImageView fingerprintImage = null;
    private TextView useFingerprintView = null;

    // Fingerprint objects
    private KeyguardManager keyguardManager = null;
    private FingerprintManagerCompat fingerprintManager = null;
    /**
     * Created again by setupFingerprint each time that method finds fingerprint hardware, and left
     * null when no hardware is detected. showFingerprintDialog and onResume check it for null
     * before use.
     */
    private FingerprintDialogFragment fingerprintDialog;
    /**
     * Set by initCipher on API 23 and later, then wrapped in a CryptoObject for the dialog. Below
     * API 23, initCipher does not assign it.
     */
    private Cipher cipher;
    /**
     * Assigned and loaded by generateKey, so initCipher must run after generateKey. With a null
     * keyStore, initCipher returns false on API 23 and later, and throws PortalException below
     * that.
     */
    private KeyStore keyStore;

    // Dialog object
    private AlertDialog dialog;

    // This object is used for encrypting/decrypting data using android KeyStore
    private KeyStoreEncryptor keyStoreHelper;
    /**
     * The KeyStoreDecryptor constructor below can throw. The exception is swallowed, so this field
     * stays null in that case.
     */
    private KeyStoreDecryptor cryptoHelper;

    // This object is used for opening file picker
    public ValueCallback<Uri[]> fileChooserCallback;

    /**
     * Builds and restores the whole login screen before the analytics tracker is fetched. Nothing
     * called from initDashboardViews sends an analytics event, so this order is enough.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initDashboardViews();
        tracker = PortalApplication.getInstance().getTracker();
    }

    /**
     * Every resource lookup made through this activity's base context goes through the context
     * returned by LocaleHelper.wrapContext.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * Inflates the layout into the base activity's main content and wires all listeners. It then
     * restores state in a fixed order: remembered email, language, fingerprint setup, then the
     * fingerprint checkbox. The greeting and the fingerprint icon visibility come after these,
     * because they read what those steps just wrote to preferences and views.
     */
    private void initDashboardViews() {

        // Reset the crash message flag
        AppPreferences.putBoolean(this, "exception_occurred", false);

        // Inflate root layout in base view and add it to base layout of base view
        LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A throwaway RelativeLayout parent lets the root view's layout params be resolved without
        // attaching it. addView on the next line then attaches it to the base view's content.
        RelativeLayout rootLayout = (RelativeLayout) layoutInflater.inflate( R.layout.activity_dashboard, new RelativeLayout(this), false);
        getMainContent().addView(rootLayout);
        // Pan mode is used while the login form is showing. showDashboard switches to resize mode,
        // and showLoginScreen switches back to pan.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Both system managers are fetched here because checkFingerprintSetup is later called with
        // these fields, both in onFingerprintToggled and in onRequestPermissionsResult. Reading
        // them through the getters ensures they are not null at that point.
        fingerprintManager = getFingerprintManager();
        keyguardManager = getKeyguardManager();

        // Hide toolbar
        hideToolbar();

        // Update toolbar
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle("");
            actionbar.setDisplayHomeAsUpEnabled(false);
            actionbar.setDisplayShowHomeEnabled(false);
        }

        // Initializing encryption objects, so that they can be reused multiple times
        keyStoreHelper = new KeyStoreEncryptor(getApplicationContext());
        // If KeyStoreDecryptor cannot be built, the error is ignored here. Later decryption then
        // has no helper to work with.
        try {
            cryptoHelper = new KeyStoreDecryptor();
        }  catch (Exception e) {
            // Decryption stays unavailable
        }

        // Initializing views
        loginLayout = getLoginLayout();
        // A tap on the empty background of the form reaches handleClick's relLogin case, which
        // hides the keyboard.
        loginLayout.setOnClickListener(clickListener);

        loginButton = getLoginButton();
        loginButton.setOnClickListener(clickListener);

        agreementView = getAgreementView();
        agreementLinkView = getAgreementLinkView();
        agreementLinkView.setOnClickListener(clickListener);

        helpLegalView = getHelpLegalView();
        helpLegalView.setOnClickListener(clickListener);

        emailField = getEmailField();
        passwordField = getPasswordField();

        informationImage = getInformationImage();
        informationImage.setOnClickListener(clickListener);

        fingerprintImage = getFingerprintImage();
        fingerprintImage.setOnClickListener(clickListener);

        useFingerprintView = getUseFingerprintView();

        rememberMeBox = getRememberMeBox();
        rememberMeBox.setOnClickListener(clickListener);

        fingerprintBox = getFingerprintBox();
        fingerprintBox.setOnClickListener(clickListener);

        languageGroup = getLanguageGroup();
        languageGroup.setOnCheckedChangeListener(languageChangeListener);

        englishButton = getEnglishButton();
        spanishButton = getSpanishButton();

        copyrightView = getCopyrightView();

        logoutButton = getLogoutButton();
        logoutButton.setOnClickListener(clickListener);

        loadingProgressBar = getProgressBar();

        usernameView = getUsernameView();
        logoImage = getLogoImage();
        eulaLayout = getEulaLayout();
        checkBoxLayout = getCheckBoxLayout();
        versionView = getVersionView();
        // The span covers the whole text, from 0 to its length, so the agreement label is fully
        // underlined. applyLocale repeats this because setText with a new string replaces the
        // span.
        SpannableString content = new SpannableString(
                localizedResources.getString(R.string.end_user_agreement_login));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        getAgreementLinkView().setText(content);

        // The portrait_only resource flag is also used by applyFonts to pick font files and by
        // onConfigurationChanged to skip relayout. Here it stacks the agreement texts vertically
        // on portrait-only devices.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            getEulaLayout().setOrientation(LinearLayout.VERTICAL);
        } else {
            getEulaLayout().setOrientation(LinearLayout.HORIZONTAL);
        }

        // Apply font to headers of all views
        applyFonts();

        // Restore remember flag state
        restoreRememberedEmail();

        // Restore language
        restoreLanguage();

        // Set up fingerprint
        setupFingerprint();

        // Restore fingerprint state
        restoreFingerprintState();

        // Update greeting message
        updateGreeting(localizedResources);

        // Set version
        try {
            // localizedResources comes from the base activity. When it is null, the version line
            // is hidden. Otherwise the version label is joined directly to versionName, with no
            // separator added in code.
            if(localizedResources!=null) {
                String versionString = localizedResources.getString(R.string.version) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                versionView.setText(versionString);
                versionView.setVisibility(View.VISIBLE);
            } else {
                versionView.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            // If the lookup of this app's own package info throws, the version line is hidden
            // instead of shown empty.
            versionView.setVisibility(View.GONE);
        }

        // Runs after the view lookups so the logo can get size-dependent layout params at startup.
        // onConfigurationChanged handles later rotations.
        adjustLogoLayout();

        // Runs last, after the form is fully restored. Both of the update dialog's callbacks
        // finish this activity.
        showUpdateDialog();

        // Display fingerprint image according to is_fingerprint_enabled flag
        if(getFingerprintBox().isChecked()) {
            // The icon and its label follow the checkbox state that restoreFingerprintState has
            // just set. INVISIBLE, unlike GONE, keeps their space in the layout. The same rule is
            // repeated in onResume and showLoginScreen.
            getFingerprintImage().setVisibility(View.VISIBLE);
            getUseFingerprintView().setVisibility(View.VISIBLE);
        } else {
            getFingerprintImage().setVisibility(View.INVISIBLE);
            getUseFingerprintView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One listener serves every clickable view, and handleClick dispatches on the view id. Field
     * initializers run before onCreate, so this reference exists when initDashboardViews registers
     * it.
     */
    View.OnClickListener clickListener = this::handleClick;

    /**
     * Registered in initDashboardViews before restoreLanguage runs. Because of that, the
     * setChecked calls in restoreLanguage also reach onLanguageChanged.
     */
    RadioGroup.OnCheckedChangeListener languageChangeListener = this::onLanguageChanged;

    /**
     * This activity is the callback given to the logout confirmation dialog in handleClick.
     * Confirming returns to the login form, and because fromResume is false, showLoginScreen also
     * loads the portal logout URL.
     */
    @Override
    public void onConfirm() {
        showLoginScreen(false);
    }

    /**
     * Cancelling the logout dialog only dismisses the dialog kept from handleClick, so the session
     * stays as it was.
     */
    @Override
    public void onCancel() {
        if(dialog!=null) {
            dialog.dismiss();
        }
    }

    /**
     * Unlike onPinMismatch, the progress bar and the web view are reset only after the user
     * confirms the error dialog. The reset runs inside the dialog's onConfirm.
     */
    @Override
    public void onPinCheckFailed() {
        AppUtils.showDialogWithCallback(DashboardActivity.this, "", localizedResources.getString(R.string.generic_something_went_wrong_msg), localizedResources.getString(R.string.ok), "", new DialogCallback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                hideProgressBar();
                resetWebView();
            }
        });
    }

    /**
     * A mismatch on a URL containing the dashboard path, which is the password-login target,
     * returns the user to the login screen. Any other URL only discards the web view. For example,
     * a mismatch on the dashboard URL calls showLoginScreen(false), which checks the logout URL
     * next. That URL lacks the dashboard path, so a second mismatch ends in resetWebView instead
     * of looping.
     */
    @Override
    public void onPinMismatch(String url) {
        hideProgressBar();
        AppUtils.showDialog(DashboardActivity.this, "", localizedResources.getString(R.string.generic_something_went_wrong_msg), localizedResources.getString(R.string.ok), "");
        if (url.contains("/group/patient-portal/dashboard")) {
            showLoginScreen(false);
        } else {
            resetWebView();
        }
    }

    /**
     * loadDirectly separates plain navigation from a login. For example, the logout URL from
     * showLoginScreen is opened with loadDirectly true and is loaded on the current web view. A
     * login has loadDirectly false and goes through loadDashboard, which rebuilds the web view and
     * adds the credential headers.
     */
    @Override
    public void onPinVerified(String loadUrl, boolean isFromLoginScreen, boolean loadDirectly) {

        // Hide progress bar
        hideProgressBar();

        if(!loadDirectly) {
            // Load user dashboard url
            loadDashboard(isFromLoginScreen, loadUrl);

        } else {
            // A direct load keeps the web view's current settings and client and adds no extra
            // headers.
            getDashboardWebView().loadUrl(loadUrl);

            // Reset paused flag
            PortalApplication.getInstance().setPaused(false);
        }
    }

    /**
     * Expiry is ignored while the login form is showing, because no dashboard session is open on
     * screen then.
     */
    @Override
    public void onSessionExpired() {

        if(!isLoginVisible()) {
            AppUtils.finishOrLogout(DashboardActivity.this, true);
        }
    }

    /**
     * The current login visibility is passed along, so AppUtils can decide whether a logout is
     * needed.
     */
    @Override
    public void onSessionWarning() {
        AppUtils.logoutIfNeeded(DashboardActivity.this, isLoginVisible(), true);
    }

    /**
     * The web view is hidden and the cached reference dropped after the base class is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        WebView webView = getDashboardWebView();
        if(webView!=null) {
            webView.setVisibility(View.GONE);
            dashboardWebView = null;
        }

        // The fingerprint dialog is dismissed only when it is actually attached to the fragment
        // manager.
        if(fingerprintDialog!=null && fingerprintDialog.isAdded()) {
            fingerprintDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        // Request code 10 returns to the login screen, but only on RESULT_OK. Request code 100 is
        // the file chooser: its pending callback receives the parsed result once and is then
        // cleared.
        if (requestCode == 10) {
            if (resultCode == RESULT_OK) {
                // Set activity as login
                showLoginScreen(false);
            }
        } else if (requestCode == 100) {
            // With no pending chooser callback there is nothing to answer, so the result is
            // dropped.
            if (fileChooserCallback == null) return;
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent));
            fileChooserCallback = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through web history only when there is history and the current page is
        // neither the login page nor the dashboard page. On the login form, Back opens the home
        // screen instead of finishing this activity. Otherwise the task moves to the background.
        // In neither case is the activity finished.
        WebView dashboardWebView = getDashboardWebView();
        if(dashboardWebView != null && dashboardWebView.canGoBack() && !dashboardWebView.getUrl().contains("/web/patient-portal/login") && !dashboardWebView.getUrl().contains("/group/patient-portal/dashboard")) {
            dashboardWebView.goBack();
        } else if(getLoginLayout().getVisibility() == View.VISIBLE) {
            // An explicit home intent sends the user to the launcher while this task stays alive.
            Intent startMain= new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        } else {
            // true moves the task back even when this activity is not the task's root.
            moveTaskToBack(true);
        }
    }

    /**
     * Re-creates layout params in code after a rotation, but only when the portrait_only flag is
     * false. The logo is 242 by 56 dp converted to pixels; for example, at density 2.0 it is 484
     * by 112 px. In landscape the margins depend on screen height in pixels and on density. In
     * portrait fixed, larger margins are used.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;

        // Layouts are only adjusted on devices that allow rotation
        if (!this.getResources().getBoolean(R.bool.portrait_only)) {
            float density = metrics.density;
            // The cast truncates. At density 1.75 the width is 242 × 1.75 = 423.5, which becomes
            // 423 px.
            int logoWidth = (int) (242 * density);
            int logoHeight = (int) (density * 56);

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getDashboardWebView().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                // Heights strictly between 768 and 810 px are split further by density. Between 1
                // and 1.5, and at 1.5 or more, the margins are tight (8 to 10 dp). At 1 or less,
                // roomier 70 and 40 dp margins are used. For example, heightPixels 800 at density
                // 1.3 takes the first branch.
                if (heightPixels > 768 && heightPixels < 810) {
                    if (density > 1 && density < 1.5) {
                        getLogoImage().setLayoutParams(createRelativeLayoutParams(logoWidth, logoHeight, 0, 8, 0, 0, RelativeLayout.CENTER_HORIZONTAL, 0, 0));
                        getEulaLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 8, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.btnLogin));
                        getLanguageGroup().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 5, 0, 10, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.chkBoxLayout));
                    } else if (density >= 1.5) {
                        getLogoImage().setLayoutParams(createRelativeLayoutParams(logoWidth, logoHeight, 0, 8, 0, 0, RelativeLayout.CENTER_HORIZONTAL, 0, 0));
                        getEulaLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 10, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.btnLogin));
                        getLanguageGroup().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 5, 0, 10, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.chkBoxLayout));
                    } else {
                        getLogoImage().setLayoutParams(createRelativeLayoutParams(logoWidth, logoHeight, 0, 70, 0, 0, RelativeLayout.CENTER_HORIZONTAL, 0, 0));
                        getEulaLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 40, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.btnLogin));
                        getLanguageGroup().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 10, 0, 20, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.chkBoxLayout));
                    }
                } else if (heightPixels >= 768) {
                    // Reached when the height is exactly 768 px or at least 810 px. These screens
                    // get the roomier landscape margins.
                    getLogoImage().setLayoutParams(createRelativeLayoutParams(logoWidth, logoHeight, 0, 70, 0, 0, RelativeLayout.CENTER_HORIZONTAL, 0, 0));
                    getEulaLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 40, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.btnLogin));
                    getLanguageGroup().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 12, 0, 22, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.chkBoxLayout));
                } else {
                    // Screens shorter than 768 px in landscape get the tightest margins.
                    getLogoImage().setLayoutParams(createRelativeLayoutParams(logoWidth, logoHeight, 0, 8, 0, 0, RelativeLayout.CENTER_HORIZONTAL, 0, 0));
                    getEulaLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 5, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.btnLogin));
                    getLanguageGroup().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 2, 0, 10, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.chkBoxLayout));
                }

                // In landscape the email and password fields are inset 280 dp on both sides, and
                // the checkbox row is laid out horizontally below the password field.
                getEmailField().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 280, 5, 280, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.txtDisplayUsername));
                getPasswordField().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 280, 10, 280, 10, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.edtEmail));
                getCheckBoxLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.edtPswd));
                getCheckBoxLayout().setOrientation(LinearLayout.HORIZONTAL);
            } else {
                // Portrait on a rotatable device pushes the logo 180 dp down and insets the text
                // fields 120 dp on each side.
                getLogoImage().setLayoutParams(createRelativeLayoutParams(logoWidth, logoHeight, 0, 180, 0, 0, RelativeLayout.CENTER_HORIZONTAL, 0, 0));
                getLanguageGroup().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 40, 0, 40, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.chkBoxLayout));
                getEulaLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 60, 0, 60, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.btnLogin));
                getEmailField().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 120, 20, 120, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.txtDisplayUsername));
                getPasswordField().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 120, 15, 120, 20, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.edtEmail));
                getCheckBoxLayout().setLayoutParams(createRelativeLayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.BELOW, R.id.edtPswd));
            }
        }
    }

    /**
     * On resume, the code starts the session timer, refreshes the fingerprint icon, possibly
     * reopens the fingerprint prompt, and finally runs the session check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The timer is started with this activity as its listener and is stopped in onPause.
        // Session warnings and expiry therefore arrive only while this screen is in the
        // foreground.
        getSessionTimer().start(this);

        // Display fingerprint image according to is_fingerprint_enabled flag
        if(getFingerprintBox().isChecked()) {
            getFingerprintImage().setVisibility(View.VISIBLE);
            getUseFingerprintView().setVisibility(View.VISIBLE);
        } else {
            getFingerprintImage().setVisibility(View.INVISIBLE);
            getUseFingerprintView().setVisibility(View.INVISIBLE);
        }

        // Show the fingerprint dialog again when the user returns to the app from background
        if(AppUtils.isSessionActive() && PortalApplication.getInstance().isActive()) {

            // Only on the login screen and if the dialog is not already shown
            if(isLoginVisible() && null != fingerprintDialog && !fingerprintDialog.isAdded()){
                // The prompt is reopened through the tap handler, so the same checks apply as for
                // a tap: enabled, allowed, not locked and no load in progress.
                onFingerprintImageClick();
            }
        }

        // Check session timeout and logout if needed
        AppUtils.checkSessionOnResume(DashboardActivity.this, isLoginVisible(), true);
    }

    /**
     * Stopping the timer here pairs with its start in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getSessionTimer().stop();
    }

    // Returns true if the login form is shown instead of the dashboard view
    private boolean isLoginVisible() {
        // The login form and the dashboard are shown in turn, so the visibility of the login
        // layout says which one is on screen.
        return (getLoginLayout().getVisibility() == View.VISIBLE);
    }

    /**
     * Shown only when app_version_update_required is set. onConfirm opens VersionUpdateActivity.
     * onCancel opens the store listing through the market scheme. Both paths then finish this
     * activity.
     */
    private void showUpdateDialog() {
        if(AppPreferences.getBoolean(this, "app_version_update_required")) {
            AppUtils.showDialogWithCallback(DashboardActivity.this, localizedResources.getString(R.string.drarato), localizedResources.getString(R.string.update_available), localizedResources.getString(R.string.cancel), localizedResources.getString(R.string.update), new DialogCallback() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(DashboardActivity.this, VersionUpdateActivity.class);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onCancel() {
                    try {
                        // If no app can handle the market scheme, ActivityNotFoundException is
                        // caught and the web listing is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }

                    finish();
                }
            });
        }
    }

    /**
     * The keyboard is hidden only when a view is given, because its window token is needed. Focus
     * is cleared from the login layout in every case.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        getLoginLayout().clearFocus();
    }

    /**
     * From API 23 the storage write permission is checked at runtime. If it is missing, permission
     * is requested with code 2 and the method returns, and onRequestPermissionsResult retries with
     * the downloadUrl and fileName fields. Below API 23 the download starts directly. The progress
     * bar shown here is hidden by showDownloadToast once the request has been queued.
     */
    private void downloadFile(final String downloadUrl, final String fileName) {
        showProgressBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Initiate download
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // The Handler on the main looper lets the worker thread post the toast and the
                // progress-bar update back to the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());

                // startDownload runs on a new single-thread executor, off the main thread.
                executor.execute(() -> startDownload(downloadUrl, fileName, handler));
                // shutdown right after execute still lets the queued task finish, and then the
                // thread ends, so no executor is kept.
                executor.shutdown();
            } else { //request for the permission
                // Request code 2 ties the answer in onRequestPermissionsResult back to this
                // download.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        }else {
            // Initiate download
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());

            executor.execute(() -> startDownload(downloadUrl, fileName, handler));
            executor.shutdown();

        }
    }


    /**
     * When a permission request is interrupted, grantResults is empty; both cases treat an empty
     * array as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Code 1 is the fingerprint permission. When granted, checkFingerprintSetup runs with
            // the cached managers; when denied, only a message is shown.
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Check setup
                    checkFingerprintSetup(keyguardManager, fingerprintManager );

                } else {

                    // Fingerprint usage permission not granted.
                    AppUtils.showDialog(DashboardActivity.this, localizedResources.getString(R.string.fingerprint_cannot_be_captured), "", localizedResources.getString(R.string.ok), "");
                }
                break;

            // Code 2 is the storage permission requested by downloadFile. When granted, the
            // download is retried with the stored downloadUrl and fileName.
            case 2:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted. Continue
                    downloadFile(downloadUrl, fileName);
                }
                else {
                    // Permission denied for writing into external storage on device.
                    AppUtils.showDialog(DashboardActivity.this, localizedResources.getString(R.string.app_name), localizedResources.getString(R.string.storage_access_denied), localizedResources.getString(R.string.ok), "");
                }
                break;
        }
    }

    /**
     * Every URL load started here goes through SslPinner. The two flags given here match those
     * that onPinVerified receives, and the progress bar shown here is hidden by the onPin
     * callbacks.
     */
    public void openUrl(boolean isFromLoginScreen, boolean loadDirectly, String loadUrl) {

        showProgressBar();

        // The pinner is built with this activity, the same object that implements the onPin
        // callbacks.
        SslPinner sslPinner = new SslPinner(DashboardActivity.this, isFromLoginScreen, loadDirectly);
        sslPinner.checkUrl(loadUrl);
    }

    /**
     * Resetting Web View
     */
    public void resetWebView() {
        // Drops the current web session. It hides the view, clears cookies, blanks the user agent,
        // stops loading, installs a PortalWebViewClient with no login request, and nulls the
        // cached field. If no web view is found, nothing happens, and the progress bar is not
        // touched either.
        WebView webView = getDashboardWebView();
        if(webView !=null) {
            webView.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // removeAllCookies runs asynchronously, and its callback is not used.
                CookieManager.getInstance().removeAllCookies(removed -> {
                });
            }


            getDashboardWebView().getSettings().setUserAgentString("");
            webView.stopLoading();
            webView.setWebViewClient(new PortalWebViewClient(DashboardActivity.this, null, localizedResources));
            // Nulling the field makes the next getDashboardWebView call look the view up by id
            // again before loadDashboard reconfigures it.
            dashboardWebView = null;

            // Hide progress bar
            hideProgressBar();
        }
    }

    /**
     * Hides the login form and shows the dashboard web view.
     */
    public void showDashboard() {
        // Hides the login form, clears the email field and shows the toolbar and web view.
        // restoreRememberedEmail fills the email field again on the way back to login.
        WebView webView = getDashboardWebView();
        getLoginLayout().setVisibility(View.GONE);
        getEmailField().setText("");
        showToolbar();
        webView.setVisibility(View.VISIBLE);
        // Resize mode lets page inputs stay visible above the keyboard while the dashboard is
        // shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Several methods set the field to null to drop a web view. This getter then finds the same
     * layout view by id again. A reset therefore replaces settings and the client but keeps the
     * view object.
     */
    private WebView getDashboardWebView() {

        if (dashboardWebView == null) {
            dashboardWebView = findViewById(R.id.webviewDashboard);
        }
        return dashboardWebView;
    }

    /**
     * The IV is stored under the preference key plus "_IV". For key_email that is key_email_IV,
     * which decryptValue reads back. Nothing is stored below API 23 or when the helper reports no
     * IV.
     */
    private void saveIv(String key) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && keyStoreHelper.getIv() != null) {
            AppPreferences.putString(this, key + "_IV", keyStoreHelper.getIv());
        }
    }

    public void readDisplayName() {

        WebView webView = getDashboardWebView();
        if(webView != null) {
            // evaluateJavascript returns the script value as JSON text: a quoted string such as
            // "\"first last\"", or "null" when the element is missing. saveDisplayName parses that
            // text.
            webView.evaluateJavascript("javascript: if(document.getElementById('pDisplayName')){document.getElementById('pDisplayName').innerHTML;}", value -> saveDisplayName(value));
        }
    }

    /**
     * Hides the page's own logout link, if it is present.
     */
    public void hideLogoutLink() {

        WebView webView = getDashboardWebView();
        if(webView!=null) {
            webView.evaluateJavascript("javascript: if(document.getElementById('logoutLink')){document.getElementById('logoutLink').style.display='none';}", result -> {
            });
        }
    }

    /**
     * Makes the p_p_id_82_ element visible with display block, if it exists.
     */
    public void showHiddenPanel() {
        WebView webView = getDashboardWebView();
        if(webView!=null) {
            webView.evaluateJavascript("javascript: if(document.getElementById('p_p_id_82_')){document.getElementById('p_p_id_82_').style.display='block';}", result -> {
            });
        }
    }

    /**
     * Hides each element with the print-preview-btn class.
     */
    public void hidePrintPreview() {
        WebView webView = getDashboardWebView();
        if(webView!=null) {
            webView.evaluateJavascript("javascript: if(document.getElementsByClassName('print-preview-btn')){var printElements = document.getElementsByClassName('print-preview-btn');for (var i = 0; i < printElements.length ; i++) { alert(printElements[i]);            printElements[i].style.display = 'none'}}", result -> {
            });
        }
    }

    /**
     * Runs three separate scripts. Each hides all elements of one print-related class list, and
     * the results are ignored.
     */
    public void hidePrintIcons() {
        WebView webView = getDashboardWebView();
        if(webView!=null) {
            webView.evaluateJavascript("javascript: if(document.getElementsByClassName('icon icon--print')){var printElements = document.getElementsByClassName('icon icon--print');for (var i = 0; i < printElements.length ; i++) {            printElements[i].style.display = 'none'}}", result -> {
            });
            webView.evaluateJavascript("javascript: if(document.getElementsByClassName('icon icon-print-delivery')){var printElements = document.getElementsByClassName('icon icon-print-delivery');for (var i = 0; i < printElements.length ; i++) {            printElements[i].style.display = 'none'}}", result -> {
            });
            webView.evaluateJavascript("javascript: if(document.getElementsByClassName('print-text-position')){var printElements = document.getElementsByClassName('print-text-position');for (var i = 0; i < printElements.length ; i++) {            printElements[i].style.display = 'none'}}", result -> {
            });
        }
    }

    /**
     * Hides the page's browser-upgrade element, if it is present.
     */
    public void hideBrowserUpgrade() {
        WebView webView = getDashboardWebView();
        if(webView!=null) {
            webView.evaluateJavascript("javascript: if(document.getElementById('browser-upgrade')){document.getElementById('browser-upgrade').style.display='none';}", result -> {
            });
        }
    }

    /*
     * Verification Screen Handling
     */
    public void checkVerification(boolean decideRedirection) {
        // The script returns "true" or "false" as text, depending on whether any verification-msg
        // elements exist. Only when decideRedirection is set and the text is "true" does the user
        // go back to the login screen. In both cases the progress bar is hidden.
        WebView webView = getDashboardWebView();
        if (webView != null) {
            webView.evaluateJavascript("javascript: (function() { var classExists = document.getElementsByClassName('verification-msg');if(classExists.length > 0){return true; } else { return false;}})();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    boolean isVerificationPageDisplayed = decideRedirection && value.equalsIgnoreCase("true");

                    if (isVerificationPageDisplayed) {
                        hideProgressBar();
                        showLoginScreen(false);
                    } else {
                        hideProgressBar();
                    }
                }
            });
        }
    }

    public void checkLanguageCheckbox() {
        WebView webView = getDashboardWebView();
        if(webView != null) {
            // Reads the checked state of the first _82_languageId element on the page.
            // onLanguageCheckedResult maps the returned text to a stored language.
            webView.evaluateJavascript("javascript:document.getElementsByName('_82_languageId')[0].checked;", this::onLanguageCheckedResult);
        }
    }

    /**
     * "true" is stored as English (en_US and en) and "false" as Spanish (es_ES and es). Any other
     * result leaves the stored value unchanged. The locale is then applied from the stored value:
     * en_US gives English, and anything else gives Spanish.
     */
    private void onLanguageCheckedResult(String checked) {
        if (checked.equalsIgnoreCase("true")) {
            AppPreferences.putString(DashboardActivity.this, "selected_language", "en_US");
            AppPreferences.putString(getApplicationContext(), "selected_language_code", "en");
        } else if(checked.equalsIgnoreCase("false")) {
            AppPreferences.putString(DashboardActivity.this, "selected_language", "es_ES");
            AppPreferences.putString(getApplicationContext(), "selected_language_code", "es");
        }

        if (AppPreferences.getString(DashboardActivity.this, "selected_language").equalsIgnoreCase("en_US")) {
            applyLocale("en");
        } else {
            applyLocale("es");
        }
    }

    /**
     * INVISIBLE keeps the layout space of the checkbox and the info icon, so the rest of the form
     * does not shift when hardware support changes.
     */
    private void showFingerprintControls() {
        getFingerprintBox().setVisibility(View.VISIBLE);
        getInformationImage().setVisibility(View.VISIBLE);
    }

    private void hideFingerprintControls() {
        getFingerprintBox().setVisibility(View.INVISIBLE);
        getInformationImage().setVisibility(View.INVISIBLE);
    }

    /**
     * Prepares the dashboard web view for a login. It looks the view up again, applies settings
     * and a download listener, clears cookies, then loads loadUrl with headers from
     * buildLoginRequest. onPinVerified calls it when loadDirectly is false.
     */
    public void loadDashboard(boolean isFromLoginScreen, String loadUrl) {

        {
            // init the webview
            dashboardWebView = null;
            // Nulling the field first makes the getter look the view up by id again.
            dashboardWebView = getDashboardWebView();

            // Block multi-touch on the web view
            AppUtils.blockMultiTouch(dashboardWebView);

            // The in-memory cache is cleared every time. Disk cache files are cleared only when
            // app_cache_flush_required is true.
            dashboardWebView.clearCache(AppPreferences.getBoolean(this, "app_cache_flush_required"));

            // Allow file access
            dashboardWebView.getSettings().setAllowFileAccess(true);
            // file: URLs may not read other file URLs or content from any other origin, even
            // though general file access is allowed above.
            dashboardWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            dashboardWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            // Enable Android Web Local Storage
            dashboardWebView.getSettings().setDomStorageEnabled(true);

            // LOAD_DEFAULT follows normal HTTP cache rules for the dashboard pages.
            dashboardWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Form data is not saved, and clearFormData below removes anything already stored.
            dashboardWebView.getSettings().setSaveFormData(false);

            // Multiple windows are enabled, so window.open and target links reach the
            // PortalChromeClient set below.
            dashboardWebView.getSettings().setSupportMultipleWindows(true);
            dashboardWebView.getSettings().setJavaScriptEnabled(true);

            // Do not save the Form data to the Auto fill databases
            dashboardWebView.clearFormData();

            // Assign Chrome Client handler
            dashboardWebView.setWebChromeClient(new PortalChromeClient(this));

            // Assign Download Listener.
            dashboardWebView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                    downloadUrl = url;

                    // Using string contains because we don't get exact file url for download
                    if(url.contains("p_p_resource_id=downloadSpectraLabReportsMobile")) {
                        // Executing javascript to get selected date range
                        handleLabReport(url);
                    } else if(url.contains("PatientHub/sfc/servlet.shepherd/document/download/")) {
                        // URLUtil.guessFileName builds the name from Content-Disposition when
                        // possible, otherwise from the URL path, and adjusts the extension from
                        // the MIME type.
                        fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);

                        downloadFile(url, fileName);
                    }
                }
            });


            // From API 21, third-party cookies are allowed for this view and all cookies are
            // removed asynchronously. Older versions use the global setAcceptCookie and
            // removeAllCookie calls instead. The login request then carries the fixed Cookie
            // header set below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(dashboardWebView, true);
                CookieManager.getInstance().removeAllCookies(removed -> {
                });
            } else {
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().removeAllCookie();
            }

            // set the WebViewClient to handle the onPageFinished
            PortalConfig request = buildLoginRequest(isFromLoginScreen);
            // buildLoginRequest returns null when a stored credential cannot be decrypted. In that
            // case no page is loaded.
            if (request != null) {

                dashboardWebView.setWebViewClient(new PortalWebViewClient(DashboardActivity.this, request, localizedResources));
                HashMap<String, String> extraHeaders = new HashMap<>();

                // The values below travel as extra request headers, including the Base64-encoded
                // email and password. WebView sends these headers only with this loadUrl request,
                // not with later navigation.
                extraHeaders.put("Cookie", request.getCookie());
                extraHeaders.put("emailId", AppUtils.encodeBase64(request.getEmail()));
                extraHeaders.put("password", AppUtils.encodeBase64(request.getPassword()));
                extraHeaders.put("PP_Language_Pref", request.getLanguage());
                extraHeaders.put("PP_UUID", request.getDeviceId());
                extraHeaders.put("PP_Device_Token", request.getDeviceToken());
                extraHeaders.put("PP_Time_Zone", request.getTimeZone());
                extraHeaders.put("PP_Timezone_Offset", request.getTimeZoneOffset());
                extraHeaders.put("PP_Device_OS", request.getDeviceOs());
                extraHeaders.put("PP_Device_Type", request.getDeviceType());

                // Send event to google analytics
                if(!isFromLoginScreen) {
                    // A login not started from the form is tracked as a fingerprint sign-in.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Login")
                            .setAction("Submit")
                            .setLabel("User logged in through Fingerprint Sign-in")
                            .build());
                }

                dashboardWebView.loadUrl(loadUrl, extraHeaders);
            } else {
                AppUtils.showDialog(DashboardActivity.this, "", localizedResources.getString(R.string.generic_something_went_wrong_msg), localizedResources.getString(R.string.ok), "");
            }

        }
    }


    private LinearLayout getCheckBoxLayout() {
        if(checkBoxLayout == null) {
            checkBoxLayout = findViewById(R.id.chkBoxLayout);
        }
        return checkBoxLayout;
    }



    private EditText getPasswordField() {
        if(passwordField == null) {
            passwordField = findViewById(R.id.edtPswd);
        }
        return passwordField;
    }


    /**
     * Unlike the id-based getters, this one takes the bar from the base class's getProgressBar.
     */
    public ProgressBar getLoadingProgressBar() {
        if(loadingProgressBar == null) {
            loadingProgressBar  = getProgressBar();
        }
        return loadingProgressBar;
    }

    private RelativeLayout getLoginLayout() {
        if(loginLayout == null) {
            loginLayout = findViewById(R.id.relLogin);
        }
        return loginLayout;
    }

    private Button getLoginButton() {
        if(loginButton == null) {
            loginButton = findViewById(R.id.btnLogin);
        }
        return loginButton;
    }


    private RadioGroup getLanguageGroup() {
        if(languageGroup == null) {
            languageGroup = findViewById(R.id.radioLanguage);
        }
        return languageGroup;
    }

    private CheckBox getFingerprintBox() {
        if(fingerprintBox == null) {
            fingerprintBox = findViewById(R.id.chboxUseFingerprint);
        }
        return fingerprintBox;
    }

    private RadioButton getSpanishButton() {
        if(spanishButton == null) {
            spanishButton = findViewById(R.id.radioEspanol);
        }
        return spanishButton;
    }

    private RadioButton getEnglishButton() {
        if(englishButton == null) {
            englishButton = findViewById(R.id.radioEnglish);
        }
        return englishButton;
    }

    /**
     * The logout button belongs to the toolbar, so it is looked up through getToolbar() rather
     * than the activity layout.
     */
    private Button getLogoutButton() {
        if(logoutButton == null) {
            logoutButton = getToolbar().findViewById(R.id.btnLogout);
        }
        return logoutButton;
    }

    private TextView getUsernameView() {
        if(usernameView == null) {
            usernameView = findViewById(R.id.txtDisplayUsername);
        }
        return usernameView;
    }

    private ImageView getLogoImage() {
        if(logoImage == null) {
            logoImage = findViewById(R.id.logo);
        }
        return logoImage;
    }

    private LinearLayout getEulaLayout() {
        if(eulaLayout == null) {
            eulaLayout = findViewById(R.id.llEula);
        }
        return eulaLayout;
    }

    private ImageView getFingerprintImage() {
        if(fingerprintImage == null) {
            fingerprintImage = findViewById(R.id.imgFingerPrint);
        }
        return fingerprintImage;
    }

    private TextView getAgreementView() {
        if(agreementView == null) {
            agreementView = findViewById(R.id.txtAgreement);
        }
        return agreementView;
    }

    private TextView getAgreementLinkView() {
        if(agreementLinkView == null) {
            agreementLinkView = findViewById(R.id.txtAgreementLink);
        }
        return agreementLinkView;
    }

    private TextView getHelpLegalView() {
        if(helpLegalView == null) {
            helpLegalView = findViewById(R.id.txtHelpLegal);
        }
        return helpLegalView;
    }

    private TextView getCopyrightView() {
        if(copyrightView == null) {
            copyrightView = findViewById(R.id.txtCopyright);
        }
        return copyrightView;
    }

    private EditText getEmailField() {
        if(emailField == null) {
            emailField = findViewById(R.id.edtEmail);
        }
        return emailField;
    }

    private ImageView getInformationImage() {
        if(informationImage == null) {
            informationImage = findViewById(R.id.imgInformation);
        }
        return informationImage;
    }

    private TextView getUseFingerprintView() {
        if(useFingerprintView == null) {
            useFingerprintView = findViewById(R.id.txtUseFingerPrint);
        }

        return useFingerprintView;
    }

    private CheckBox getRememberMeBox() {
        if(rememberMeBox == null) {
            rememberMeBox = findViewById(R.id.chboxRememberMe);
        }
        return rememberMeBox;
    }

    private TextView getVersionView() {
        if(versionView == null) {
            versionView = findViewById(R.id.txtVersionNo);
        }
        return versionView;
    }

    /**
     * Returns to the login form. It repeats the same restore steps as initDashboardViews, clears
     * the password, hides the toolbar and web view, and syncs the fingerprint icon. With
     * fromResume false, it also opens the portal logout URL through openUrl with loadDirectly
     * true. That ends the server session on the current web view instead of rebuilding it.
     */
    public void showLoginScreen(boolean fromResume) {
        // Restore remember email state
        restoreRememberedEmail();

        // Restore language and apply it
        restoreLanguage();

        // Set and update fingerprint related options
        setupFingerprint();

        // Restore fingerprint state
        restoreFingerprintState();

        // Update greeting message
        updateGreeting(localizedResources);

        // Display login screen
        getLoginLayout().setVisibility(View.VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Clear out password field
        getPasswordField().setText("");

        // Focus on login layout if no email is filled in
        if (TextUtils.isEmpty(getEmailField().getText().toString())) {
            // With no email filled in, focus goes to the layout instead of a text field, so no
            // field holds the cursor.
            getLoginLayout().requestFocus();
        }

        hideToolbar();

        // Hide webview
        getDashboardWebView().setVisibility(View.GONE);

        // Display fingerprint image according to is_fingerprint_enabled flag
        if(getFingerprintBox().isChecked()) {
            getFingerprintImage().setVisibility(View.VISIBLE);
            getUseFingerprintView().setVisibility(View.VISIBLE);
        } else {
            getFingerprintImage().setVisibility(View.INVISIBLE);
            getUseFingerprintView().setVisibility(View.INVISIBLE);
        }

        // Callers that pass true skip the logout request.
        if(!fromResume) {
            openUrl(false, true, "https://portal.example/c/portal/logout");
        }
    }

    /**
     * There are three outcomes. If remember_email is on and key_email is stored, the box is
     * checked and the decrypted email is shown. If remember_email is on but nothing is stored, the
     * box is unchecked and the field is left as it is. If remember_email is off, the box is
     * unchecked and the field is cleared. remember_me always mirrors the box.
     */
    private void restoreRememberedEmail() {

        try {
            EditText emailField = getEmailField();
            CheckBox rememberMeBox = getRememberMeBox();

            // Read email preference, if email was allowed to remembered
            boolean preferenceValue = AppPreferences.getBoolean(this, "remember_email");

            if (preferenceValue) {
                if (!TextUtils.isEmpty(AppPreferences.getString(this, "key_email"))) {
                    rememberMeBox.setChecked(true);
                    AppPreferences.putBoolean(this, "remember_me", true);

                    // Display decrypted value as email
                    emailField.setText(decryptValue("key_email", AppPreferences.getString(this, "key_email")));
                } else {
                    rememberMeBox.setChecked(false);
                    AppPreferences.putBoolean(this, "remember_me", false);
                }
            } else {
                rememberMeBox.setChecked(false);
                AppPreferences.putBoolean(this, "remember_me", false);

                // Clear email field
                emailField.setText("");
            }
        } catch (PortalException portalException) {

            // A decryption failure sets exception_occurred, which makes isFingerprintLoginAllowed
            // refuse until initDashboardViews clears the flag again.
            AppPreferences.putBoolean(this, "exception_occurred", true);
            AppUtils.showDialog(DashboardActivity.this, "", localizedResources.getString(R.string.decrypt_error_message), localizedResources.getString(R.string.ok), "");
        }
    }

    /**
     * Any non-empty stored value other than en_US, compared ignoring case, counts as Spanish, and
     * an empty value counts as English. The normalized pair is then written back. For example, a
     * stored "es_MX" becomes es_ES and es, and an empty value becomes en_US and en.
     */
    private void restoreLanguage() {
        RadioButton englishButton = getEnglishButton();
        RadioButton spanishButton = getSpanishButton();

        String preferenceValue = AppPreferences.getString(this, "selected_language");

        // Because languageChangeListener is already registered, the setChecked calls below also
        // run onLanguageChanged, which stores the language again and applies the locale.
        if(!TextUtils.isEmpty(preferenceValue) && !preferenceValue.equalsIgnoreCase("en_US")) {
            spanishButton.setChecked(true);
            spanishButton.setButtonDrawable(R.drawable.btn_radio_selected);
            englishButton.setChecked(false);
            englishButton.setButtonDrawable(R.drawable.btn_radio_notselected);

            // Save selected language
            AppPreferences.putString(DashboardActivity.this, "selected_language", "es_ES");
            AppPreferences.putString(getApplicationContext(), "selected_language_code", "es");
        } else {
            englishButton.setChecked(true);
            englishButton.setButtonDrawable(R.drawable.btn_radio_selected);
            spanishButton.setChecked(false);
            spanishButton.setButtonDrawable(R.drawable.btn_radio_notselected);

            // Save selected language
            AppPreferences.putString(DashboardActivity.this, "selected_language", "en_US");
            AppPreferences.putString(getApplicationContext(), "selected_language_code", "en");
        }
    }

    /**
     * Applies the given language to the resources and to the texts of the login form.
     * @param languageCode language code such as "en" or "es"
     */
    private void applyLocale(String languageCode) {
        // localizedResources is replaced for the whole activity, so every later getString in this
        // class uses the new language. The form's labels, the underlined agreement link and the
        // greeting are then refreshed.
        localizedResources = LocaleHelper.setLocale(this, languageCode).getResources();
        getLoginButton().setText(localizedResources.getString(R.string.login_button));
        getEmailField().setHint(localizedResources.getString(R.string.username_placeholder));
        getPasswordField().setHint(localizedResources.getString(R.string.pswd_placeholder));
        getRememberMeBox().setText(localizedResources.getString(R.string.remember_me));
        getFingerprintBox().setText(localizedResources.getString(R.string.enable_touch_id));
        getEnglishButton().setText(localizedResources.getString(R.string.english));
        getSpanishButton().setText(localizedResources.getString(R.string.espanol));
        getAgreementView().setText(localizedResources.getString(R.string.agreement_login));
        SpannableString content = new SpannableString(localizedResources.getString(R.string.end_user_agreement_login));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        getAgreementLinkView().setText(content);
        getHelpLegalView().setText(localizedResources.getString(R.string.help_and_legal));
        getCopyrightView().setText(localizedResources.getString(R.string.copyright));
        getLogoutButton().setText(localizedResources.getString(R.string.logout));
        getUseFingerprintView().setText(localizedResources.getString(R.string.use_fingerprint));
        updateGreeting(localizedResources);
    }

    /**
     * Use the FingerprintManagerCompat API (part of the support library) to check for a fingerprint sensor.
     * @return true if fingerprint sensor is available in devices.
     */
    public boolean isFingerprintSupported() {

        // Uses the lazily cached FingerprintManagerCompat. It reports only whether hardware
        // exists, not whether fingerprints are enrolled; checkFingerprintSetup checks that.
        return (getFingerprintManager()).isHardwareDetected();
    }

    /**
     * Enables the fingerprint controls only when hardware is detected, and records the result in
     * is_fingerprint_hardware_supported.
     */
    private void setupFingerprint() {
        CheckBox fingerprintBox = getFingerprintBox();

        // Check if fingerprint hardware is supported and if supported setup related views
        if(isFingerprintSupported()) {
            fingerprintBox.setEnabled(true);
            showFingerprintControls();

            // A new dialog fragment is created on every call, at startup and on each
            // showLoginScreen, and the old one is no longer referenced.
            fingerprintDialog = new FingerprintDialogFragment();
            // Not retained, so the fragment does not survive a configuration change.
            fingerprintDialog.setRetainInstance(false);

            // Updating is_fingerprint_hardware_supported flag to true
            AppPreferences.putBoolean(DashboardActivity.this, "is_fingerprint_hardware_supported", true);
        } else {
            fingerprintBox.setEnabled(false);
            hideFingerprintControls();

            // Updating is_fingerprint_hardware_supported flag to false
            AppPreferences.putBoolean(DashboardActivity.this, "is_fingerprint_hardware_supported", false);
        }
    }

    /**
     * Only the checkbox is set here. Callers update the icon visibility afterwards.
     */
    private void restoreFingerprintState() {
        CheckBox fingerprintBox = getFingerprintBox();

        // Restore fingerprint state
        fingerprintBox.setChecked(AppPreferences.getBoolean(DashboardActivity.this, "is_fingerprint_enabled"));
    }

    /**
     * Builds the greeting from three preferences: remember_email, display_name and is_first_login.
     */
    private void updateGreeting(Resources resources) {
        TextView userNameTextView = getUsernameView();
        String message = "";

        // Check if user allowed to save email and username
        if(AppPreferences.getBoolean(DashboardActivity.this, "remember_email")) {

            // Get the saved user name from preferences and display it
            if(!TextUtils.isEmpty(AppPreferences.getString(DashboardActivity.this, "display_name"))) {
                userNameTextView.setVisibility(View.VISIBLE);
                // The hello label, a space, the stored name and a period. A name "Sam" gives the
                // hello text followed by " Sam.".
                message = resources.getString(R.string.hello) + " " + AppPreferences.getString(DashboardActivity.this, "display_name") +".";

            } else {

                // If isFirstLogin flag is true then display "Hello." in place of user name
               if(AppPreferences.getBoolean(DashboardActivity.this, "is_first_login")) {
                   message = resources.getString(R.string.hello_fullstop);
               } else {
                   // With remember_email on but no name and no first-login flag, the view keeps
                   // whatever text and visibility it already had.
                   return;
               }
            }
        } else {

            // Check if isFirstLogin flag is true
            if(AppPreferences.getBoolean(DashboardActivity.this, "is_first_login")) {
                message = resources.getString(R.string.hello_fullstop);
            } else {
                // Without remember_email and without the first-login flag, the greeting is hidden.
                userNameTextView.setVisibility(View.INVISIBLE);
                return;
            }
        }

        userNameTextView.setText(message);
        userNameTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts with the base name FinalLabReport and reads the visible text of the selected option
     * in the first labDateRange select. onDownloadFileName adds that text to the name and starts
     * the download.
     */
    public void handleLabReport(final String downloadUrl) {
        // Show the progress bar
        showProgressBar();

        // The name is reset here, so a suffix from an earlier report is not carried over.
        fileName = "FinalLabReport";

        // Read the selected date range to build the file name
        getDashboardWebView().evaluateJavascript("document.getElementsByClassName('placeholder-option-box form-control labDateRange')[0].options[document.getElementsByClassName('placeholder-option-box form-control labDateRange')[0].selectedIndex].text", result -> onDownloadFileName(downloadUrl, result));
    }

    /**
     * A RadioGroup reports both programmatic and user changes. The isChecked guard acts only on
     * the button that is now checked.
     */
    private void onLanguageChanged(RadioGroup radioGroup, int checkedId) {
        RadioButton englishButton = getEnglishButton();
        RadioButton spanishButton = getSpanishButton();

        switch (checkedId) {
            case R.id.radioEnglish:
                if (englishButton.isChecked()) {
                    selectRadio(englishButton, spanishButton);
                }

                break;
            case R.id.radioEspanol:
                if (spanishButton.isChecked()) {
                    selectRadio(spanishButton, englishButton);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Swaps the radio drawables and stores the language by the selected button's label.
     */
    private void selectRadio(RadioButton selectedButton, RadioButton otherButton) {
        selectedButton.setButtonDrawable(R.drawable.btn_radio_selected);
        saveLanguageSelection(selectedButton);
        otherButton.setButtonDrawable(R.drawable.btn_radio_notselected);
    }

    private void saveLanguageSelection(RadioButton radioButton) {
        // Matches the visible label, ignoring case: "English" gives en_US and "Español" gives
        // es_ES. Any other label leaves the stored language as it was, and that stored value is
        // applied below, where anything except en_US becomes Spanish.
        if (radioButton.getText().toString().equalsIgnoreCase("English")) {
            AppPreferences.putString(DashboardActivity.this, "selected_language", "en_US");
            AppPreferences.putString(getApplicationContext(), "selected_language_code", "en");
        } else if (radioButton.getText().toString().equalsIgnoreCase("Espa\u00f1ol")) {
            AppPreferences.putString(DashboardActivity.this, "selected_language", "es_ES");
            AppPreferences.putString(getApplicationContext(), "selected_language_code", "es");
        }

        if (AppPreferences.getString(DashboardActivity.this, "selected_language").equalsIgnoreCase("en_US")) {
            applyLocale("en");
        } else {
            applyLocale("es");
        }
    }

    /**
     * Four gates must all pass before the dialog opens. A visible progress bar means a load is in
     * progress, so the prompt does not open during one.
     */
    private void onFingerprintImageClick() {
        // Show the fingerprint dialog only if fingerprint login is enabled, allowed, not locked and nothing is loading
        if(AppPreferences.getBoolean(DashboardActivity.this, "is_fingerprint_enabled") && isFingerprintLoginAllowed() && !AppPreferences.getBoolean(DashboardActivity.this, "touch_id_locked")
                && getLoadingProgressBar().getVisibility() == View.GONE) {
            showFingerprintDialog();
        }
    }

    /**
     * Checking the box enables fingerprint login, marks first use and runs the device checks.
     * Unchecking it disables fingerprint login. In both cases login_successful is reset.
     */
    private void onFingerprintToggled() {

        if (getFingerprintBox().isChecked()) {
            // app_used_first_time is written once, on the first enable, and is later passed to
            // validateLogin in onLoginClick.
            if(!AppPreferences.getBoolean(DashboardActivity.this, "app_used_first_time")) {
                AppPreferences.putBoolean(DashboardActivity.this, "app_used_first_time", true);
            }

            AppPreferences.putBoolean(DashboardActivity.this, "is_fingerprint_enabled", true);

            // Check setup
            checkFingerprintSetup(keyguardManager, fingerprintManager );

            // Send an event to Google Analytics
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("Check")
                    .setLabel("User enabled Fingerprint Sign-in")
                    .build());
        } else {
            // Disable fingerprint
            AppPreferences.putBoolean(DashboardActivity.this, "is_fingerprint_enabled", false);

            // Send an event to Google Analytics
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Login")
                    .setAction("Uncheck")
                    .setLabel("User disabled Fingerprint Sign-in")
                    .build());
        }

        // Reset login successful flag, so that the user logs in with password before using fingerprint sign in
        AppPreferences.putBoolean(DashboardActivity.this, "login_successful", false);
    }

    /**
     * Used whenever fingerprint setup or key creation fails. The checkbox, the preference and
     * login_successful all go back to false together.
     */
    public void disableFingerprint() {
        getFingerprintBox().setChecked(false);
        AppPreferences.putBoolean(DashboardActivity.this, "is_fingerprint_enabled", false);

        // Reset login successful flag, so that the user logs in with password before using fingerprint sign in
        AppPreferences.putBoolean(DashboardActivity.this, "login_successful", false);
    }

    /**
     * Fingerprint login needs at least one enrolled fingerprint and a secured lock screen. Failing
     * either check shows a guidance dialog and calls disableFingerprint. When both pass and the
     * option is enabled, a dialog tells the user about fingerprint use after logging in.
     */
    protected void checkFingerprintSetup(KeyguardManager keyguardManager, FingerprintManagerCompat fingerprintManager) {

        // Check if user enrolled any fingerprint in device
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            // The enrollment check comes before the lock-screen check, so a device failing both
            // shows only the enrollment message.
            AppUtils.showDialog(DashboardActivity.this, localizedResources.getString(R.string.touch_id_not_configured_in_device), localizedResources.getString(R.string.how_to_configure_touch_id), localizedResources.getString(R.string.ok), "");

            // Disable fingerprint
            disableFingerprint();
        } else {
            // Check if key guard is secured with lock
            if (!keyguardManager.isKeyguardSecure()) {
                // Show a message to the user that they should enable Lock
                AppUtils.showDialog(DashboardActivity.this, localizedResources.getString(R.string.enable_lock_security), "", localizedResources.getString(R.string.ok), "");

                // Disable fingerprint
                disableFingerprint();
            } else {
                if(AppPreferences.getBoolean(DashboardActivity.this, "is_fingerprint_enabled")) {
                    // Show a message to the user that can login through fingerprint for next time
                    AppUtils.showDialog(DashboardActivity.this, "", localizedResources.getString(R.string.touch_id_after_login_message), localizedResources.getString(R.string.ok), "");
                }
            }
        }
    }

    /**
     * Chooses between two sets of font files with the portrait_only flag. If a typeface fails to
     * load, the affected views keep their current font.
     */
    private void applyFonts() {
        String regularFont;
        String boldFont;

        if(this.getResources().getBoolean(R.bool.portrait_only)) {
            regularFont = "fonts/System San Francisco Display Regular.ttf";
            boldFont = "fonts/System San Francisco Display Bold.ttf";
        } else {
            regularFont = "fonts/SanFranciscoDisplay-Regular.otf";
            boldFont = "fonts/SanFranciscoDisplay-Bold.otf";
        }

        // The regular face goes to every form text and to the version label. Only the toolbar's
        // logout button gets the bold face.
        Typeface typeface = AppUtils.loadTypeface(DashboardActivity.this, regularFont);
        if (typeface != null) {
            getEmailField().setTypeface(typeface);
            getPasswordField().setTypeface(typeface);
            getAgreementView().setTypeface(typeface);
            getAgreementLinkView().setTypeface(typeface);
            getCopyrightView().setTypeface(typeface);
            getHelpLegalView().setTypeface(typeface);
            getFingerprintBox().setTypeface(typeface);
            getRememberMeBox().setTypeface(typeface);
            getEnglishButton().setTypeface(typeface);
            getSpanishButton().setTypeface(typeface);
            getLoginButton().setTypeface(typeface);
            getUsernameView().setTypeface(typeface);
            getVersionView().setTypeface(typeface);
        }

        // Bold font
        typeface = AppUtils.loadTypeface(DashboardActivity.this, boldFont);
        if (typeface != null) {
            getLogoutButton().setTypeface(typeface);
        }
    }

    /**
     * Sets the logo's layout params from the screen height in dp. The first branch is density
     * above 1 with more than 700 dp. The second is an integer density of 4, meaning 4.0 up to but
     * not including 5.0, with under 600 dp. Other screens keep the layout file's params.
     */
    private void adjustLogoLayout() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float height = metrics.heightPixels;
        // dpHeight is the pixel height divided by density. For example, 2560 px at density 3.5
        // gives about 731 dp, which takes the first branch.
        float dpHeight = height / metrics.density;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if(metrics.density > 1 && dpHeight > 700) {
            float pixels = this.getResources().getDisplayMetrics().density;
            layoutParams.setMargins(0, (int)(50 * pixels), 0, (int)(50 * pixels));
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.height = (int)(60 * pixels);
            layoutParams.width = (int)(250 * pixels);
            getLogoImage().setLayoutParams(layoutParams);
        } else if((int) metrics.density == 4  && dpHeight < 600) {
            // For example, 1920 px at density 4.0 gives 480 dp. That fails the first test and
            // passes this one, so the logo gets a 120 px top margin and the language group is
            // moved below the fingerprint checkbox.
            layoutParams.setMargins(0, (int)(30 * metrics.density), 0, 0);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            getLogoImage().setLayoutParams(layoutParams);

            // A new params object is needed, because the one above is now owned by the logo view.
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, (int)(20 * metrics.density),0, (int)(20 * metrics.density));
            layoutParams.addRule(RelativeLayout.BELOW, R.id.chboxUseFingerprint);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            getLanguageGroup().setLayoutParams(layoutParams);
        }
    }

    /**
     * The key must exist before the cipher can use it, so generateKey runs first and initCipher
     * second. The dialog opens only after a successful init and when a dialog object exists. A
     * false result or a PortalException both show the key error message and disable fingerprint
     * login.
     */
    public void showFingerprintDialog() {
        try {
            // Set up the crypto object for later. The object will be authenticated and use
            // the CryptoObject by the FingerprintDialogFragment
            generateKey("PORTAL_KEY");
            // Both calls use the same alias, and initCipher reads the key generateKey just made.
            boolean initialised = initCipher("PORTAL_KEY");

            if (initialised) {

                if(fingerprintDialog != null) {
                    fingerprintDialog.setCryptoObjects(new FingerprintManagerCompat.CryptoObject(cipher), fingerprintManager );
                    fingerprintDialog.show(getSupportFragmentManager(), "DialogFragment");
                }
            } else {
                AppUtils.showDialog(DashboardActivity.this, "", localizedResources.getString(R.string.generate_key_exception_msg), localizedResources.getString(R.string.ok), "");

                // Disable fingerprint
                disableFingerprint();
            }
        } catch (PortalException portalException) {
            AppUtils.showDialog(DashboardActivity.this, "", localizedResources.getString(R.string.generate_key_exception_msg), localizedResources.getString(R.string.ok), "");

            // Disable fingerprint
            disableFingerprint();
        }
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #generateKey(String)}
     * method.
     *
     * @param keyName The key name to use for encryption.
     * @return {@code true} if initialization is successful, {@code false} otherwise.
     * @throws PortalException Thrown if exception occurred in initializing Cipher.
     */
    public boolean initCipher(String keyName) throws PortalException {

        // On API 23 and later, builds an AES/CBC/PKCS7 cipher in encrypt mode with the stored
        // secret key. A missing keyStore returns false, and KeyStore or key errors become
        // PortalException. An InvalidKeyException, which includes a key invalidated after
        // fingerprint enrollment changes, is turned into a PortalException here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Initializing cipher
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new PortalException("Failed to get Cipher");
            }

            try {
                // Checking  KeyStore
                if (keyStore == null) {
                    // This PortalException is caught by the second catch below and turned into a
                    // false result, unlike the KeyStore errors, which propagate.
                    throw new PortalException("Failed to init Cipher");
                }

                // Loading KeyStore
                keyStore.load(null);

                // Protection parameter null is used for this entry. The cast expects a secret-key
                // entry under keyName.
                SecretKey key = ((KeyStore.SecretKeyEntry) keyStore.getEntry(keyName, null)).getSecretKey();
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } catch (KeyStoreException | CertificateException | UnrecoverableEntryException | IOException | NoSuchAlgorithmException | InvalidKeyException e) {
                throw new PortalException("Failed to init Cipher");
            } catch (PortalException e) {
                // KeyStore was not set up
                return false;
            }
        } else {
            // Below API 23 the stored key pair is read and a cipher is initialized with its public
            // key. The result is not kept, and the cipher field does not change. Here a null
            // keyStore throws PortalException instead of returning false.
            try {
                // Checking  KeyStore
                if (keyStore == null) {
                    throw new PortalException("Failed to init Cipher");
                }

                KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PORTAL_KEY", null);
                Cipher.getInstance("AES/CBC/PKCS5Padding", "AndroidOpenSSL").init(Cipher.ENCRYPT_MODE, key.getCertificate().getPublicKey());
            } catch (KeyStoreException | UnrecoverableEntryException | NoSuchAlgorithmException | NoSuchProviderException | NoSuchPaddingException e) {
                throw new PortalException("Failed to init Cipher");
            } catch (InvalidKeyException e) {
                // On this branch an invalid key gives false, so showFingerprintDialog shows its
                // error and disables fingerprint login.
                return false;
            }
        }

        return true;
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user
     * has authenticated with fingerprint.
     *
     * @param keyName the name of key to be created
     * @throws PortalException Thrown if exception occurs.
     */
    public void generateKey(String keyName) throws PortalException {

        // Opens the AndroidKeyStore. On API 23 and later it generates an AES key under keyName on
        // every call. Below that, it creates a self-signed RSA key pair only when the alias is
        // missing. Every checked failure is wrapped in a PortalException.
        try {

            // Key generator backed by the Android KeyStore
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");

            keyStore = KeyStore.getInstance("AndroidKeyStore");

            if (keyStore == null) {
                throw new PortalException("Keystore Exception occurred");
            }

            // load(null) is required before an AndroidKeyStore instance can be queried.
            keyStore.load(null);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Set the alias of the entry in Android KeyStore where the key will appear
                // and the constrains (purposes) in the constructor of the Builder
                keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        // Require the user to authenticate with a fingerprint to authorize every use
                        // of the key
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());

                // Because generation runs on each showFingerprintDialog call, the cipher is always
                // built over a key created moments before.
                keyGenerator.generateKey();

            } else {
                // Below API 23 an existing pair is kept, so the key only needs to be created once.
                if (!keyStore.containsAlias("PORTAL_KEY")) {

                    // Generate a key pair for encryption
                    Calendar start = Calendar.getInstance();
                    Calendar end = Calendar.getInstance();
                    // The pair's certificate is valid from now until 30 years later.
                    end.add(Calendar.YEAR, 30);


                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
                            .setAlias("PORTAL_KEY")
                            .setSubject(new X500Principal("CN=PORTAL_KEY"))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();

                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");

                    if (keyPairGenerator == null) {
                        throw new PortalException("Generate Key - Exception occurred");
                    }

                    keyPairGenerator.initialize(spec);

                    keyPairGenerator.generateKeyPair();
                }
            }
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | ProviderException e) {
            throw new PortalException("Generate Key - Exception occurred");
        }
    }

    /**
     * Fingerprint login is allowed only when all four flags agree. There must have been a
     * successful password login since the last toggle, no update required, no decryption error,
     * and is_first_login set.
     */
    private boolean isFingerprintLoginAllowed() {
        return AppPreferences.getBoolean(DashboardActivity.this, "login_successful") &&
                !AppPreferences.getBoolean(DashboardActivity.this, "app_version_update_required")
                && !AppPreferences.getBoolean(DashboardActivity.this, "exception_occurred")
                && AppPreferences.getBoolean(DashboardActivity.this, "is_first_login");
    }

    /**
     * Margins are given in dp and converted to pixels by truncation. For example, 5 dp at density
     * 2.75 gives 13.75, which becomes 13 px. A zero rule, or a zero relative rule or anchor id,
     * adds no rule.
     */
    private RelativeLayout.LayoutParams createRelativeLayoutParams(int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin, int rule, int relativeRule, int anchorId) {
        float pixels = this.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins((int)(leftMargin * pixels), (int)(topMargin * pixels), (int)(rightMargin * pixels), (int)(bottomMargin * pixels));
        // Both the rule and the anchor must be non-zero. That is how the logo calls, which pass 0
        // and 0, get no relative rule.
        if(relativeRule!=0 && anchorId!=0) {
            params.addRule(relativeRule, anchorId);
        }

        if(rule!=0) {
            params.addRule(rule);
        }

        return  params;
    }

    /**
     * Checks for a network first, then validates the input with AppUtils.validateLogin. The values
     * checked are the form fields, the fingerprint box, app_used_first_time and hardware support.
     * Only valid input starts the pinned load of the dashboard URL.
     */
    private void onLoginClick() {

        // Hide the keyboard
        hideKeyboard(getLoginButton());

        // Check if device is online or not
        if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {

            // Validate user input
            boolean isFirstTime = AppPreferences.getBoolean(DashboardActivity.this, "app_used_first_time");
            // Validation receives localizedResources, so its messages follow the current language.
            boolean isValid = AppUtils.validateLogin(DashboardActivity.this, getEmailField().getText().toString()
                    , getPasswordField().getText().toString()
                    , getFingerprintBox().isChecked(), isFirstTime, isFingerprintSupported(), localizedResources);

            // isFromLoginScreen true makes buildLoginRequest read the typed credentials.
            // loadDirectly false sends the verified load through loadDashboard.
            if(isValid) {
                openUrl(true, false, "https://portal.example/group/patient-portal/dashboard");
            }
        } else {
            // Show message that no internet connection is found
            AppUtils.showDialog(DashboardActivity.this, localizedResources.getString(R.string.no_internet_title), localizedResources.getString(R.string.no_internet_message), localizedResources.getString(R.string.ok), "");
        }
    }

    /**
     * Dispatches clicks on the view id registered in initDashboardViews. Ids without a case are
     * ignored.
     */
    private void handleClick(View view) {
        int id = view.getId();

        switch(id) {
            case R.id.btnLogin:
                onLoginClick();
                break;

            // Hide the keyboard, when tapped outside the edit text
            case R.id.relLogin:
                hideKeyboard(getLoginLayout());
                break;

            // The dialog is kept so that onCancel can dismiss it. This activity is passed as the
            // callback, so confirming runs onConfirm.
            case R.id.btnLogout:
                // Display confirmation popup dialog
                dialog = AppUtils.showDialogWithCallback(DashboardActivity.this, "", localizedResources.getString(R.string.logout_confirmation), localizedResources.getString(R.string.yes), localizedResources.getString(R.string.No), DashboardActivity.this);
                break;

            case R.id.txtAgreementLink:
                AppUtils.openEulaPage(localizedResources, DashboardActivity.this);
                break;

            case R.id.chboxRememberMe:
                onRememberMeToggled();
                break;

            case R.id.chboxUseFingerprint:
                onFingerprintToggled();
                break;

            case R.id.imgFingerPrint:
                onFingerprintImageClick();
                break;

            case R.id.imgInformation:
                AppUtils.openTouchIdPage(localizedResources, DashboardActivity.this);
                break;

            case R.id.txtHelpLegal:
                Intent intent = new Intent(DashboardActivity.this, HelpLegalActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * Encrypts the value, saves it in preferences under the given key and saves its iv.
     * @param value value to encrypt
     * @param key preference key and key store alias
     * @throws PortalException Thrown if encryption fails.
     */
    public void encryptValue(String value, String key) throws PortalException {

        // A null value, a failed encryption or a failed Base64 step each throws PortalException
        // before anything is stored.
        if(value == null) {
            throw new PortalException("Failed to encrypt text.");
        }

        // Encrypting value
        byte[] encryptedText = keyStoreHelper.encryptText(key, value);

        if(encryptedText == null) {
            throw new PortalException("Failed to encrypt text.");
        }

        // Base64.DEFAULT inserts line breaks in long output. decryptValue decodes with the same
        // flag.
        String encryptedValue = Base64.encodeToString(encryptedText, Base64.DEFAULT);

        if(encryptedValue == null) {
            throw new PortalException("Failed to encrypt text.");
        }

        // The ciphertext is stored first and the IV after it, both under keys derived from the
        // same preference key.
        AppPreferences.putString(DashboardActivity.this, key, encryptedValue);

        // Save iv only for Android 6.0 and higher
        saveIv(key);
    }

    /**
     * This method will decrypt a stored value and return the decrypted value.
     * @return decrypted value.
     * @throws PortalException Thrown if exception occurs.
     */
    public String decryptValue(String key, String value) throws PortalException {
        // A null value throws PortalException before any decryption is tried.
        if(value == null) {
            throw new PortalException("Failed to decrypt text.");
        }

        String decryptedValue;
        byte[] encryptedValue;
        // On API 23 and later, both the ciphertext and the IV saved under key plus "_IV" are
        // Base64-decoded. The IV must come from the same encryptValue call as the ciphertext.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            encryptedValue = Base64.decode(value, Base64.DEFAULT);

            if (encryptedValue == null) {
                throw new PortalException("Failed to decrypt text.");
            }

            byte[] iv = Base64.decode(AppPreferences.getString(this, key + "_IV"), Base64.DEFAULT);
            // Decryption uses cryptoHelper, the object built in initDashboardViews.
            decryptedValue = cryptoHelper.decryptData(key, encryptedValue, iv);
        } else {
            // Below API 23 no IV is stored, so the Base64 string goes straight to decryptString.
            decryptedValue = cryptoHelper.decryptString(key, value);
        }

        if(decryptedValue == null) {
            throw  new PortalException("Failed to decrypt text.");
        }

        return decryptedValue;
    }

    /**
     * Builds the login request. A login from the form takes the typed email and password.
     * Otherwise the stored encrypted values are decrypted, and an empty stored value leaves that
     * field unset on the request. Any decryption failure shows an error and returns null, and
     * loadDashboard then loads nothing.
     */
    private PortalConfig buildLoginRequest(boolean isFromLoginScreen) {

        try {

            PortalConfig request = new PortalConfig();
            // A fixed cookie string is sent as the Cookie header of the login load, because
            // loadDashboard has just removed all stored cookies.
            request.setCookie("COOKIE_SUPPORT=true;");

            // Email or user name
            String emailId = "";
            // The form fields are read directly, so initDashboardViews must already have assigned
            // them.
            if(isFromLoginScreen) {
                emailId = emailField.getText().toString();
                request.setEmail(emailId);
            } else if(!TextUtils.isEmpty(AppPreferences.getString(DashboardActivity.this, "key_email"))){
                emailId = decryptValue("key_email", AppPreferences.getString(DashboardActivity.this, "key_email"));
                request.setEmail(emailId);
            }

            String password = "";
            if(isFromLoginScreen) {
                password = passwordField.getText().toString();
                request.setPassword(password);
            } else if(!TextUtils.isEmpty(AppPreferences.getString(DashboardActivity.this, "key_pswd"))){
                password = decryptValue("key_pswd", AppPreferences.getString(DashboardActivity.this, "key_pswd"));
                request.setPassword(password);
            }

            // Set language preference
            request.setLanguage(AppPreferences.getString(DashboardActivity.this, "selected_language"));

            // Set device details
            request.setDeviceId(AppUtils.getDeviceId(DashboardActivity.this));
            // The device id is used both as the device id and as the device token.
            request.setDeviceToken(AppUtils.getDeviceId(DashboardActivity.this));
            request.setTimeZone(AppUtils.getTimeZoneName());
            request.setTimeZoneOffset(AppUtils.getTimeZoneOffset());

            // Device OS
            request.setDeviceOs("Android");

            // Device type
            request.setDeviceType("Mobile");

            return request;
        } catch (PortalException portalException) {
            // Show the error message
            AppUtils.showDialog(DashboardActivity.this, "", localizedResources.getString(R.string.generic_something_went_wrong_msg), localizedResources.getString(R.string.ok), "");
            return null;
        }
    }

    /**
     * Stores only the current checkbox state. remember_email, which restoreRememberedEmail reads,
     * is set outside this class.
     */
    private void onRememberMeToggled() {

        // Save remember flag state
        AppPreferences.putBoolean(DashboardActivity.this, "remember_me", getRememberMeBox().isChecked());
    }


    /**
     * Looked up once and cached, then reused by checkFingerprintSetup.
     */
    private KeyguardManager getKeyguardManager() {
        if(keyguardManager == null) {
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        }
        return keyguardManager;
    }

    /**
     * Created once and cached. isFingerprintSupported and the fingerprint dialog both use this
     * instance.
     */
    private FingerprintManagerCompat getFingerprintManager() {
        if(fingerprintManager == null) {
            fingerprintManager = FingerprintManagerCompat.from(this);
        }

        return fingerprintManager;
    }

    /**
     * Runs on the executor thread from downloadFile. The web view's cookies for the URL are copied
     * into the request, so the download uses the logged-in session. The file is saved under the
     * given name in the public Downloads folder, and a notification shows when it completes.
     */
    private void startDownload(String url, String filename, Handler handler) {
        String cookies = CookieManager.getInstance().getCookie(url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("cookie", cookies);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // Media scanning is requested only below API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // Below Scoped Storage era, call allowScanningByMediaScanner() to create a media database entry
            request.allowScanningByMediaScanner(); // Inform the MediaScanner about the new file so that it is immediately available to the user
        }

        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // enqueue returns at once, and DownloadManager fetches the file in the background.
        downloadManager.enqueue(request);

        // The toast and the progress-bar change touch views, so they are posted back to the main
        // thread.
        handler.post(() -> showDownloadToast(url));
    }

    /**
     * Shows a toast for each of the two download kinds that onDownloadStart accepts. The progress
     * bar is hidden in all cases.
     */
    private void showDownloadToast(String url) {
        if (url.contains("p_p_resource_id=downloadSpectraLabReportsMobile")) {
            Toast.makeText(getApplicationContext(), localizedResources.getString(R.string.downloading_report), Toast.LENGTH_LONG).show();
        } else if (url.contains("PatientHub/sfc/servlet.shepherd/document/download/")) {
            Toast.makeText(getApplicationContext(), localizedResources.getString(R.string.downloading_file), Toast.LENGTH_LONG).show();
        }

        hideProgressBar();
    }

    /**
     * The page value arrives as JSON text, with quotes around strings and "null" when missing.
     * Quotes are stripped before AppUtils.formatDate converts the date.
     */
    private void onDownloadFileName(String loadurl, String value) {

        // An empty result or "null" keeps the bare base name.
        if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase("null")) {
            // Consider date range as the filename and appending the '.pdf' format to the filename
            String formattedDate = AppUtils.formatDate(DashboardActivity.this, value.replace("\"", ""));
            // A non-empty formatted date gives a name like FinalLabReport_<date>.pdf. An empty one
            // keeps FinalLabReport with no extension.
            if(formattedDate.length() > 0) {
                fileName = fileName + "_" + formattedDate + ".pdf";
            }
        }

        // Download the report with the filename
        hideProgressBar();
        // The progress bar is hidden first because downloadFile shows it again.
        downloadFile(loadurl, fileName);

    }

    /**
     * Saves the first word of the dashboard display name for the greeting, but only when remember
     * me is checked. The value is cleared when the box is unchecked, or the value is empty, "null"
     * or contains "$".
     */
    private void saveDisplayName(String value) {

        // Save the first name shown on the dashboard
        if(!getRememberMeBox().isChecked() || TextUtils.isEmpty(value) || value.equalsIgnoreCase("null") || value.contains("$")) {
            // An empty string, rather than removing the key, makes updateGreeting fall back to its
            // name-less greeting.
            AppPreferences.putString(DashboardActivity.this, "display_name", "");
        } else {

            //Replace '\t and '\n' escape sequence for tab and white space
            String firstWord = value.replace("\\t", "").replace("\\n", " ");

            //Remove the quotes and split the text into words
            String[] displayName = firstWord.replace("\"", "").trim().split("\\s+");

            //Get the first word for saving in preferences
            firstWord = displayName[0];
            // A value made only of whitespace and quotes leaves an empty first word, so the empty
            // name is stored.
            if (firstWord.isEmpty()) {
                AppPreferences.putString(DashboardActivity.this, "display_name", "");
                return;
            }

            //Make the first character as capital and rest word into small
            firstWord = firstWord.substring(0,1).toUpperCase() + firstWord.substring(1).toLowerCase();
            // The first letter is capitalized and the rest lowered. For example, the raw value
            // "\"hELLO\\nWORLD\"" becomes hELLO WORLD, then the first word hELLO, then Hello.
            AppPreferences.putString(DashboardActivity.this, "display_name", firstWord);
        }
    }
}
