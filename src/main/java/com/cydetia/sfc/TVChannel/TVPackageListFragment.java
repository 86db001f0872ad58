/*
 * Recycler list of TV packages, sorted by name into one section and shown with TVPackageViewHolder
 * rows. The query comes from TVPackage.queryForTable, using the fragment's filter and search term.
 * When forFavorite is set, tapping a row toggles that package in the current user's favorites and
 * redraws the list. Hiding the right arrow on every row is what lets the view holder show the
 * favorite icons.
 */
package com.cydetia.sfc.TVChannel;

import android.app.ProgressDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TVPackageListFragment extends SNRecyclerFragment<TVPackage> {

    @Override
    public String getTitle() {
        return null;
    }

    /**
     * Off by default, and then item clicks do nothing.
     */
    public boolean forFavorite = false;

    @Override
    protected void onItemClicked(ParseObject parseObject) {
        if (forFavorite) {
            // The progress dialog cannot be cancelled and stays up until the save callback runs.
            final ProgressDialog pd = ProgressDialog.show(getActivity(), null, getString(R.string.common_loading), true, false);
            final TVPackage tvPackage = (TVPackage) parseObject;
            User.setFavorite(ParseUser.getCurrentUser(), tvPackage, !User.isFavorite(ParseUser.getCurrentUser(), tvPackage), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    pd.dismiss();
                    if (e != null) {
                        SFC.showError(getActivity(), getString(R.string.common_error_message));
                    } else {
                        // On success, a "_User" broadcast is sent, and rebinding every row
                        // refreshes each favorite icon.
                        SFCPushBroadcastReceiver.sendBroadcast(getActivity(), "_User");
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    protected String emptyMessage(){
        return getResources().getString(R.string.common_no_content_found);
    }

    @Override
    public SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(mSelectionMode ? R.layout.suggestion_list_item_selection : R.layout.list_item, parent, false);
        // Hiding the arrow meets TVPackageViewHolder's condition for showing the favorite icons;
        // both row layouts must contain right_arrow, or this call throws.
        v.findViewById(R.id.right_arrow).setVisibility(View.GONE);
        return new TVPackageViewHolder(v);
    }

    @Override
    protected ParseQuery<TVPackage> getParseQuery() {
        return TVPackage.queryForTable(mFilterCriteria, mSearchTerm);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<TVPackage> contentArray) {
        ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
        // Null or empty input gives an empty outer list. Otherwise a single section holds every
        // package, sorted by name ignoring case; for example, "alpha", "Beta" and "canal" come out
        // in that order.
        if (contentArray != null && contentArray.size() != 0) {
            ArrayList<TVPackage> tvPackages = new ArrayList<>();
            for (TVPackage tvPackage : contentArray) {
                tvPackages.add(tvPackage);
            }
            Collections.sort(tvPackages, new Comparator<TVPackage>() {
                @Override
                public int compare(TVPackage lhs, TVPackage rhs) {
                    return lhs.name().compareToIgnoreCase(rhs.name());
                }
            });
            ArrayList<Object> results = new ArrayList<Object>();
            results.addAll(tvPackages);
            result.add(results);
        }
        return result;
    }

    @Override
    protected int getCellType() {
        return ONLY_CELL;
    }
}
