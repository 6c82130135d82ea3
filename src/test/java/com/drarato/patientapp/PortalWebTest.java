/*
 * Checks, under Robolectric, how the dashboard's portal WebView handles file downloads, file
 * uploads, link routing, pop-up windows and SSL errors, after setUp has signed in and found that
 * WebView. The tests reach the app's download listener and WebView clients through Robolectric
 * shadows and call them as the WebView would. They then read the results from shadowed system
 * services: queued DownloadManager requests, started activities, toasts and dialogs. lastDownload
 * waits for a queued request and returns the newest, so a test that queues several reads each in
 * turn.
 */
package com.drarato.patientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.activity.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PortalWebTest {

    /**
     * The lab-report URL carries its resource id, and its download is expected to be named from
     * the page's date range; DOCUMENT is an ordinary file named from its Content-Disposition
     * header.
     */
    private static final String LAB_REPORT = "https://www.patient-portal.example/group/patient-portal/labs?p_p_resource_id=downloadSpectraLabReportsMobile";
    private static final String DOCUMENT = "https://www.patient-portal.example/PatientHub/sfc/servlet.shepherd/document/download/0691";

    /**
     * Application context, used to fetch the system services whose Robolectric shadows record what
     * the app asked of them.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private DashboardActivity dashboard;
    private WebView portal;

    @Before
    public void setUp() {
        AppDriver.setUpDevice();
        dashboard = AppDriver.loginScreen().get();
        AppDriver.logIn(dashboard, "jane@example.com", false);
        // The dashboard's WebView, whose download listener and clients the tests call directly.
        portal = dashboard.findViewById(R.id.webviewDashboard);
    }

    @After
    public void tearDown() {
        AppDriver.settle();
    }

    /**
     * Returns the newest queued download request and fails the test if none is queued within
     * AppDriver's wait.
     */
    private DownloadManager.Request lastDownload() {
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        assertTrue(AppDriver.waitFor(() -> shadowOf(manager).getRequestCount() > 0));
        // The newest request sits at count minus one, so with two queued this reads index 1.
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    @Test
    public void labReportIsNamedByItsDateRangeAndDownloaded() {
        // Granting storage up front lets the download go on without the permission prompt checked
        // in storagePermissionIsAskedAndItsRefusalShown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadListener listener = shadowOf(portal).getDownloadListener();
        // Arguments are URL, user agent, an empty Content-Disposition, MIME type and length.
        listener.onDownloadStart(LAB_REPORT, "agent", "", "application/pdf", 100);
        // The answer is quoted because evaluateJavascript hands back JSON; here "Jan 05,2024" is
        // expected to become 01-05-2024 in the file name, and the end date does not appear in it.
        assertTrue(AppDriver.answerScript(dashboard, "labDateRange", "\"Jan 05,2024 - Feb 05,2024\""));

        DownloadManager.Request request = lastDownload();
        assertEquals(Uri.parse(LAB_REPORT), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/FinalLabReport_01-05-2024.pdf"));
        assertTrue(AppDriver.waitFor(() -> "Downloading your lab report…".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void fileNamesFollowThePage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadListener listener = shadowOf(portal).getDownloadListener();
        listener.onDownloadStart(LAB_REPORT, "agent", "", "application/pdf", 100);
        // A "null" answer means the page gave no range, and the name is then expected to be plain
        // FinalLabReport, with no date or extension.
        AppDriver.answerScript(dashboard, "labDateRange", "null");
        assertTrue(shadowOf(lastDownload()).getDestination().toString().endsWith("/FinalLabReport"));

        listener.onDownloadStart(DOCUMENT, "agent", "attachment; filename=\"results.pdf\"", "application/pdf", 100);
        // Waiting for a count of 2 keeps lastDownload from returning the lab report queued first.
        assertTrue(AppDriver.waitFor(() -> shadowOf(context.getSystemService(DownloadManager.class)).getRequestCount() == 2));
        assertTrue(shadowOf(lastDownload()).getDestination().toString().endsWith("/results.pdf"));
        assertTrue(AppDriver.waitFor(() -> "Downloading file…".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void storagePermissionIsAskedAndItsRefusalShown() {
        // Storage is not granted in this test, so the download is expected to ask for the
        // permission first.
        shadowOf(portal).getDownloadListener().onDownloadStart(DOCUMENT, "agent", "", "application/pdf", 100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions[0]);
        AppDriver.answerPermission(dashboard, false);
        assertEquals("Storage access was denied, so the file cannot be downloaded.", AppDriver.dialogMessage());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);

        // A second download asks again, and the answer this time lets it go on.
        shadowOf(portal).getDownloadListener().onDownloadStart(DOCUMENT, "agent", "", "application/pdf", 100);
        // No dialog shows before the answer, so the refusal dialog does not come back on the
        // second try.
        assertNull(AppDriver.dialogMessage());
        AppDriver.answerPermission(dashboard, true);
        // lastDownload's assertion passes only if the granted permission lets the download be
        // queued.
        lastDownload();
    }

    /** The page's file chooser request, as the WebView makes it. */
    private boolean chooseFile(List<Uri[]> answers) {
        // Records every value the app hands back, null included, in the order given.
        ValueCallback<Uri[]> callback = answers::add;
        return shadowOf(portal).getWebChromeClient().onShowFileChooser(portal, callback, new AppDriver.FileInput());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        List<Uri[]> answers = new ArrayList<>();
        assertTrue(chooseFile(answers));
        // The picker is expected to be a GET_CONTENT request for any openable file type.
        Intent picker = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

        // A second request first answers the pending one with nothing.
        assertTrue(chooseFile(answers));
        // The first request was answered once, with null, when the second replaced it.
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        Uri file = Uri.parse("content://files/report.pdf");
        // Passing back the intent that was started routes the result to the pending request, so
        // its answer lands at index 1.
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, answers.get(1)[0]);

        // A cancelled picker hands the page nothing.
        assertTrue(chooseFile(answers));
        shadowOf(dashboard).receiveResult(shadowOf(dashboard).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        // The callback is cleared after being answered, so a later request finds nothing pending.
        assertNull(dashboard.fileChooserCallback);
    }

    @Test
    public void withNoPickerTheChooserShowsItsToast() {
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the picker cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // False tells the WebView that the app did not take the request.
        assertFalse(chooseFile(new ArrayList<>()));
        assertEquals("Cannot open file chooser", ShadowToast.getTextOfLatestToast());
        assertNull(dashboard.fileChooserCallback);
    }

    @Test
    public void portalLinksLeaveTheWebViewByKind() {
        WebViewClient client = shadowOf(portal).getWebViewClient();
        // A phone link, an APK under /dist/version/download, a lab-report-service API document and
        // a different host are each expected to go to an outside app with the URL as its data.
        String[] outside = {"tel:1-800-555-0100", "https://www.patient-portal.example/dist/version/download/app.apk",
                "https://www.patient-portal.example/lab-report-service/api/document/12", "https://www.patientportal.example/"};
        for (String url : outside) {
            assertTrue(url, client.shouldOverrideUrlLoading(portal, url));
            assertEquals(Uri.parse(url), shadowOf(dashboard).getNextStartedActivity().getData());
        }
        // Mail links are expected to go out as ACTION_SEND rather than as a view intent.
        assertTrue(client.shouldOverrideUrlLoading(portal, "mailto:care@drarato.example"));
        assertEquals(Intent.ACTION_SEND, shadowOf(dashboard).getNextStartedActivity().getAction());
        // A portal page returns false, so the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(portal, "https://www.patient-portal.example/group/patient-portal/messages"));
        assertNull(shadowOf(dashboard).getNextStartedActivity());

        // With no SIM, the phone link is still taken but ends in a toast instead of a call.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertTrue(client.shouldOverrideUrlLoading(portal, "tel:1-800-555-0100"));
        assertEquals("This device cannot make phone calls.", ShadowToast.getTextOfLatestToast());

        // This portal path is expected to hide the WebView.
        assertTrue(client.shouldOverrideUrlLoading(portal, "https://www.patient-portal.example/c"));
        assertEquals(android.view.View.GONE, portal.getVisibility());
    }

    @Test
    public void popUpWindowsOpenOutside() {
        // onCreateWindow hands the new WebView back through this transport, carried as the
        // message's obj.
        WebView.WebViewTransport transport = portal.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // isDialog is false and isUserGesture is true; true means the client made a window.
        assertTrue(shadowOf(portal).getWebChromeClient().onCreateWindow(portal, false, true, message));
        WebView popUp = transport.getWebView();
        // The pop-up's client sends its links out to another app instead of loading them.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "https://www.example.org/leaflet"));
        assertEquals("https://www.example.org/leaflet", shadowOf(dashboard).getNextStartedActivity().getDataString());

        // A link that no installed app opens is dropped.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, nothing opens this scheme; the link is still taken, so the
        // pop-up does not load it either.
        assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, "leaflet-viewer:12"));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    /** An SslErrorHandler that records the answer. */
    private static final class Answer extends SslErrorHandler {
        String given;
        @Override public void proceed() { given = "proceed"; }
        @Override public void cancel() { given = "cancel"; }
    }

    /**
     * Builds an SslError for the portal URL with one primary error and a certificate issued to the
     * given name, adds any further errors, and returns the client's answer.
     */
    private String sslAnswer(WebViewClient client, WebView webView, int primary, String issuedTo, int... more) {
        SslError error = new SslError(primary, new SslCertificate("CN=" + issuedTo, "CN=Issuer", "20250101000000Z", "20300101000000Z"),
                "https://www.patientportal.example/");
        for (int extra : more) {
            error.addError(extra);
        }
        Answer answer = new Answer();
        client.onReceivedSslError(webView, answer, error);
        return answer.given;
    }

    @Test
    public void sslErrorsProceedOnlyForAHostMismatchOnThePortalCertificate() {
        // Opens WebviewActivity on a bundled help page so that its WebView client meets the same
        // cases as the portal's.
        Activity viewer = AppDriver.start(new Intent(context, WebviewActivity.class).putExtra("html_file", R.raw.help)).get();
        WebView viewerWebView = viewer.findViewById(R.id.webview);
        WebViewClient[] clients = {shadowOf(portal).getWebViewClient(), shadowOf(viewerWebView).getWebViewClient()};
        WebView[] views = {portal, viewerWebView};
        for (int i = 0; i < 2; i++) {
            // A host mismatch on a certificate issued to the portal host proceeds; any other name,
            // another error type, or an extra error such as expiry cancels.
            assertEquals("proceed", sslAnswer(clients[i], views[i], SslError.SSL_IDMISMATCH, "www.patientportal.example"));
            assertEquals("cancel", sslAnswer(clients[i], views[i], SslError.SSL_IDMISMATCH, "www.elsewhere.example"));
            assertEquals("cancel", sslAnswer(clients[i], views[i], SslError.SSL_UNTRUSTED, "www.patientportal.example"));
            assertEquals("cancel", sslAnswer(clients[i], views[i], SslError.SSL_IDMISMATCH, "www.patientportal.example", SslError.SSL_EXPIRED));
        }
    }
}
