/*
 * The run keeps two stacks in step: screens holds the live activity controllers with the front one
 * on top, and requests holds, for each screen, the intent that started it. After launch and after
 * every step, follow pushes the activity just started, pops finished ones and hands their results
 * back, then prints the front screen, queued downloads and the latest toast. perform maps each
 * step's first word either to an AppDriver helper or straight to the WebView client callbacks that
 * the app installed. picker and downloads carry state between steps.
 */
package com.drarato.patientapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.WebViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.stream.Collectors;

/**
 * Starts the app under Robolectric, its host here, as a phone's launcher does, and prints each
 * screen it reaches; then takes the user's steps (-Dsteps, see the README) one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Front screen on top; the run stops taking steps once this empties, which means the app has
     * closed.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Parallel to screens and pushed and popped with it. An entry with no component marks a screen
     * that was not started for a result, so its finish delivers nothing.
     */
    private final Deque<Intent> requests = new ArrayDeque<>();
    /**
     * The last outside intent started for a result, such as a file picker; "picked" answers it. It
     * stays null until one is seen.
     */
    private Intent picker;
    /**
     * How many DownloadManager requests are already printed, so follow prints only newer ones.
     */
    private int downloads;

    @Test
    public void start() {
        // Device parts must be in place before launch, since the app may use the key store while
        // starting.
        AppDriver.setUpDevice();
        // "none" skips the sensor; "enrolled" gives it enrolled prints; any other value gives a
        // sensor with none. Only device.lock=secure makes the screen lock secure.
        String fingerprint = System.getProperty("device.fingerprint", "none");
        if (!fingerprint.equals("none")) {
            AppDriver.setUpFingerprint(fingerprint.equals("enrolled"), System.getProperty("device.lock", "none").equals("secure"));
        }
        screens.push(AppDriver.launch());
        // The launcher asked for no result, so this empty intent means that finishing the first
        // screen hands nothing back.
        requests.push(new Intent());
        System.out.print(AppDriver.describe(screens.peek().get()));
        // Runs three seconds of delayed main-thread work, such as a splash's hand-off, before
        // follow looks for the next screen.
        AppDriver.wait(Duration.ofSeconds(3));
        follow();
        // Steps are split on ';'. Blank ones are skipped, and all remaining steps are ignored once
        // no screen is left.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank() && !screens.isEmpty()) {
                System.out.println(">> " + step.trim());
                // A failing step is printed with "!!" and the run continues with the next step.
                try {
                    perform(step.trim());
                } catch (RuntimeException e) {
                    System.out.println("!! " + e);
                }
                // Work handed back from other threads (the pin check's connection) lands within this.
                AppDriver.settle();
                // Two more seconds of main-thread time let delayed work run before follow checks
                // what changed.
                AppDriver.wait(Duration.ofSeconds(2));
                follow();
            }
        }
    }

    private void perform(String step) {
        Activity screen = screens.peek().get();
        // The split is at the first space only: "type edtEmail=a b" gives the word "type" and the
        // argument "edtEmail=a b".
        String[] words = step.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type":
                // The field name runs up to the first '=' and the text follows it. An argument
                // without '=' throws here, which start prints as a failed step.
                AppDriver.type(screen, argument.substring(0, argument.indexOf('=')), argument.substring(argument.indexOf('=') + 1));
                break;
            case "click":
                AppDriver.click(screen, argument);
                break;
            case "row":
                AppDriver.clickRow(screen, argument);
                break;
            case "positive":
                AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
                break;
            case "negative":
                AppDriver.pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
                break;
            case "offline":
                AppDriver.setOnline(false);
                break;
            case "online":
                AppDriver.setOnline(true);
                break;
            case "back":
                screen.onBackPressed();
                break;
            case "fingerprint":
                AppDriver.touchSensor(argument);
                break;
            case "away": {
                // The app goes to the background and comes back that many minutes later.
                ActivityController<? extends Activity> front = screens.peek().pause().stop();
                long leftAt = AppPreferences.getLong(screen, "background_time");
                // Read after the stop, then moved back by minutes times 60000. "away 5" subtracts
                // 300000 ms, so on return the stored time lies five minutes earlier.
                AppPreferences.putLong(screen, "background_time", leftAt - Long.parseLong(argument) * 60 * 1000);
                front.restart().resume();
                break;
            }
            case "touch":
                screen.onUserInteraction();
                break;
            case "download":
                // The portal's page starts a download, as the WebView reports it.
                shadowOf(portal(screen)).getDownloadListener().onDownloadStart(argument, "", "", "application/pdf", 0);
                break;
            case "permission":
                // The user's answer to the permission the app asked for last.
                AppDriver.answerPermission(screen, argument.equals("grant"));
                break;
            case "choose-file":
                // The page's file input asks for a file; the answer is handed to it later.
                shadowOf(portal(screen)).getWebChromeClient().onShowFileChooser(portal(screen),
                        files -> System.out.println("-- the page got: " + (files == null ? "nothing" : Arrays.toString(files))),
                        new AppDriver.FileInput());
                break;
            case "picked":
                // The file picker's answer: a content address, or "cancel".
                shadowOf(screen).receiveResult(picker,
                        argument.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        argument.equals("cancel") ? null : new Intent().setData(Uri.parse(argument)));
                break;
            case "link": {
                WebView webView = portal(screen);
                // A false return lets the web view load the link itself, hence the negation.
                System.out.println("-- kept in the app's web view: " + !shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, argument));
                break;
            }
            case "popup": {
                // The app puts the pop-up's web view into the transport during onCreateWindow; the
                // message is targeted at the main thread.
                WebView.WebViewTransport transport = portal(screen).new WebViewTransport();
                shadowOf(portal(screen)).getWebChromeClient().onCreateWindow(portal(screen), false, true,
                        Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
                WebView popUp = transport.getWebView();
                // The link is loaded inside the pop-up, so the pop-up's own client decides where
                // it goes.
                shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, argument);
                break;
            }
            case "ssl-error": {
                // A certificate error on the page: "mismatch <issued-to>" or "untrusted <issued-to>".
                String[] parts = argument.split(" ");
                SslError error = new SslError(parts[0].equals("mismatch") ? SslError.SSL_IDMISMATCH : SslError.SSL_UNTRUSTED,
                        new SslCertificate("CN=" + parts[1], "CN=Issuer", "20250101000000Z", "20300101000000Z"), "https://" + parts[1] + "/");
                WebView webView = portal(screen);
                // The handler only prints which choice the app made.
                shadowOf(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
                    @Override
                    public void proceed() {
                        System.out.println("-- the page goes on");
                    }

                    @Override
                    public void cancel() {
                        System.out.println("-- the page is stopped");
                    }
                }, error);
                break;
            }
            case "wait":
                AppDriver.wait(Duration.ofSeconds(Long.parseLong(argument)));
                break;
            case "pin-passed": {
                // What SslPinner hands on when the portal's certificate matches its pin.
                String[] parts = argument.split(" ");
                ((WebViewListener) screen).onPinVerified(parts[0], Boolean.parseBoolean(parts[1]), Boolean.parseBoolean(parts[2]));
                break;
            }
            case "page": {
                // What the WebView tells its client when the portal loads a page.
                WebView webView = (WebView) AppDriver.view(screen, "webviewDashboard");
                // The portal's client exists only once the portal has been opened.
                if (shadowOf(webView).getWebViewClient() == null) {
                    throw new IllegalStateException("the portal is not open: log in first (pin-passed)");
                }
                AppDriver.loadPage(screen, argument);
                break;
            }
            case "js": {
                // The page's answer to the latest waiting script that contains the fragment.
                int split = argument.indexOf('=');
                if (!AppDriver.answerScript(screen, argument.substring(0, split), argument.substring(split + 1))) {
                    System.out.println("!! no waiting script contains " + argument.substring(0, split));
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /** The web view of the screen in front: the portal's, or the page viewer's. */
    private static WebView portal(Activity screen) {
        // The id is looked up by name at run time.
        return screen.findViewById(screen.getResources().getIdentifier(
                screen instanceof DashboardActivity ? "webviewDashboard" : "webview", "id", screen.getPackageName()));
    }

    /** Opens what the app started, drops what it finished, and prints the screen in front. */
    private void follow() {
        // Both getNext calls consume what they return, so each started intent is seen by a single
        // follow.
        ShadowActivity top = shadowOf(screens.peek().get());
        ShadowActivity.IntentForResult forResult = top.getNextStartedActivityForResult();
        Intent next = top.getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // Only a request code of 0 or more asks for a result back.
            requests.push(forResult != null && forResult.requestCode >= 0 ? next : new Intent());
            // The order is: pause the screen behind, set up the new one to resumed, and only then
            // stop the one behind.
            ActivityController<? extends Activity> behind = screens.peek().pause();
            screens.push(AppDriver.start(next));
            behind.stop();
        } else if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
            System.out.println("-> asks the user for: "
                    + Arrays.toString(next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        } else if (next != null) {
            if (forResult != null && forResult.requestCode >= 0) {
                // Kept so a later "picked" step can answer this request.
                picker = next;
            }
            // A chooser is unwrapped so the intent inside it gets printed.
            Intent shown = next.getAction().equals(Intent.ACTION_CHOOSER) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
            System.out.println("-> opens outside the app: " + shown.getAction() + " " + (shown.getData() != null ? shown.getData() : "")
                    + (shown.getExtras() != null ? " " + shown.getExtras().keySet().stream()
                    .map(key -> key + "=" + shown.getExtras().get(key)).collect(Collectors.joining(" ")) : ""));
        }
        // Several screens can finish at once, so the loop pops until the top screen is live.
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = screens.pop().pause();
            Intent request = requests.pop();
            // A result goes back only when the finished screen was started for one and the screen
            // beneath is not itself finishing; that screen then restarts and resumes.
            if (!screens.isEmpty() && !screens.peek().get().isFinishing()) {
                if (request.getComponent() != null) {
                    shadowOf(screens.peek().get()).receiveResult(request, shadowOf(finished.get()).getResultCode(),
                            shadowOf(finished.get()).getResultIntent());
                }
                screens.peek().restart().resume();
            }
            // The finished screen is stopped and destroyed only after the one beneath has resumed.
            finished.stop().destroy();
        }
        ShadowDownloadManager downloadManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
        // Starting from downloads prints each request once across all follow calls.
        for (; downloads < downloadManager.getRequestCount(); downloads++) {
            System.out.println("-> download queued: " + shadowOf(downloadManager.getRequest(downloads)).getDestination());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting keeps the same toast from being printed again at the next follow.
            ShadowToast.reset();
        }
        if (screens.isEmpty()) {
            System.out.println("== (the app has closed)");
        } else {
            System.out.print(AppDriver.describe(screens.peek().get()));
        }
    }
}
