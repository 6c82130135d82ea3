/*
 * Hosts a WebView inside a shared toolbar and progress-bar layout, and wraps it with a
 * locale-aware context, a secure window flag, a session timer and a connectivity receiver.
 * onCreate sets the content view and then calls initViews, which resolves the views through lazy
 * getters, inflates the web content into mainContent and builds the localized resources used by
 * the offline dialog. onResume starts the timer unless an interaction is pending, registers the
 * receiver and sets this activity as the application's callback. onPause unregisters the receiver,
 * and onStop cancels a running timer.
 */
package com.drarato.patientapp.basewebview;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.drarato.patientapp.PortalApplication;
import com.drarato.patientapp.R;
import com.drarato.patientapp.network.NetworkUtils;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.LocaleHelper;
import com.drarato.patientapp.support.SessionTimer;

public class BaseWebViewActivity extends AppCompatActivity implements
        NetworkUtils.NetworkChangeListener {

    private WebView webView = null;
    private ProgressBar progressBar = null;
    private FrameLayout mainContent = null;
    private Toolbar toolbar = null;
    public boolean interacted = false;
    public SessionTimer sessionTimer = null;
    public NetworkUtils connectivityReceiver = null;
    public boolean receiverRegistered = false;
    protected Resources localizedResources = null;

    /**
     * Must run after setContentView, because the getters use findViewById and would find nothing
     * before the layout exists; webView stays null until this method has run.
     */
    private void initViews() {
        toolbar = getToolbar();
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        sessionTimer = getSessionTimer();
        progressBar = getProgressBar();
        mainContent = getMainContent();
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Passing a throwaway RelativeLayout with attachToRoot false gives the inflated item that
        // parent's layout params without attaching it, so it can be added to mainContent by hand
        // below.
        RelativeLayout item = (RelativeLayout) inflater.inflate(
                R.layout.content_main,
                new RelativeLayout(this),
                false);
        webView = item.findViewById(R.id.webview);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mainContent.addView(item);
        // Each time the views are built, the stored background time is reset to 0.
        AppPreferences.putLong(this,
                "background_time",
                0L);
        // These resources follow the language code saved in preferences rather than the activity's
        // own configuration; onConnectivityChanged reads its dialog strings from here, so it
        // depends on initViews having run.
        localizedResources = LocaleHelper.setLocale(this,
                AppPreferences.getString(this,
                        "selected_language_code")).getResources();
        connectivityReceiver = getConnectivityReceiver();
    }

    /**
     * Each lazy getter caches its lookup in the field, and later calls reuse it; if the lookup
     * returned null, the next call tries again.
     */
    protected SessionTimer getSessionTimer() {
        if (sessionTimer == null) {
            sessionTimer = PortalApplication.getSessionTimer();
        }
        return sessionTimer;
    }

    protected NetworkUtils getConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new NetworkUtils();
        }
        return connectivityReceiver;
    }

    protected FrameLayout getMainContent() {
        if (mainContent == null) {
            mainContent = findViewById(R.id.mainContent);
        }
        return mainContent;
    }

    protected ProgressBar getProgressBar() {
        if (progressBar == null) {
            progressBar = findViewById(R.id.progressBar);
        }
        return progressBar;
    }

    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R.id.toolbar);
        }
        return toolbar;
    }

    protected WebView getWebView() {
        return webView;
    }

    /**
     * Clears the FLAG_NOT_TOUCHABLE that showProgressBar sets; if a show has no matching hide, the
     * window keeps ignoring every touch.
     */
    protected void hideProgressBar() {
        if (progressBar == null) {
            progressBar = getProgressBar();
        }
        progressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    protected void hideToolbar() {
        if (toolbar == null) {
            toolbar = getToolbar();
        }
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Passing a permission string means only senders holding that permission can deliver to this
     * receiver; the receiverRegistered flag lets onPause unregister only what was registered.
     */
    protected void registerConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = getConnectivityReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter, "permission.ALLOW_BROADCAST",
                null);
        receiverRegistered = true;
    }

    protected void showProgressBar() {
        if (progressBar == null) {
            progressBar = getProgressBar();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context base) {
        Context context = LocaleHelper.wrapContext(base);
        super.attachBaseContext(context);
    }

    protected void showToolbar() {
        if (toolbar == null) {
            toolbar = getToolbar();
        }
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // keep screen content out of screenshots and recent apps
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(savedInstanceState);
        Resources resources = getResources();
        // A resource boolean decides whether orientation is locked to portrait; when it is false,
        // the system default applies.
        boolean portraitOnly = resources.getBoolean(R.bool.portrait_only);
        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_base_web_view);
        initViews();
    }

    /**
     * Blocks multi-touch gestures on the base web view.
     */
    protected void setupWebView() {
        AppUtils.blockMultiTouch(webView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (connectivityReceiver != null) {
            if (receiverRegistered) {
                unregisterReceiver(connectivityReceiver);
                receiverRegistered = false;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The timer starts on resume only while interacted is false, because onUserInteraction has
        // already restarted it otherwise.
        if (!interacted) {
            if (sessionTimer == null) {
                sessionTimer = PortalApplication.getSessionTimer();
            }
            sessionTimer.start();
        }
        registerConnectivityReceiver();
        // Registers this activity with the application on every resume, so the activity in the
        // foreground becomes the current callback.
        PortalApplication.getInstance().setCallback(this);
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            AppPreferences.putBoolean(getApplicationContext(),
                    "is_internet_connected",
                    true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppUtils.markBackground(this);
        // Stores true whatever the actual connectivity is, unlike onResume, which stores it only
        // when a network is available.
        AppPreferences.putBoolean(getApplicationContext(),
                "is_internet_connected",
                true);
        if (sessionTimer == null) {
            sessionTimer = PortalApplication.getSessionTimer();
        }
        if (sessionTimer != null) {
            // The timer is cancelled only if it is running, and warningShown is reset along with
            // it.
            if (sessionTimer.running) {
                sessionTimer.cancel();
                sessionTimer.warningShown = false;
            }
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // The flag toggles on each call: for interactions 1, 2 and 3, the timer restarts on 1,
        // only the flag is cleared on 2, and it restarts again on 3, so only every other
        // interaction restarts the timer.
        if (!interacted) {
            interacted = true;
            if (sessionTimer != null) {
                sessionTimer.cancel();
                sessionTimer.warningShown = false;
                sessionTimer.start();
            }
        } else {
            interacted = false;
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Only a lost connection shows the dialog; regaining it does nothing here.
        if (!isConnected) {
            AppUtils.showDialog(this,
                    localizedResources.getString(R.string.no_internet_title),
                    localizedResources.getString(R.string.no_internet_message),
                    localizedResources.getString(R.string.ok), "");
        }
    }
}
