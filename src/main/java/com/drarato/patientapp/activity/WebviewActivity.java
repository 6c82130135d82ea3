/*
 * Displays either a web page passed in the url extra or a bundled HTML raw resource passed in
 * html_file, with a share button for the legal titles. onCreate installs the toolbar and
 * configures the WebView. The title extra then decides share visibility and pdfFileName, and
 * loadContent picks the source and pdfResId. Sharing copies the raw PDF into the app's private
 * files directory and sends it through a FileProvider URI. With no PDF, the two HIPAA addresses
 * open in an external app. Cookies are cleared on creation and on destroy, and touches are blocked
 * while the progress bar shows.
 */
package com.drarato.patientapp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.drarato.patientapp.R;
import com.drarato.patientapp.basewebview.BaseWebViewActivity;
import com.drarato.patientapp.basewebview.WebviewActivityClient;
import com.drarato.patientapp.exceptions.PortalException;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.DialogCallback;
import com.drarato.patientapp.support.TimerListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows web pages or bundled HTML content and lets the user share the
 * related PDF document.
 */

public class WebviewActivity extends BaseWebViewActivity implements TimerListener {

    /**
     * Set in initWebView and again in loadContent, and released to null in onDestroy.
     */
    private WebView webView;
    private static final String TAG = WebviewActivity.class.getSimpleName();
    /**
     * Base name of the shared file. It is set from the title in onCreate, only for the four legal
     * titles.
     */
    private String pdfFileName;
    /**
     * Raw resource id of the PDF to share. While it stays 0, onShareClick opens the page address
     * instead of sharing a file.
     */
    private int pdfResId;

    @Override
    public void hideProgressBar() {
        // Clearing FLAG_NOT_TOUCHABLE restores touch input that showProgressBar blocked.
        getProgressBar().setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Override
    public void showProgressBar()
    {
        // The whole window ignores touches while the progress bar is visible, so nothing can be
        // tapped during a load.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        getProgressBar().setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void sharePdf(String pdfName, int pdfIs) {
        try {
            // The file name is the title plus .pdf, so a title of Privacy Policy gives Privacy
            // Policy.pdf in getFilesDir.
            String pdfFullName = pdfName + ".pdf";
            File pdfFile = new File(getFilesDir(), pdfFullName);
            InputStream inputStream = getResources().openRawResource(pdfIs);
            // openFileOutput writes into getFilesDir under the bare name, the same path pdfFile
            // points to. MODE_PRIVATE replaces any earlier copy.
            OutputStream outputStream = openFileOutput(pdfFile.getName(), Context.MODE_PRIVATE);
            copyStream(inputStream, outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            // getUriForFile requires a FileProvider with this authority, declared in the manifest,
            // whose paths cover the files directory. Otherwise it throws IllegalArgumentException.
            Uri pdfFileUri = FileProvider.getUriForFile(this, "com.drarato.patientapp.provider", pdfFile);
            shareIntent.putExtra(Intent.EXTRA_STREAM, pdfFileUri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, pdfName + ".pdf");
            shareIntent.putExtra(Intent.EXTRA_TEXT, "");
            // Shows the system chooser every time instead of a default share target.
            startActivity(Intent.createChooser(shareIntent, "Share using"));
        } catch (IOException e) {
            Log.w(TAG, "IOException occurred");
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Only the bytes actually read are written,
     * so a 2500-byte file goes out as 1024, 1024 and 452.
     */
    private void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return;
            }
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Click listener for buttons
     */
    View.OnClickListener shareClickListener = (v -> {
        onShareClick(v);
    });

    /**
     * Looked up from the toolbar on first use and cached by getShareButton.
     */
    private ImageView shareButton = null;

    /**
     * Returns share button
     *
     * @return Button
     */
    private ImageView getShareButton() {
        if (this.shareButton == null) {
            shareButton = getToolbar().findViewById(R.id.btnShare);
        }
        return this.shareButton;
    }

    /**
     * Sets up webview and configures settings
     */
    private void initWebView() {
        webView = getWebView();
        AppUtils.blockMultiTouch(webView);
        WebSettings webSettings = webView.getSettings();
        // With LOAD_NO_CACHE and cookies cleared, every page loads from the network with an empty
        // cookie jar.
        webSettings.setJavaScriptEnabled(true);
        // Lets a page loaded over https include http subresources. The setting exists only from
        // Lollipop on.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop, third-party cookies are allowed per WebView, and cookie removal runs
            // asynchronously with an empty callback. Older versions use the global accept flag and
            // the synchronous removeAllCookie.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().removeAllCookies(success -> {
            });
        } else {
            cookieManager.setAcceptCookie(true);
            CookieManager.getInstance().removeAllCookie();
        }
        webView.setWebViewClient(new WebviewActivityClient(this));
        webView.setHorizontalScrollBarEnabled(false);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        final Toolbar toolbar = getToolbar();
        final Button logoutButton = toolbar.findViewById(R.id.btnLogout);
        logoutButton.setVisibility(View.GONE);
        this.shareButton = getShareButton();
        this.shareButton.setOnClickListener(shareClickListener);
    }

    private void onShareClick(View v) {
        if (v.getId() == R.id.btnShare) {
            // A PDF resource is always shared as a file. Without one, only the two HIPAA addresses
            // react, and any other page does nothing on tap.
            if (pdfResId != 0) {
                sharePdf(pdfFileName, pdfResId);
            } else if (pdfResId == 0) {
                String webViewUrl = webView.getUrl();
                // contains also matches when the current URL is the docs viewer address, because
                // that address embeds the original one.
                if (webViewUrl.contains("https://www.clinic.example/hipaa")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.clinic.example/hipaa"));
                    startActivity(browserIntent);
                } else if (webViewUrl.contains("https://www.clinic.example/~/media/HIPAA/NPP-Spanish-final-91818.pdf")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.clinic.example/~/media/HIPAA/NPP-Spanish-final-91818.pdf"));
                    startActivity(browserIntent);
                }
            }
        }
    }

    private void loadContent() {
        if (getIntent().getStringExtra("url") != null) {
            webView = getWebView();
            String url = getIntent().getStringExtra("url");
            // Portal addresses get a Cookie header carrying the saved language. For example, en_US
            // gives COOKIE_SUPPORT=true;GUEST_LANGUAGE_ID=en_US;.
            if (url != null && !TextUtils.isEmpty(url) && url.contains("https://www.patientportal.example")) {
                String language = AppPreferences.getString(this, "selected_language");
                String cookieStr = "COOKIE_SUPPORT=true;GUEST_LANGUAGE_ID=" + language + ";";
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", cookieStr);
                webView.loadUrl(url, headers);
                // pdfResId is read only for portal pages and bundled HTML, so on HIPAA pages it
                // stays 0.
                pdfResId = getIntent().getIntExtra("pdf_name", 0);
            } else if (url != null && !TextUtils.isEmpty(url) && (url.contains("hipaa") || url.contains("HIPAA"))) {
                // HIPAA addresses are shown through the Google Docs viewer with embedded=true
                // instead of being loaded directly.
                String doc = "https://docs.google.com/gview?embedded=true&url=" + url;
                webView.loadUrl(doc);
            }
        } else if (getIntent().getIntExtra("html_file", 0) != 0) {
            try {
                String html = AppUtils.readRawResource(getIntent().getIntExtra("html_file", 0), WebviewActivity.this);
                if (html != null && !TextUtils.isEmpty(html)) {
                    // The android.resource base lets relative references in the HTML resolve
                    // against app resources. A null MIME type defaults to text/html.
                    webView.loadDataWithBaseURL("android.resource://" + getPackageName() + "/", html, null, null, null);
                    pdfResId = getIntent().getIntExtra("pdf_name", 0);
                } else {
                    // A null or empty page shows an error dialog, and its OK button finishes the
                    // activity.
                    AppUtils.showDialogWithCallback(WebviewActivity.this, "", localizedResources.getString(R.string.error_opening_page), localizedResources.getString(R.string.ok), "", new DialogCallback() {
                        @Override
                        public void onConfirm() {
                            finish();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            } catch (Exception e) {
                // Any exception while reading the resource leads to the same error dialog and
                // finish on OK.
                AppUtils.showDialogWithCallback(WebviewActivity.this, "", localizedResources.getString(R.string.error_opening_page), localizedResources.getString(R.string.ok), "", new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must run before loadContent. The html_file branch uses the webView field that
        // initWebView assigns.
        initWebView();

        if (getIntent().getStringExtra("title") != null) {
            String title = getIntent().getStringExtra("title");
            if (title != null) {
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
                // Titles are compared ignoring case against getResources strings. Only these four
                // show the share button and set pdfFileName.
                if (title.equalsIgnoreCase(getResources().getString(R.string.end_user_agreement)) ||
                        title.equalsIgnoreCase(getResources().getString(R.string.terms_of_use)) ||
                        title.equalsIgnoreCase(getResources().getString(R.string.privacy_policy)) ||
                        title.equalsIgnoreCase(getResources().getString(R.string.hipaa_notice_of_privacy_practices))) {
                    getShareButton().setVisibility(View.VISIBLE);
                    pdfFileName = title;
                } else {
                    getShareButton().setVisibility(View.GONE);
                }
            }
        }
        loadContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // Cache, disk files included, and cookies are cleared when the screen closes. Loading
            // about:blank then drops the displayed page before the reference is released.
            webView.clearCache(true);
            webView.stopLoading();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(success -> {
                });
            } else {
                CookieManager.getInstance().removeAllCookie();
            }
            webView.loadUrl("about:blank");
            webView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button. Other items return false and are
        // not handled here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return (true);
        }
        return (false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSessionTimer().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity itself, a TimerListener, is passed to start, and the session is checked
        // once on every return to the screen.
        getSessionTimer().start(this);
        AppUtils.checkSessionOnResume(this,false, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /* Session expired event callback. */
    @Override
    public void onSessionExpired() {
        AppUtils.finishOrLogout(this,false);
    }


    /* Session warning event callback. */
    @Override
    public void onSessionWarning() {
        AppUtils.logoutIfNeeded(this,false,false);
    }
}
