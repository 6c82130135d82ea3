/*
 * Receives session warning and expiry events from the countdown timer.
 */
package com.drarato.patientapp.support;

public interface TimerListener {
    void onSessionExpired();

    void onSessionWarning();
}
