/*
 * Shows one of two messages over the base web-view layout, chosen by the boolean extra
 * AccountLockScreen. One is an account-lock message with a login button, the other a
 * device-registration failure with logo, title and a logout button. The views are looked up lazily
 * from rootLayout by getters that cache them in fields, so rootLayout must be set before any
 * getter runs. The single button finishes the activity and sets RESULT_OK only when its text
 * equals the localized logout label. The session timer runs between onResume and onPause.
 */
package com.drarato.patientapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarato.patientapp.R;
import com.drarato.patientapp.basewebview.BaseWebViewActivity;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.TimerListener;

/**
 * This class shows the account lock or device registration failure message
 * in a friendly format.
 */
public class UhOhActivity extends BaseWebViewActivity implements TimerListener {

    /**
     * These view fields stay null until their getter first runs. After that, the getter returns
     * the cached reference.
     */
    private Button logoutButton = null;
    private ImageView logoImage = null;
    private TextView titleText = null;
    private TextView messageText = null;
    /**
     * Root of the inflated layout. It is set in onCreate before setupViews, and every view getter
     * searches it.
     */
    private RelativeLayout rootLayout = null;

    /**
     * Returns logo image view
     *
     * @return ImageView
     */
    private ImageView getLogoView() {
        // findViewById runs only on the first call. Later calls return the stored view.
        if (this.logoImage == null) {
            this.logoImage = rootLayout.findViewById(R.id.logo);
        }
        return this.logoImage;
    }

    /**
     * Returns logout button
     *
     * @return Button
     */
    private Button getLogoutButton() {
        if (this.logoutButton == null) {
            this.logoutButton = rootLayout.findViewById(R.id.btnLogout);
        }
        return this.logoutButton;
    }

    /**
     * Returns message view
     *
     * @return TextView
     */
    private TextView getMessageView() {
        if (this.messageText == null) {
            this.messageText = rootLayout.findViewById(R.id.txtMessage);
        }
        return this.messageText;
    }

    /**
     * Returns title view
     *
     * @return TextView
     */
    private TextView getTitleView() {
        if (this.titleText == null) {
            this.titleText = rootLayout.findViewById(R.id.txtTitle);
        }
        return this.titleText;
    }

    /**
     * Sets up views required for UI representation
     * Looks up logo image, title text, button logout and message text,
     * sets the button click listener and the typefaces for the views
     */
    private void setupViews() {

        // Each getter already stores its view in the field, so these assignments store the same
        // reference again.
        this.logoImage = getLogoView();
        this.titleText = getTitleView();
        this.logoutButton = getLogoutButton();
        // The listener field is initialised when the instance is constructed, before onCreate, so
        // it is not null here.
        this.logoutButton.setOnClickListener(onButtonClickListener);
        this.messageText = getMessageView();
        String regFont = null;
        String boldFont = null;
        // The portrait_only resource picks between two sets of font files, .ttf where it is true
        // and .otf otherwise. The bold face goes to the title, and the regular face to the message
        // and button.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            regFont = "fonts/System San Francisco Display Regular.ttf";
            boldFont = "fonts/System San Francisco Display Bold.ttf";
        } else {
            regFont = "fonts/SanFranciscoDisplay-Regular.otf";
            boldFont = "fonts/SanFranciscoDisplay-Bold.otf";
        }
        this.titleText.setTypeface(AppUtils.loadTypeface(this, boldFont));
        this.messageText.setTypeface(AppUtils.loadTypeface(this, regFont));
        this.logoutButton.setTypeface(AppUtils.loadTypeface(this, regFont));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with a throwaway parent and attachToRoot false, then added to the base class's
        // main content. rootLayout must hold this view before setupViews runs.
        rootLayout = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_uh_oh, new RelativeLayout(this),
                        false);
        getMainContent().addView(rootLayout);
        // The toolbar is hidden, and the logout button used here is the one inside rootLayout, not
        // a toolbar button.
        hideToolbar();
        setupViews();
        // A missing intent or a missing or false extra falls through to the registration failure
        // case.
        if(getIntent() != null && getIntent().getBooleanExtra("AccountLockScreen",false)) {
            // INVISIBLE hides the logo and title but keeps their space in the layout.
            getLogoView().setVisibility(View.INVISIBLE);
            getTitleView().setVisibility(View.INVISIBLE);
            getLogoutButton().setText(localizedResources.getString(R.string.login_button));
            getMessageView().setText(localizedResources.getString(R.string.account_lock_message));
        } else {
            getLogoView().setVisibility(View.VISIBLE);
            getTitleView().setVisibility(View.VISIBLE);
            getLogoutButton().setText(localizedResources.getString(R.string.logout));
            getMessageView().setText(localizedResources.getString(R.string.device_register_failed_message));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getSessionTimer().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getSessionTimer().start(this);
        AppUtils.checkSessionOnResume(this, false, false);

    }

    /* Session expired event callback. */
    @Override
    public void onSessionExpired() {
        AppUtils.finishOrLogout(this, false);
    }

    /* Session warning event callback. */
    @Override
    public void onSessionWarning() {
        AppUtils.logoutIfNeeded(this, false, false);
    }

    /**
     * This handles the click event of the button.
     * 
     * @param v
     */
    private void onButtonClick(View v) {
        // The text set in onCreate decides the result. The logout label yields RESULT_OK with an
        // empty intent. The login label finishes without setting a result, so the caller receives
        // RESULT_CANCELED unless a result is set elsewhere.
        if (v.getId() == R.id.btnLogout) {
            if (logoutButton.getText().toString().equalsIgnoreCase(localizedResources.getString(R.string.logout))) {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
            }
            finish();
        }
    }

    /**
     * Click listener for buttons
     */
    View.OnClickListener onButtonClickListener = (v -> onButtonClick(v));

}
