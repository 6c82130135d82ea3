package com.drarato.patientapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import androidkeystore.AndroidKeyStoreProvider;

import com.drarato.patientapp.activity.DashboardActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's side of a run: the device parts it sets up, the launcher's start, and what a screen shows.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Puts a fresh device key store in place, as a phone has one, for a run whose files lie in a new folder. */
    public static void setUpDevice() {
        // FileProvider keeps the files folder of the first run in this JVM; each run here has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** Sets up the device's fingerprint sensor (with prints enrolled or not) and its screen lock. */
    public static void setUpFingerprint(boolean enrolled, boolean secureLock) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(enrolled);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(secureLock);
    }

    /** What the sensor reports: "succeed", "fail" (a print it doesn't know) or "lockout" (too many tries). */
    public static void touchSensor(String result) {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        if (result.equals("succeed")) {
            sensor.authenticationSucceeds();
        } else if (result.equals("fail")) {
            sensor.authenticationFails();
        } else {
            FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
            callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A page's image input, as the WebView describes it to the app (which offers any openable file instead). */
    public static final class FileInput extends WebChromeClient.FileChooserParams {
        @Override
        public int getMode() {
            return MODE_OPEN;
        }

        @Override
        public String[] getAcceptTypes() {
            return new String[]{"image/*"};
        }

        @Override
        public boolean isCaptureEnabled() {
            return false;
        }

        @Override
        public CharSequence getTitle() {
            return null;
        }

        @Override
        public String getFilenameHint() {
            return null;
        }

        @Override
        public Intent createIntent() {
            return new Intent(Intent.ACTION_PICK).setType("image/*");
        }
    }

    /** Starts the app as a phone's launcher does. */
    public static ActivityController<? extends Activity> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(launcher);
    }

    /** Starts the activity that an intent names and brings it to the front. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app and follows the splash to the login screen. */
    @SuppressWarnings("unchecked")
    public static ActivityController<DashboardActivity> loginScreen() {
        ActivityController<? extends Activity> splash = launch();
        wait(Duration.ofSeconds(3));
        ActivityController<DashboardActivity> dashboard =
                (ActivityController<DashboardActivity>) start(shadowOf(splash.get()).getNextStartedActivity());
        // The splash finished itself when it opened the login screen.
        splash.pause().stop().destroy();
        return dashboard;
    }

    /** What the WebView tells the portal client when a page of the portal loads. */
    public static void loadPage(Activity dashboard, String url) {
        WebView webView = dashboard.findViewById(R.id.webviewDashboard);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        webView.loadUrl(url);
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
    }

    /** Logs in with the form up to the portal's dashboard, the pin check passing as SslPinner reports it. */
    public static void logIn(DashboardActivity dashboard, String email, boolean rememberMe) {
        type(dashboard, "edtEmail", email);
        type(dashboard, "edtPswd", "secret");
        if (((CheckBox) dashboard.findViewById(R.id.chboxRememberMe)).isChecked() != rememberMe) {
            click(dashboard, "chboxRememberMe");
        }
        dashboard.onPinVerified("https://portal.example/group/patient-portal/dashboard", true, false);
        loadPage(dashboard, "https://www.patient-portal.example/group/patient-portal/dashboard");
        answerScript(dashboard, "pDisplayName", "\"JANE Doe\"");
        wait(Duration.ofSeconds(1));
    }

    /** What the WebView tells its client when a request of a page (the page itself or a part) fails with the code. */
    public static void failRequest(WebView webView, String url, boolean mainFrame, int code) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request, new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return "failed";
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on. */
    public static void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main thread until the condition holds, for work that other threads hand back to it. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Lets work that other threads hand back to the main thread (the pin check's result) land now. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts the activity that the given one asked for, or returns null when it asked for none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null || next.getComponent() == null ? null : start(next).get();
    }

    /** Clicks the view that the app's resource id name names. */
    public static void click(Activity activity, String idName) {
        View view = view(activity, idName);
        if (!view.isShown()) {
            throw new IllegalStateException(idName + " is not shown");
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls the list to the row that shows the text and clicks it. */
    public static void clickRow(Activity activity, String text) {
        RecyclerView list = (RecyclerView) view(activity, "recyclerView");
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            StringBuilder shown = new StringBuilder();
            describe(row.itemView, shown);
            if (shown.toString().equals(text + "\n")) {
                row.itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new IllegalArgumentException("No row " + text);
    }

    /** Types into the field that the app's resource id name names. */
    public static void type(Activity activity, String idName, String text) {
        ((EditText) view(activity, idName)).setText(text);
    }

    /**
     * The view with that resource id name, on the screen or else in the dialog in front; the one shown,
     * where two share it (a screen's own and the toolbar's).
     */
    public static View view(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = find(activity.getWindow().getDecorView(), id);
        Dialog front = ShadowDialog.getLatestDialog();
        if (view == null && front != null && front.isShowing()) {
            view = find(front.getWindow().getDecorView(), id);
        }
        if (view == null) {
            throw new IllegalArgumentException("No view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static View find(View view, int id) {
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && (found == null || !found.isShown()); i++) {
                View child = find(((ViewGroup) view).getChildAt(i), id);
                if (child != null && (found == null || child.isShown())) {
                    found = child;
                }
            }
        }
        return found;
    }

    /** Gives the page's answer to the latest waiting script of the portal's web view that contains the fragment. */
    public static boolean answerScript(Activity dashboard, String fragment, String value) {
        boolean answered = ((ScriptedWebViewShadow) Shadow.extract(view(dashboard, "webviewDashboard"))).answer(fragment, value);
        shadowOf(Looper.getMainLooper()).idle();
        return answered;
    }

    /** The dialog in front, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The message of the dialog in front, or null when none shows. */
    public static String dialogMessage() {
        AlertDialog dialog = dialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of the dialog in front. */
    public static void pressDialogButton(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the app's latest permission request as the system does: as the result of the request it started. */
    public static void answerPermission(Activity activity, boolean grant) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        }
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets the network on or off and tells the app, as the system does. */
    public static void setOnline(boolean online) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The system sends this broadcast and holds every permission; here the app's own context sends it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("permission.ALLOW_BROADCAST");
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible texts of a screen and of its dialog, one line each. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("-- dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            if (((WebView) view).getUrl() != null) {
                out.append("[web page: ").append(((WebView) view).getUrl()).append("]\n");
            } else if (page != null) {
                out.append("[page: ").append(page.data.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim()).append("]\n");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            String line = text.getText().toString();
            if (text.getTransformationMethod() instanceof PasswordTransformationMethod) {
                line = "*".repeat(line.length());
            }
            if (view instanceof EditText && line.isEmpty() && text.getHint() != null) {
                line = "[" + text.getHint() + "]";
            }
            if (view instanceof CompoundButton) {
                line = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + line;
            }
            if (!line.isEmpty()) {
                out.append(line).append('\n');
            }
        }
    }
}
