package com.drarato.patientapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.drarato.patientapp.activity.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Before
    public void setUp() {
        AppDriver.installDeviceKeyStore();
    }

    @Test
    public void launcherStartReachesTheLoginForm() {
        Activity splash = AppDriver.launch();
        AppDriver.wait(Duration.ofSeconds(3));
        Activity next = AppDriver.follow(splash);

        assertTrue(next instanceof DashboardActivity);
        assertEquals(View.VISIBLE, next.findViewById(R.id.relLogin).getVisibility());
        assertTrue(AppDriver.describe(next).contains("Version 1.0.0"));
    }
}
