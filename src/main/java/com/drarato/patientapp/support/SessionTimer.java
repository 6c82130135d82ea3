/*
 * Counts down a fixed duration, giving at most one TimerListener one warning near the end and one
 * expiry call. start(listener) restarts from the full duration with the warning re-armed; stop
 * cancels and drops the listener, so a screen no longer in front receives nothing.
 */
package com.drarato.patientapp.support;

import android.os.CountDownTimer;
import android.util.Log;

/**
 * Session timer 
 */
public class SessionTimer extends CountDownTimer {

    public boolean running = false;
    public boolean warningShown = false;
    private final long durationMillis;
    private TimerListener listener;

    public SessionTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.durationMillis = millisInFuture;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;

    }

    /**
     * Restarts the countdown from the full duration for the screen in front.
     */
    public void start(TimerListener listener) {
        setListener(listener);
        // Cancelling first, then clearing warningShown, lets the warning fire again in the new
        // countdown.
        cancel();
        warningShown = false;
        start();
    }

    /**
     * Stops the countdown while the screen is not in front.
     */
    public void stop() {
        cancel();
        // running turns true again only on the next tick, not in start.
        running = false;
        clearListener();
    }

    @Override
    public void onFinish() {
        running = false;
        Log.i("OnTick", "Timer stopped");
        if (listener != null) {
            listener.onSessionExpired();
        }
        warningShown = false;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        running = true;
        Log.i("OnTick", "on Tick" + millisUntilFinished);
        // warn once when roughly 250 seconds of the session remain
        long tensOfSecondsLeft = millisUntilFinished / 10000;
        // With the 30-minute timer and 1000 ms ticks this fires on the first tick seeing 250,000
        // to 259,999 ms left; warningShown keeps the other ticks in that window from repeating it.
        if (25 == tensOfSecondsLeft && millisUntilFinished < durationMillis && !warningShown) {
            if (listener != null) {
                listener.onSessionWarning();
            }
            warningShown = true;
        }
    }
}
