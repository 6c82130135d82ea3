/*
 * Each broadcast makes onReceive ask isNetworkAvailable and hand the answer to whichever listener
 * registerListener stored last.
 */
package com.drarato.patientapp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the registered listener whether the device is connected each time connectivity changes.
 */
public class NetworkUtils extends BroadcastReceiver {

    /**
     * Static, so every receiver instance reports to the same single listener. A later registration
     * replaces the earlier one, and while it is null, broadcasts go unreported.
     */
    private static NetworkChangeListener listener;

    public interface NetworkChangeListener {
        void onConnectivityChanged(boolean isConnected);
    }

    public static void registerListener(NetworkChangeListener networkListener) {
        listener = networkListener;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onConnectivityChanged(isNetworkAvailable(context));
        }
    }
}
