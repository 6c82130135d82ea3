package com.drarato.patientapp.basewebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.drarato.patientapp.activity.DashboardActivity;

/**
 * Chrome client that opens new windows in an external viewer and handles file chooser requests.
 */
public class PortalChromeClient extends WebChromeClient {
    /**
     * Context of the hosting activity
     */
    private final Context context;


    /**
     * Must be a DashboardActivity, because onShowFileChooser casts it to store the callback and
     * start the picker.
     */
    public PortalChromeClient(Context context) {

        this.context = context;
    }

    /**
     * Callback to create a new window
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The hidden child WebView only catches the popup's first navigation and passes it to an
        // external ACTION_VIEW handler. It stays attached to view.
        WebView newWebView = new WebView(context);
        view.addView(newWebView);
        newWebView.setVisibility(View.INVISIBLE);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        // The transport must hold the new WebView before the message is sent, or the popup has no
        // window to load into.
        resultMsg.sendToTarget();

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this link, so the popup is dropped.
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Only one chooser may be pending. The earlier callback is completed with null so that its
        // request is answered exactly once.
        if (((DashboardActivity) context).fileChooserCallback != null) {
            ((DashboardActivity) context).fileChooserCallback.onReceiveValue(null);
            ((DashboardActivity) context).fileChooserCallback = null;
        }

        ((DashboardActivity) context).fileChooserCallback = filePathCallback;
        // Action, category and type are overwritten below, so any openable file is offered
        // whatever the page's accept types are.
        Intent intent = fileChooserParams.createIntent();

        try {
            /* User is able to open only files to upload;
             * there is no option to select an image from the camera. */
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            ((DashboardActivity) context).startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            ((DashboardActivity) context).fileChooserCallback = null;
            Toast.makeText(context, "Cannot open file chooser", Toast.LENGTH_LONG).show();
            // Returning false after clearing the callback tells the WebView no chooser opened, so
            // filePathCallback must not be invoked.
            return false;
        }

        return true;
    }
}
