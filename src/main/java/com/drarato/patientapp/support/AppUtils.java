/*
 * Collects static helpers for the activities: an inactivity check, confirmation dialogs, SSL error
 * handling, routing of tel, mailto and web links to other apps, date and time-zone formatting, raw
 * resource reading, login validation and web view touch handling. For the session path,
 * markBackground stores background_time in AppPreferences, and checkSessionOnResume later measures
 * whole elapsed minutes and passes them to handleInactivity, which warns, closes the screen or
 * returns to login. The two share PortalApplication's active flag and SessionState.
 */
package com.drarato.patientapp.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.drarato.patientapp.PortalApplication;
import com.drarato.patientapp.R;
import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.activity.WebviewActivity;
import com.drarato.patientapp.exceptions.PortalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * Acts only when SessionState reports no active session; it sets the application's active flag
     * so the next checkSessionOnResume runs its check, and stores the current second-precision
     * time as background_time.
     */
    public static void markBackground(Context context) {
        if (context != null && !isSessionActive()) {
            PortalApplication.getInstance().setActive(true);

            AppPreferences.putLong(context, "background_time",
                    getCurrentTimestamp());
        }
    }

    public static Typeface loadTypeface(Context context, String name) {
        return Typeface.createFromAsset(context.getAssets(), name);
    }

    /**
     * Shows a non-cancelable dialog whose positive and negative buttons both only dismiss it.
     */
    public static void showDialog(Activity context, String title, String msg, String posBtn, String negBtn) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(posBtn, (dialog, which) -> dialog.dismiss());
        builder.setNegativeButton(negBtn, (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
        // The width is widened only when the portrait_only boolean resource is true.
        boolean enablePortrait = context.getResources().getBoolean(R.bool.portrait_only);
        if (enablePortrait) {
            setDialogWidth(context, alert);
        }
    }

    /**
     * Like showDialog but sends the positive button to onConfirm and the negative one to onCancel.
     * Returns null without showing anything when the activity or callback is null, otherwise the
     * shown dialog.
     */
    public static AlertDialog showDialogWithCallback(Activity context, String title, String msg, String posBtn, String negBtn,
                                                     final DialogCallback dialogCallback) {
        AlertDialog alert = null;
        if (context != null && dialogCallback != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(msg);
            builder.setPositiveButton(posBtn, (dialogInterface, i) -> dialogCallback.onConfirm());
            builder.setNegativeButton(negBtn, (dialogInterface, i) -> dialogCallback.onCancel());
            alert = builder.create();
            alert.show();
            boolean enablePortrait = context.getResources().getBoolean(R.bool.portrait_only);
            if (enablePortrait) {
                setDialogWidth(context, alert);
            }
        }
        return alert;
    }

    public static void logoutIfNeeded(Activity activity, boolean from_background,
                                      final boolean isDashboard) {
        // && binds tighter than ||, so the dialog shows whenever isDashboard is false, and on the
        // dashboard only for a non-null activity not coming from the background.
        if (activity != null && !from_background && isDashboard || !isDashboard) {
            showLogoutDialog(activity, isDashboard);
        }
    }

    /**
     * Runs the check only while SessionState reports an active session and the application's
     * active flag is set, and clears that flag first so later resumes skip it until the flag is
     * set again.
     */
    public static void checkSessionOnResume(Activity context,
                                            boolean from_background,
                                            boolean isDashboard) {
        if (context != null) {
            if (isSessionActive() && PortalApplication.getInstance().isActive()) {
                PortalApplication.getInstance().setActive(false);
                Long backgroundTimestamp = AppPreferences.getLong(context, "background_time");
                // A missing key gives null and a failed timestamp parse stores 0, so both skip the
                // check.
                if (backgroundTimestamp != null && backgroundTimestamp != 0L) {
                    // minutesBetween truncates, so an absence of 29 minutes 59 seconds counts as
                    // 29 and gets only the warning.
                    long minutes = minutesBetween(getCurrentTimestamp(),
                            AppPreferences.getLong(context, "background_time"));
                    handleInactivity(context, from_background, isDashboard, minutes);
                }
            }
        }
    }

    /**
     * Below 25 minutes, including negative values from a clock set back, nothing happens; 25 to 29
     * shows the logout dialog unless the call came from the background on the dashboard; 30 or
     * more returns the dashboard to login or finishes any other activity. With isDashboard true
     * the activity must be a DashboardActivity or the cast throws ClassCastException.
     */
    private static void handleInactivity(final Activity activity,
                                         boolean from_background, final boolean isDashboard, long minutes) {
        if (minutes >= 25 && minutes < 30) {
            // show dialog
            if (!from_background || !isDashboard) {
                showLogoutDialog(activity, isDashboard);
            }
        } else if (minutes >= 30) {
            // close activity
            if (isDashboard) {
                ((DashboardActivity) activity).showLoginScreen(false);
            } else {
                activity.finish();
            }
        }
    }

    /**
     * OK sends the dashboard to its login screen or finishes the activity; the empty-labelled
     * negative button does nothing. The same DashboardActivity cast rule as handleInactivity
     * applies.
     */
    private static void showLogoutDialog(final Activity activity, final boolean isDashboard) {
        AppUtils.showDialogWithCallback(activity, "", activity.getResources().getString(R.string.automatic_logout),
                activity.getResources().getString(R.string.ok), ""
                , new DialogCallback() {
                    @Override
                    public void onCancel() {
                        // do nothing
                    }

                    @Override
                    public void onConfirm() {
                        if (isDashboard) {
                            ((DashboardActivity) activity).showLoginScreen(false);
                        } else {
                            activity.finish();
                        }
                    }
                });
    }

    /**
     * Lets a load continue past a certificate error only when the primary error is a host-name
     * mismatch, no other listed error is also set, and the certificate's common name matches the
     * portal host; every other case cancels. A malformed portal URL is rethrown as
     * PortalException.
     */
    public static void handleSslError(SslErrorHandler handler, SslError error) throws PortalException {

        SslCertificate cert = error.getCertificate();

        try {

            // Example: a certificate for another host that is also expired has SSL_EXPIRED set, so
            // this branch cancels before verifyCertificate is reached.
            if (error.getPrimaryError() != SslError.SSL_IDMISMATCH || hasErrorBesidesIdMismatch(error)) {
                handler.cancel();
            } else {
                verifyCertificate(cert, handler);
            }

        } catch (MalformedURLException e) {
            throw new PortalException("sslExceptionHandling() MalformedURLException");
        }
    }

    /**
     * True when any of the five listed flags other than SSL_IDMISMATCH is set.
     */
    private static boolean hasErrorBesidesIdMismatch(SslError error) {
        return error.hasError(SslError.SSL_NOTYETVALID)
                || error.hasError(SslError.SSL_EXPIRED)
                || error.hasError(SslError.SSL_UNTRUSTED)
                || error.hasError(SslError.SSL_DATE_INVALID)
                || error.hasError(SslError.SSL_INVALID);
    }

    /**
     * Opens the dialer with the number prefilled only when a SIM is ready; otherwise shows the
     * no-call-support toast.
     */
    public static void dialPhone(String phone, Context context) {
        if (canMakeCall(context)) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            dialIntent.setData(Uri.parse("tel:" + phone));
            context.startActivity(dialIntent);
        } else
            Toast.makeText(context, context.getResources().getString(R.string.no_call_support), Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops gestures using more than one pointer and locks the x position to where the finger went
     * down, so single-finger drags reach the web view as vertical movement only. A null web view
     * is ignored.
     */
    public static void blockMultiTouch(WebView webView) {
        if (webView != null)
            webView.setOnTouchListener(new View.OnTouchListener() {
                float sx;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true consumes every event while two or more pointers are down, so
                    // multi-finger gestures never reach the web view.
                    if (motionEvent.getPointerCount() > 1) {
                        return true;
                    }

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        sx = motionEvent.getX();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE
                            || motionEvent.getAction() == MotionEvent.ACTION_CANCEL
                            || motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // Keeps the event's own y but moves it to the recorded x: a drag from x
                        // 100 to x 300 arrives as a drag at x 100.
                        motionEvent.setLocation(sx, motionEvent.getY());
                    }

                    return false;

                }
            });
    }

    /**
     * UTF-8 bytes use the URL-safe alphabet, with - and _ in place of + and /, and no line breaks;
     * padding is kept, so "hi" becomes "aGk=".
     */
    public static String encodeBase64(String data) {
        return Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Formats now to whole seconds in the default time zone and parses it back, dropping
     * milliseconds: 05.789 seconds becomes 05.000. Returns 0 if the parse fails, which
     * checkSessionOnResume treats as no timestamp.
     */
    private static long getCurrentTimestamp() {
        long timestamp = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String stringDate = simpleDateFormat.format(new Date().getTime());
        try {
            Date date = simpleDateFormat.parse(stringDate);
            timestamp = date.getTime();
        } catch (ParseException e) {
            Log.w(TAG, "ParseException occurred");
        }

        return timestamp;
    }

    /**
     * From Android M upward this returns a newly generated random UUID on every call, so two calls
     * differ; below M it reads the ANDROID_ID value through Settings.System.
     */
    public static String getDeviceId(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                UUID.randomUUID().toString()
                : Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Parses text in the pattern MMM dd,yyyy and rewrites it as MM-dd-yyyy, using the stored
     * selected_language as the locale so month names in that language parse. Returns an empty
     * string when parsing fails.
     */
    public static String formatDate(Activity activity, String inputDateStr) {
        String outputDate = "";
        Locale locale = new Locale("en_US");
        String selected_language = AppPreferences.getString(activity, "selected_language");
        if (!TextUtils.isEmpty(selected_language)) {
            // The stored value, en_US by default from PortalApplication, is passed whole as the
            // Locale language argument.
            locale = new Locale(selected_language);
        }
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("MMM dd,yyyy", locale);

        Date date;
        try {
            date = inputDateFormat.parse(inputDateStr);
            if (date != null) {
                SimpleDateFormat outputFormat = new SimpleDateFormat("MM-dd-yyyy", locale);
                outputDate = outputFormat.format(date);
            }
        } catch (ParseException e) {
            Log.d(TAG, "Parse Exception Occurred");
        }
        return outputDate;
    }

    @SneakyThrows
    public static String readRawResource(int rawResId, Context context) {
        StringBuilder sb = new StringBuilder(1024);
        try (InputStream rawHTML = context.getResources().openRawResource(rawResId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(rawHTML))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.length() < 2048) {
                    sb.append(line);
                } else {
                    throw new PortalException("input too long");
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "IOException occurred");
            throw new PortalException("IOException occured");
        } catch (RuntimeException e) {
            throw new PortalException("RuntimeException occured");
        }

        return sb.toString();
    }

    /**
     * Whole minutes from backgroundT to currentT, truncated toward zero: 1,499,000 ms gives 24,
     * and a negative gap gives zero or a negative count.
     */
    private static long minutesBetween(long currentT, long backgroundT) {
        return (currentT - backgroundT) / (1000 * 60);
    }

    /**
     * Short standard-time name of the default zone, ignoring daylight saving.
     */
    public static String getTimeZoneName() {
        TimeZone tz = TimeZone.getDefault();
        String tzName = tz.getDisplayName(false, TimeZone.SHORT);

        Log.i("TimeZone::", tzName);
        return tzName;
    }

    public static String getTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        // getOffset includes daylight saving in effect now: a zone at UTC+5:30 gives 19,800,000
        // ms, so min is -330; UTC-5 gives 300.
        int offset = tz.getOffset(System.currentTimeMillis());
        // minutes with the sign inverted
        int min = -offset / 1000 / 60;
        Log.d("TimeZone Offset::", "" + min);

        return String.valueOf(min);
    }

    /**
     * Returns true when it handled the link: tel opens the dialer or, with no ready SIM, a toast;
     * mailto starts an email intent; http or https opens a viewer. Web links containing /es/ and
     * all other schemes return false and are left to the caller.
     */
    public static boolean handleUrl(Activity activity, String url) {
        if (url.startsWith("tel:")) {
            if (canMakeCall(activity))
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            else
                Toast.makeText(activity, activity.getResources().getString(R.string.no_call_support), Toast.LENGTH_SHORT).show();
            return true;
        } else if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            activity.startActivity(createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
            return true;
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            if (url.contains("/es/"))
                return false;
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    /**
     * tel without a ready SIM only shows a toast and still returns true. Download paths, lab
     * report document paths and the four exact portal home URLs open a viewer, mailto opens an
     * email intent, and every other link returns false.
     */
    public static boolean openLink(Activity activity, String url) {
        Intent openIntent = null;
        if (url.startsWith("tel:")) {
            if (!canMakeCall(activity)) {
                Toast.makeText(activity, activity.getResources().getString(R.string.no_call_support), Toast.LENGTH_SHORT).show();
                return true;
            }
            openIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
        } else if (url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            activity.startActivity(createEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
            return true;
        } else if (url.contains("/dist/version/download/")) {
            openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.contains("lab-report-service/api/document/")) {
            openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.equals("http://www.clinicportal.example/")
                || url.equals("https://www.clinicportal.example/")
                || url.equals("http://www.patientportal.example/")
                || url.equals("https://www.patientportal.example/")) {
            openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (url.startsWith("http:") || url.startsWith("https:")) {
            return false;
        } else {
            return false;
        }
        activity.startActivity(openIntent);
        return true;
    }

    // proceeds only when the certificate is issued to the portal host
    private static void verifyCertificate(SslCertificate sslCert,
                                          SslErrorHandler handler) throws MalformedURLException {

        // Exact, case-sensitive comparison of the certificate's common name with the host of the
        // fixed portal URL; the URL constructor declares MalformedURLException, which
        // handleSslError converts.
        if (sslCert.getIssuedTo().getCName()
                .equals(new URL("https://www.patientportal.example").getHost())) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }

    public static boolean isSessionActive() {
        return SessionState.isActive();
    }

    /**
     * Shows a dialog for the first failure, in order: both fields empty, a non-empty username that
     * is not an email, only a password, only a username; each such branch returns false. Returns
     * true only when both fields are valid and the fingerprint prompt case does not apply, and
     * false with no dialog for a null activity.
     */
    public static boolean validateLogin(Activity context, String username, String password,
                                        boolean fingerprintAuthPreferenceEnabled,
                                        boolean fingerPrintAvailable, boolean firstTimeApp, Resources resources) {
        if (context != null) {
            String title = "";
            String message;
            if ((TextUtils.isEmpty(username) && TextUtils.isEmpty(password))) {
                message = resources.getString(R.string.empty_username_password);
                showDialog(context, title, message, resources.getString(R.string.ok), "");
            } else if (!TextUtils.isEmpty(username) && !isValidEmail(username)) {
                message = resources.getString(R.string.valid_email_id);
                showDialog(context, title, message, resources.getString(R.string.ok), "");
            } else if (!TextUtils.isEmpty(password) && TextUtils.isEmpty(username)) {
                message = resources.getString(R.string.empty_username);
                showDialog(context, title, message, resources.getString(R.string.ok), "");
            } else if (!TextUtils.isEmpty(username) && TextUtils.isEmpty(password)) {
                message = resources.getString(R.string.empty_password);
                showDialog(context, title, message, resources.getString(R.string.ok), "");
            } else if (!fingerprintAuthPreferenceEnabled
                    && !fingerPrintAvailable && firstTimeApp) {
                // Reached with valid input when fingerprint login is neither enabled nor available
                // and firstTimeApp is set: it explains how to enable it, stores
                // app_used_first_time and stops this login.
                String msg = resources.getString(R.string.touch_id_available_msg_to_user);
                String howToEnable = resources.getString(R.string.how_to_click_activate_touch_id);
                AppUtils.showDialog(context, msg, howToEnable,
                        resources.getString(R.string.ok), "");
                AppPreferences.putBoolean(context, "app_used_first_time", true);
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires letters, digits or ._%+- before the @, a domain of letters, digits, dots or
     * hyphens, and a final dot with at least two letters; matches() needs the whole string to fit.
     */
    private static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        final Pattern EMAIL_ADDRESS_PATTERN = Pattern
                .compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    // Check device can make calls or not
    private static boolean canMakeCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service or any SIM state other than ready counts as unable to call.
        if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY)
            return true;
        return false;
    }

    /**
     * Builds a message/rfc822 send intent; address and cc each go in a one-element array, and a
     * null cc leaves the CC extra null.
     */
    private static Intent createEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }

    /**
     * Opens WebviewActivity with the agreement title and two raw resource ids under html_file and
     * pdf_name; openTouchIdPage below passes no pdf_name.
     */
    public static void openEulaPage(Resources resources, Activity activity) {
        Intent htmlViewIntent = new Intent(activity, WebviewActivity.class);
        htmlViewIntent.putExtra("title", resources.getString(R.string.end_user_agreement));
        htmlViewIntent.putExtra("html_file", R.raw.end_user_license_agreement);
        htmlViewIntent.putExtra("pdf_name", R.raw.end_user_license_agreement_pdf);
        activity.startActivity(htmlViewIntent);
    }

    public static void openTouchIdPage(Resources resources, Activity activity) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("title", resources.getString(R.string.using_touch_id));
        intent.putExtra("html_file", R.raw.using_touch_id);
        activity.startActivity(intent);
    }

    /**
     * With isDashboard true, context must be a DashboardActivity, since it is cast before
     * onConfirm; other screens finish. A null context is ignored.
     */
    public static void finishOrLogout(Activity context, boolean isDashboard) {
        if (context != null) {
            if (isDashboard) {
                ((DashboardActivity) context).onConfirm();
            } else {
                context.finish();
            }
        }
    }

    /**
     * Sets the dialog window width to 95% of the display width in pixels, copying its other
     * attributes: a 1080-pixel display gives 1026.
     */
    private static void setDialogWidth(Activity context, AlertDialog alert) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int device_width = metrics.widthPixels;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (alert.getWindow() != null) {
            lp.copyFrom(alert.getWindow().getAttributes());
            lp.width = (int) (device_width * .95f);
            alert.getWindow().setAttributes(lp);
        }
    }
}
