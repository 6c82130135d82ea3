/*
 * Shows a help and legal menu as a vertical list inside the base web-view activity's main content
 * area. onCreate inflates this screen's layout into that area, then initLayout sets up the
 * toolbar, hides its logout button and hands the list from buildMenuItems to HelpLegalAdapter
 * along with the RecyclerView. Each entry carries a localized title, a bundled page name, a web
 * address or an empty string, and two raw resource ids, with 0 where an entry has no such
 * resource. The session timer runs only between onResume and onPause, and its expiry and warning
 * callbacks go to shared AppUtils helpers.
 */
package com.drarato.patientapp.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drarato.patientapp.R;
import com.drarato.patientapp.basewebview.BaseWebViewActivity;
import com.drarato.patientapp.help.HelpLegalAdapter;
import com.drarato.patientapp.support.ActionInfo;
import com.drarato.patientapp.support.AppPreferences;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.support.TimerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Has the help and legal screen with the faq section.
 */
public class HelpLegalActivity extends BaseWebViewActivity implements TimerListener {

    /**
     * Builds the menu item list for transferring the data to the Adapter
     * @return ActionInfo Array list
     */
    private List<ActionInfo> buildMenuItems()
    {
        // Items appear in the order they are added. Each header from createHeader is followed by
        // its entries until the next header.
        List<ActionInfo> menuItems = new ArrayList<ActionInfo>();

        // The main groupings are added as non-clickable section items.
        menuItems.add(ActionInfo.createHeader(localizedResources.getString(R.string.help)));

        // Help entries pair a bundled page name with its raw HTML resource, and none of them has a
        // PDF, so the last argument is 0.
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.faq), "help.html", R.raw.help, 0));
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.using_touch_id), "using_touch_id.html", R.raw.using_touch_id, 0));
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.forgot_password), "forgot_password.html", R.raw.forgot_password, 0));
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.how_to_register), "how_to_register.html", R.raw.how_to_register, 0));
        // Customer support passes an empty string and two zeros, so it has neither a page nor a
        // resource of its own in this list.
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.customer_support), "", 0, 0));

        // Of the legal entries, only the agreement has a bundled HTML page. Terms and privacy use
        // web addresses with 0 for the HTML resource but keep a PDF resource. The HIPAA notice
        // added below has neither resource.
        menuItems.add(ActionInfo.createHeader(localizedResources.getString(R.string.legal)));
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.end_user_agreement), "end_user_license_agreement.html", R.raw.end_user_license_agreement, R.raw.end_user_license_agreement_pdf));
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.terms_of_use), "https://www.patientportal.example/web/patient-portal/terms-of-service", 0, R.raw.terms_of_use_pdf));
        menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.privacy_policy), "https://www.patientportal.example/web/patient-portal/privacy-policy", 0, R.raw.privacy_policy_pdf));

        // The HIPAA address depends on the saved language. Only a value equal to en_US, ignoring
        // case, selects the first address. Every other value, including other English locales,
        // selects the second document.
        String language = AppPreferences.getString(this, "selected_language");
        if (language.equalsIgnoreCase("en_US")) {
            menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.hipaa_notice_of_privacy_practices), "https://www.clinic.example/hipaa", 0, 0));
        } else {
            menuItems.add(ActionInfo.createSection(localizedResources.getString(R.string.hipaa_notice_of_privacy_practices), "https://www.clinic.example/~/media/HIPAA/NPP-Spanish-final-91818.pdf", 0, 0));
        }
        return menuItems;
    }

    /**
     * Initialize the layout for this screen.
     */
    private void initLayout() {
        // The toolbar must be installed as the action bar before getSupportActionBar is read
        // below. Otherwise that call can return null, and the title and up arrow are skipped.
        setSupportActionBar(findViewById(R.id.toolbar));
        setupWebView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(localizedResources.getString(R.string.help_and_legal_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        final Toolbar toolbar = getToolbar();
        // Logout is not offered here. GONE also removes the button's space from the toolbar
        // layout.
        final Button logoutButton = toolbar.findViewById(R.id.btnLogout);
        logoutButton.setVisibility(View.GONE);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        // The adapter receives the activity and the RecyclerView together with the items, so any
        // item handling lives in HelpLegalAdapter.
        HelpLegalAdapter adapter = new HelpLegalAdapter(buildMenuItems(), this, recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating against a throwaway RelativeLayout with attachToRoot false lets the root's
        // layout params be resolved without attaching it. The view is then added to the base
        // class's main content container.
        RelativeLayout child = (RelativeLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_help_legal, new RelativeLayout(this), false);
        getMainContent().addView(child);
        // Runs after the child is added, since initLayout finds the recyclerView inside that child
        // through findViewById.
        initLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and starting in onResume keeps the timer running only while this screen is
        // in the foreground.
        getSessionTimer().stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The activity itself, a TimerListener, is passed to start. The session is then checked
        // once on every return to the screen.
        getSessionTimer().start(this);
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
        AppUtils.logoutIfNeeded(this,false, false);
    }
}
