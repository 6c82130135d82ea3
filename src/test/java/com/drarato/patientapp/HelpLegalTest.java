/*
 * Checks the Help & Legal list and the WebviewActivity page viewer under Robolectric. The list is
 * reached from the login screen or started directly. A clicked row records the intent it would
 * start; the tests read that intent with getNextStartedActivity and, for pages, start it
 * themselves through page. This lets them inspect the viewer's WebView, its share button and its
 * error dialog. pageIntent builds a viewer intent from a title plus whichever of html_file, url
 * and pdf_name a case needs. setUp gives each test a fresh device state.
 */
package com.drarato.patientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarato.patientapp.activity.HelpLegalActivity;
import com.drarato.patientapp.activity.WebviewActivity;
import com.drarato.patientapp.support.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpLegalTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDriver.setUpDevice();
    }

    private Activity helpLegal() {
        // Starts the list on its own, without going through the login screen.
        return AppDriver.start(new Intent(context, HelpLegalActivity.class)).get();
    }

    private Activity page(Intent intent) {
        return AppDriver.start(intent).get();
    }

    /**
     * Only the title is set here. Callers add html_file for a bundled page, or url and pdf_name
     * for a web page with a shareable PDF.
     */
    private Intent pageIntent(String title) {
        return new Intent(context, WebviewActivity.class).putExtra("title", title);
    }

    @Test
    public void helpLinkOpensTheSectionedListWhoseRowsOpenPages() {
        Activity dashboard = AppDriver.loginScreen().get();
        AppDriver.click(dashboard, "txtHelpLegal");
        // follow returns the activity the dashboard's click started, here the list.
        Activity list = AppDriver.follow(dashboard);
        assertTrue(list instanceof HelpLegalActivity);
        // The text dump lists the screen title, then the Help section header, then its first row,
        // FAQ, so headers come before their rows.
        assertTrue(AppDriver.describe(list).startsWith("== HelpLegalActivity\nHelp & Legal\nHelp\nFAQ\n"));

        AppDriver.clickRow(list, "FAQ");
        Intent faq = shadowOf(list).getNextStartedActivity();
        // FAQ is a bundled raw page passed by resource id. The 0 default would expose a missing
        // extra.
        assertEquals(R.raw.help, faq.getIntExtra("html_file", 0));
        Activity viewer = page(faq);
        assertTrue(AppDriver.describe(viewer).contains("[page: Frequently Asked Questions"));
        // The bundled FAQ page hides its share button, unlike the EULA and Terms of Use pages,
        // which share a PDF.
        assertEquals(View.GONE, AppDriver.view(viewer, "btnShare").getVisibility());
    }

    @Test
    public void rowKindsLeadWhereTheyShould() {
        Activity list = helpLegal();
        // Section headers start no activity, so no intent is recorded.
        AppDriver.clickRow(list, "Help");
        AppDriver.clickRow(list, "Legal");
        assertNull(shadowOf(list).getNextStartedActivity());

        AppDriver.clickRow(list, "Terms of Use");
        Intent terms = shadowOf(list).getNextStartedActivity();
        assertEquals("https://www.patientportal.example/web/patient-portal/terms-of-service", terms.getStringExtra("url"));
        // Terms of Use carries both the web address to show and the raw PDF the share button
        // sends.
        assertEquals(R.raw.terms_of_use_pdf, terms.getIntExtra("pdf_name", 0));

        AppDriver.clickRow(list, "Customer Support");
        // Customer Support dials the support number through a tel: URI.
        assertEquals("tel:1-800-555-0100", shadowOf(list).getNextStartedActivity().getDataString());

        // A device that can't call gets a toast; an offline device no web page.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        AppDriver.clickRow(list, "Customer Support");
        assertEquals("This device cannot make phone calls.", ShadowToast.getTextOfLatestToast());
        // Going offline raises the no-internet dialog at once. It is closed before the next row so
        // the row's own dialog is the one read.
        AppDriver.setOnline(false);
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.clickRow(list, "Privacy Policy");
        // Privacy Policy checks connectivity before starting anything, so nothing is recorded and
        // the network dialog shows instead.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Please check your network connection and try again.", AppDriver.dialogMessage());
    }

    @Test
    public void theNoticeAddressFollowsTheStoredLanguage() {
        // The language must be stored before the list starts for the Spanish notice address to be
        // picked.
        AppPreferences.putString(context, "selected_language", "es_ES");
        Activity list = helpLegal();
        AppDriver.clickRow(list, "HIPAA Notice of Privacy Practices");
        assertEquals("https://www.clinic.example/~/media/HIPAA/NPP-Spanish-final-91818.pdf",
                shadowOf(list).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void eulaLinkShowsThePageAndSharesItsPdf() throws IOException {
        Activity dashboard = AppDriver.loginScreen().get();
        AppDriver.click(dashboard, "txtAgreementLink");
        Activity viewer = AppDriver.follow(dashboard);
        assertTrue(AppDriver.describe(viewer).contains("[page: End User License Agreement"));

        AppDriver.click(viewer, "btnShare");
        // The started activity is a chooser, and the actual send intent travels as its
        // EXTRA_INTENT.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("End User License Agreement.pdf", share.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream opens through the content resolver, and its first five bytes are the
        // PDF signature, which proves a real PDF file is shared.
        try (InputStream in = context.getContentResolver().openInputStream(pdf)) {
            assertEquals("%PDF-", new String(in.readNBytes(5)));
        }
    }

    @Test
    public void portalPagesCarryTheLanguageCookieAndNoticesShareTheirAddress() {
        Activity terms = page(pageIntent("Terms of Use")
                .putExtra("url", "https://www.patientportal.example/web/patient-portal/terms-of-service")
                .putExtra("pdf_name", R.raw.terms_of_use_pdf));
        WebView webView = terms.findViewById(R.id.webview);
        // Web pages get a cookie holding the stored language, en_US when nothing else was chosen.
        assertEquals("COOKIE_SUPPORT=true;GUEST_LANGUAGE_ID=en_US;", shadowOf(webView).getLastAdditionalHttpHeaders().get("Cookie"));
        AppDriver.click(terms, "btnShare");
        Intent share = shadowOf(terms).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Terms of Use.pdf", share.getStringExtra(Intent.EXTRA_SUBJECT));

        Activity notice = page(pageIntent("HIPAA Notice of Privacy Practices").putExtra("url", "https://www.clinic.example/hipaa"));
        // A notice address outside the portal loads through the Google Docs viewer with the
        // address appended as is, while its share button opens the plain address.
        assertEquals("https://docs.google.com/gview?embedded=true&url=https://www.clinic.example/hipaa",
                shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
        AppDriver.click(notice, "btnShare");
        assertEquals("https://www.clinic.example/hipaa", shadowOf(notice).getNextStartedActivity().getDataString());
    }

    @Test
    public void anUnreadablePageShowsTheErrorDialogWhoseOkCloses() {
        // An html_file id the viewer cannot open.
        Activity viewer = page(pageIntent("FAQ").putExtra("html_file", 0x7f0effff));
        assertEquals("This page could not be opened.", AppDriver.dialogMessage());
        AppDriver.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // OK on the error dialog finishes the viewer, since it has nothing to show.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aFailedImageLeavesTheNextPageItsProgressBar() {
        Activity viewer = page(pageIntent("FAQ").putExtra("html_file", R.raw.help));
        WebView webView = viewer.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View progress = viewer.findViewById(R.id.progressBar);
        // A page start shows the progress bar. A failed image on that page must still hide it, and
        // the next page start must show it again.
        client.onPageStarted(webView, "file:///android_res/raw/help.html", null);
        // false marks the failed request as an image on the page rather than the page itself.
        AppDriver.failRequest(webView, "https://www.example.org/logo.png", false, WebViewClient.ERROR_CONNECT);
        assertEquals(View.GONE, progress.getVisibility());

        client.onPageStarted(webView, "https://www.example.org/es/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, "https://www.example.org/es/");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void upArrowGoesBack() {
        Activity viewer = page(pageIntent("FAQ").putExtra("html_file", R.raw.help));
        // android.R.id.home is the toolbar's up arrow. The viewer reports it handled and finishes.
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(viewer.onOptionsItemSelected(up));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void linksInPagesLeaveByTheirScheme() {
        Activity viewer = page(pageIntent("FAQ").putExtra("html_file", R.raw.help));
        WebView webView = viewer.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:1-800-555-0100"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(viewer).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@drarato.example?subject=Help"));
        Intent mail = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@drarato.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(viewer).getNextStartedActivity().getAction());

        // These two return false, so the WebView loads them itself and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.example.org/es/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/page.html"));
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }
}
