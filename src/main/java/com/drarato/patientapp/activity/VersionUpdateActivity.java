/*
 * Screen whose only action is an update button that opens this app's store listing, shown over the
 * base web-view layout with the toolbar and its logout button hidden. The click first tries a
 * market: URI for the installed store app. If no activity handles that scheme, it falls back to
 * the Google Play web page. The session timer runs between onResume and onPause, and expiry and
 * warning go to shared AppUtils helpers.
 */
package com.drarato.patientapp.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.drarato.patientapp.R;
import com.drarato.patientapp.basewebview.BaseWebViewActivity;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.TimerListener;

/**
 * This class handles view if minimum build required to use the application.
 */
public class VersionUpdateActivity extends BaseWebViewActivity implements TimerListener {

    /**
     * Sets up views required for UI representation
     * Hides the logout button and sets the update click listener
     */
    private void setupViews() {
        hideToolbar();
        final Toolbar toolbar = getToolbar();
        // The logout button lives in the toolbar, so it is found there and removed from the layout
        // with GONE.
        Button logoutButton = toolbar.findViewById(R.id.btnLogout);
        logoutButton.setVisibility(View.GONE);
        Button btnUpdate = findViewById(R.id.btnUpdate);
        // The listener field is initialised at construction, before onCreate, so it is set by the
        // time it is attached.
        btnUpdate.setOnClickListener(updateClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout child = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_version_update,
                        new RelativeLayout(this), false);
        getMainContent().addView(child);
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and starting in onResume keeps the timer running only while this screen is
        // in the foreground.
        sessionTimer.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sessionTimer.start(this);
        AppUtils.checkSessionOnResume(this,false,false);
    }

    /* Session expired event callback. */
    @Override
    public void onSessionExpired() {
        AppUtils.finishOrLogout(this,false);
    }

    /* Session warning event callback. */
    @Override
    public void onSessionWarning() {
        AppUtils.logoutIfNeeded(this,false,false);
    }

    /**
     * This handles the click event of the button.
     *
     * @param v
     */
    private void onUpdateClick(View v) {
        if (v.getId() == R.id.btnUpdate) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id="
                                + getApplicationContext().getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                // startActivity throws ActivityNotFoundException when nothing handles market:, so
                // the same id is opened as an https store page instead.
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + getApplicationContext().getPackageName())));
            }
        }
    }

    /**
     * Click listener for buttons
     */
    View.OnClickListener updateClickListener = v -> onUpdateClick(v);
}
