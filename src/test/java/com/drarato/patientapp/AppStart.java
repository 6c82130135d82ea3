package com.drarato.patientapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app under Robolectric, its host here, as a phone's launcher does, and prints each
 * screen it reaches. See the README for its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver.installDeviceKeyStore();
        Activity screen = AppDriver.launch();
        System.out.print(AppDriver.describe(screen));
        AppDriver.wait(Duration.ofSeconds(3));
        for (Activity next = AppDriver.follow(screen); next != null; next = AppDriver.follow(screen)) {
            screen = next;
            System.out.print(AppDriver.describe(screen));
        }
    }
}
