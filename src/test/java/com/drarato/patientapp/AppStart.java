package com.drarato.patientapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.drarato.patientapp.support.WebViewListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Collectors;

/**
 * Starts the app under Robolectric, its host here, as a phone's launcher does, and prints each
 * screen it reaches; then takes the user's steps (-Dsteps, see the README) one by one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Intent> requests = new ArrayDeque<>();

    @Test
    public void start() {
        AppDriver.setUpDevice();
        String fingerprint = System.getProperty("device.fingerprint", "none");
        if (!fingerprint.equals("none")) {
            AppDriver.setUpFingerprint(fingerprint.equals("enrolled"), System.getProperty("device.lock", "none").equals("secure"));
        }
        screens.push(AppDriver.launch());
        requests.push(new Intent());
        System.out.print(AppDriver.describe(screens.peek().get()));
        AppDriver.wait(Duration.ofSeconds(3));
        follow();
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank() && !screens.isEmpty()) {
                System.out.println(">> " + step.trim());
                try {
                    perform(step.trim());
                } catch (RuntimeException e) {
                    System.out.println("!! " + e);
                }
                // Work handed back from other threads (the pin check's connection) lands within this.
                AppDriver.settle();
                AppDriver.wait(Duration.ofSeconds(2));
                follow();
            }
        }
    }

    private void perform(String step) {
        Activity screen = screens.peek().get();
        String[] words = step.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "type":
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
            case "wait":
                AppDriver.wait(Duration.ofSeconds(Long.parseLong(argument)));
                break;
            case "pin-passed": {
                // What SslPinner hands on when the portal's certificate matches its pin.
                String[] parts = argument.split(" ");
                ((WebViewListener) screen).onPageLoaded(parts[0], Boolean.parseBoolean(parts[1]), Boolean.parseBoolean(parts[2]));
                break;
            }
            case "page": {
                // What the WebView tells its client when the portal loads a page.
                WebView webView = (WebView) AppDriver.view(screen, "webviewDashboard");
                if (shadowOf(webView).getWebViewClient() == null) {
                    throw new IllegalStateException("the portal is not open: log in first (pin-passed)");
                }
                webView.loadUrl(argument);
                shadowOf(webView).getWebViewClient().onPageStarted(webView, argument, null);
                shadowOf(webView).getWebViewClient().onPageFinished(webView, argument);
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

    /** Opens what the app started, drops what it finished, and prints the screen in front. */
    private void follow() {
        ShadowActivity top = shadowOf(screens.peek().get());
        ShadowActivity.IntentForResult forResult = top.getNextStartedActivityForResult();
        Intent next = top.getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            // Only a request code of 0 or more asks for a result back.
            requests.push(forResult != null && forResult.requestCode >= 0 ? next : new Intent());
            ActivityController<? extends Activity> behind = screens.peek().pause();
            screens.push(AppDriver.start(next));
            behind.stop();
        } else if (next != null) {
            Intent shown = next.getAction().equals(Intent.ACTION_CHOOSER) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
            System.out.println("-> opens outside the app: " + shown.getAction() + " " + (shown.getData() != null ? shown.getData() : "")
                    + (shown.getExtras() != null ? " " + shown.getExtras().keySet().stream()
                    .map(key -> key + "=" + shown.getExtras().get(key)).collect(Collectors.joining(" ")) : ""));
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> finished = screens.pop().pause();
            Intent request = requests.pop();
            if (!screens.isEmpty() && !screens.peek().get().isFinishing()) {
                if (request.getComponent() != null) {
                    shadowOf(screens.peek().get()).receiveResult(request, shadowOf(finished.get()).getResultCode(),
                            shadowOf(finished.get()).getResultIntent());
                }
                screens.peek().restart().resume();
            }
            finished.stop().destroy();
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        if (screens.isEmpty()) {
            System.out.println("== (the app has closed)");
        } else {
            System.out.print(AppDriver.describe(screens.peek().get()));
        }
    }
}
