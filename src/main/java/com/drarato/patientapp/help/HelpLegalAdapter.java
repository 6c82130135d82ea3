/*
 * Shows a list of ActionInfo rows as either bold header rows or section rows, and turns taps on
 * section rows into a WebviewActivity launch, a no-network dialog or a phone call. getItemViewType
 * maps each item's isSection flag to 0 or 1, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder by the same flag, so the two must agree for every position.
 * The items list, the host activity and the RecyclerView are state shared by binding and by the
 * click handler. Fonts come from one of two font files, chosen by the portrait_only boolean
 * resource.
 */
package com.drarato.patientapp.help;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.drarato.patientapp.R;
import com.drarato.patientapp.support.ActionInfo;
import com.drarato.patientapp.support.AppUtils;
import com.drarato.patientapp.activity.WebviewActivity;
import com.drarato.patientapp.network.NetworkUtils;

import java.util.List;

/**
 * Lists ActionInfo rows in two view types: type 0 is a header, and type 1 is a clickable
 * section.
 */
public class HelpLegalAdapter extends RecyclerView.Adapter {
    /**
     * Supplies resources, hosts the dialog and is the context that starts WebviewActivity.
     */
    private Activity activity;
    /**
     * Held by reference, and positions index straight into it, so changes made elsewhere must be
     * followed by notifying the adapter.
     */
    private List<ActionInfo> items;
    /**
     * Must be the RecyclerView this adapter is attached to, because clicks are mapped back to a
     * row through it.
     */
    private RecyclerView recyclerView;
    /**
     * One listener instance serves every section view, so it carries no row data and works out the
     * row from the view when clicked.
     */
    private final View.OnClickListener clickListener = view -> onItemClick(view);

    public HelpLegalAdapter(List<ActionInfo> items, Activity activity, RecyclerView recyclerView) {
        this.items = items;
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    /**
     * Only section rows get this listener. So the dial branch is reached only for sections whose
     * location is empty or null. A location containing "/" is opened as a PDF url, which needs the
     * network; any other location is opened as an HTML file name.
     */
    private void onItemClick(View view) {
        // The position is read at click time rather than at bind time, so a recycled view resolves
        // to the row it currently shows.
        int itemPos = recyclerView.getChildAdapterPosition(view);
        ActionInfo item = items.get(itemPos);
        if (item.isSection() && !TextUtils.isEmpty(item.getLocation())) {
            if (item.getLocation().contains("/")) {
                if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
                    openPdf(item);
                } else {
                    AppUtils.showDialog(activity, activity.getResources().getString(R.string.no_internet_title), activity.getResources().getString(R.string.no_internet_message), activity.getResources().getString(R.string.ok), "");
                }
            } else {
                openHtml(item);
            }
        } else {
            AppUtils.dialPhone("1-800-555-0100", activity);
        }
    }

    /**
     * The location goes in as the "url" extra, and the PDF resource as the "pdf_name" extra.
     */
    private void openPdf(ActionInfo item) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("title", item.getTitle());
        intent.putExtra("url", item.getLocation());
        intent.putExtra("pdf_name", item.getPdfRes());
        activity.startActivity(intent);
    }
    
    /**
     * The HTML resource is sent as "html_file", the location as "html_file_name" and the PDF
     * resource as "pdf_name".
     */
    private void openHtml(ActionInfo item) {
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("title", item.getTitle());
        intent.putExtra("html_file", item.getHtmlRes());
        intent.putExtra("html_file_name", item.getLocation());
        intent.putExtra("pdf_name", item.getPdfRes());
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        super.getItemViewType(position);
        // These values must match onCreateViewHolder, which treats 0 as a header and any other
        // value as a section.
        if (!items.get(position).isSection())
            return 0;
        else
            return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActionInfo action = items.get(position);

        // The cast below relies on getItemViewType having given 1 for this same item, so the list
        // must not change between the two calls without notifying the adapter.
        if (action.isSection()) {
            SectionViewHolder viewHolder = (SectionViewHolder) holder;
            // A title equal to the customer_support string, ignoring case, gets the call layout.
            // Both layouts have their visibility set on every bind because a recycled holder may
            // still be showing the other one.
            if (action.getTitle().equalsIgnoreCase(activity.getString(R.string.customer_support))) {
                viewHolder.genericLayout.setVisibility(View.GONE);
                viewHolder.callCareLayout.setVisibility(View.VISIBLE);
                viewHolder.callCareText.setText(action.getTitle());
            } else {
                viewHolder.genericLayout.setVisibility(View.VISIBLE);
                viewHolder.callCareLayout.setVisibility(View.GONE);
                viewHolder.sectionName.setText(action.getTitle());
            }
        } else {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;

            // Header rows show the header title.
            viewHolder.headerText.setText(action.getHeaderTitle());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_legal_section_header, parent, false);
            return new HeaderViewHolder(headerView);
        } else {
            View sectionView = LayoutInflater.from(parent.getContext()).inflate(R.layout.help_legal_section, parent, false);
            // Only section views get the listener, so header rows do nothing when tapped.
            sectionView.setOnClickListener(clickListener);
            return new SectionViewHolder(sectionView);
        }
    }

    /**
     * Holds two alternative layouts for one row; onBindViewHolder makes exactly one of them
     * visible on each bind.
     */
    private class SectionViewHolder extends RecyclerView.ViewHolder {
        private final TextView sectionName;
        private final RelativeLayout genericLayout;
        private final RelativeLayout callCareLayout;
        private final TextView callCareText;

        private SectionViewHolder(View itemView) {
            super(itemView);
            sectionName = itemView.findViewById(R.id.txtSectionName);
            genericLayout = itemView.findViewById(R.id.relGeneric);
            callCareLayout = itemView.findViewById(R.id.relCallCustomerCare);
            callCareText = itemView.findViewById(R.id.txtSectionNameCall);
            // Both text views get the Regular weight; the header holder picks the Bold files by
            // the same rule. A typeface is loaded each time a holder is created.
            boolean isPortraitOnly = activity.getResources().getBoolean(R.bool.portrait_only);
            String font = isPortraitOnly ? "fonts/System San Francisco Display Regular.ttf" : "fonts/SanFranciscoDisplay-Regular.otf";
            sectionName.setTypeface(AppUtils.loadTypeface(activity, font));
            callCareText.setTypeface(AppUtils.loadTypeface(activity, font));
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView headerText;

        private HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.txtHeader);
            boolean isPortraitOnly = activity.getResources().getBoolean(R.bool.portrait_only);
            String font = isPortraitOnly ? "fonts/System San Francisco Display Bold.ttf" : "fonts/SanFranciscoDisplay-Bold.otf";
            headerText.setTypeface(AppUtils.loadTypeface(activity, font));
        }
    }
}
