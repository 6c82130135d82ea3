/*
 * Drives the progress indicator of a WebviewActivity as pages load and passes navigation and SSL
 * decisions to AppUtils. The errorOccurred flag links the page callbacks. onPageStarted clears it
 * and shows the bar, onReceivedError sets it and hides the bar, and onPageFinished hides the bar
 * only while the flag is clear. The HTTP auth, HTTP error and request interception overrides only
 * call the base class.
 */
package com.drarato.patientapp.basewebview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.activity.WebviewActivity;
import com.drarato.patientapp.exceptions.PortalException;

public class WebviewActivityClient extends WebViewClient {

    /**
     * Activity instance for display purpose
     */
    private final Activity activity;
    /**
     * Error occurred flag
     */
    private boolean errorOccurred = false;

    /**
     * The activity must be a WebviewActivity, because every callback casts it to that class.
     */
    public WebviewActivityClient(Activity activity) {

        this.activity = activity;
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);

        // After a reported error, onReceivedError has already hidden the bar, so nothing more is
        // done here.
        if (!errorOccurred) {
            ((WebviewActivity) activity).hideProgressBar();
        }

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Each page starts without the error of the one before.
        errorOccurred = false;
        ((WebviewActivity) activity).showProgressBar();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // The platform also calls this overload for subresources such as images, so one failing
        // resource sets the flag until the next page starts.
        errorOccurred = true;
        ((WebviewActivity) activity).hideProgressBar();
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

        super.onReceivedHttpAuthRequest(view, handler, host, realm);

    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

        super.onReceivedHttpError(view, request, errorResponse);

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {


        try {
            // The handler goes to AppUtils for its decision, and the bar is hidden afterwards
            // whether or not that call throws.
            AppUtils.handleSslError(handler, error);
        }catch (PortalException exception){
            // no use of from throwing from PortalException from here exception hence  just log
            Log.w("TAG", "IOException occured while verifying hostname");
            ((WebviewActivity) activity).hideProgressBar();
        }
        ((WebviewActivity) activity).hideProgressBar();

    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);


    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        // A true result stops the WebView from loading the URL, while false with no activity lets
        // the WebView load it itself.
        if (null != activity) {
            return AppUtils.handleUrl(activity, request.getUrl().toString());
        } else {
            return false;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (null != activity) {
            return AppUtils.handleUrl(activity, url);
        } else {
            return false;
        }
    }
}
