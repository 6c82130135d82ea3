/*
 * Checks the inactivity session: a warning dialog, then a return to the login screen, with time
 * moved forward by AppDriver or, for time spent in the background, by rewriting the stored
 * background_time. Other screens are expected to close when the session ends.
 */
package com.drarato.patientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.drarato.patientapp.activity.DashboardActivity;
import com.drarato.patientapp.activity.HelpLegalActivity;
import com.drarato.patientapp.support.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private static final String AUTOMATIC_LOGOUT = "You will be logged out soon because of inactivity.";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppDriver.setUpDevice();
    }

    @After
    public void tearDown() {
        // A pin check that a step started ends within this test.
        AppDriver.settle();
    }

    private DashboardActivity onTheDashboard(ActivityController<DashboardActivity> controller) {
        AppDriver.logIn(controller.get(), "jane@example.com", false);
        return controller.get();
    }

    /** The app goes to the background, and comes back the given minutes later. */
    private void away(ActivityController<? extends Activity> controller, long minutes) {
        controller.pause().stop();
        long leftAt = AppPreferences.getLong(context, "background_time");
        AppPreferences.putLong(context, "background_time", leftAt - minutes * 60 * 1000);
        controller.restart().resume();
    }

    private boolean loginShown(Activity dashboard) {
        return dashboard.findViewById(R.id.relLogin).getVisibility() == View.VISIBLE;
    }

    @Test
    public void inactivityWarnsThenReturnsToTheLoginScreen() {
        DashboardActivity dashboard = onTheDashboard(AppDriver.loginScreen());
        // 30 × 60 − 275 is 1525 s, about 25 minutes 25 seconds, and no warning shows yet; after 30
        // more seconds, at 1555 s, it does.
        AppDriver.wait(Duration.ofSeconds(30 * 60 - 275));
        assertNull(AppDriver.dialog());
        AppDriver.wait(Duration.ofSeconds(30));
        assertEquals(AUTOMATIC_LOGOUT, AppDriver.dialogMessage());
        AppDriver.dialog().dismiss();
        // At 1615 s no second warning appears and the login screen is not back yet; 200 seconds
        // later, at 1815 s, past 30 minutes, it is.
        AppDriver.wait(Duration.ofSeconds(60));
        assertNull("the warning shows once", AppDriver.dialog());
        assertFalse(loginShown(dashboard));

        AppDriver.wait(Duration.ofSeconds(200));
        assertTrue(loginShown(dashboard));
    }

    @Test
    public void interactionRestartsTheTimer() {
        DashboardActivity dashboard = onTheDashboard(AppDriver.loginScreen());
        AppDriver.wait(Duration.ofMinutes(20));
        // Interaction restarts the count, so 40 minutes pass in all but only 20 after it.
        dashboard.onUserInteraction();
        AppDriver.wait(Duration.ofMinutes(20));
        assertNull(AppDriver.dialog());
        assertFalse(loginShown(dashboard));
    }

    @Test
    public void otherScreensCloseWhenTheSessionEnds() {
        Activity help = AppDriver.start(new Intent(context, HelpLegalActivity.class)).get();
        // Thirty minutes is enough to end the session, and screens other than the dashboard
        // finish.
        AppDriver.wait(Duration.ofMinutes(30));
        assertTrue(help.isFinishing());
    }

    @Test
    public void timeAwayDecidesBetweenTheWarningAndTheLogout() {
        ActivityController<DashboardActivity> controller = AppDriver.loginScreen();
        DashboardActivity dashboard = onTheDashboard(controller);
        // Ten minutes away gives nothing, 27 gives the warning, and 31 logs out.
        away(controller, 10);
        assertNull(AppDriver.dialog());

        away(controller, 27);
        assertEquals(AUTOMATIC_LOGOUT, AppDriver.dialogMessage());
        AppDriver.dialog().dismiss();
        assertFalse(loginShown(dashboard));

        away(controller, 31);
        assertTrue(loginShown(dashboard));
        // The logout page's pin check ends in its error dialog here.
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialog() != null));
        AppDriver.dialog().dismiss();

        // The dashboard pauses before the help screen starts and stops after it, in the order
        // Android uses when one activity replaces another.
        controller.pause();
        ActivityController<? extends Activity> help = AppDriver.start(new Intent(context, HelpLegalActivity.class));
        controller.stop();
        // The same timing holds on the help screen: 27 minutes warns, and 45 finishes it.
        away(help, 27);
        assertEquals(AUTOMATIC_LOGOUT, AppDriver.dialogMessage());
        away(help, 45);
        assertTrue(help.get().isFinishing());
    }
}
