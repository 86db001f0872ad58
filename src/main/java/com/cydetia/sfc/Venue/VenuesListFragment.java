/*
 * Shows venues in a recycler list, fetched by a Parse query built from the current location, the
 * search term, and either the filter criteria or the editorial object. The forEditorial and
 * forSearch flags choose the layout, the cell type and the query. The fragment registers as a
 * location-refresh observer from onCreate to onDestroy and loads data the first time it becomes
 * visible. Tapping a venue opens its detail screen, and a location returned with request code 1
 * becomes the current location.
 */
package com.cydetia.sfc.Venue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.LazyLoadedFragment;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationManager;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationProtocol;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;

public class VenuesListFragment extends SNRecyclerFragment<Venue> implements RefreshLocationProtocol, LazyLoadedFragment {
    public Boolean forEditorial = false;
    public Boolean forSearch = false;

    /**
     * Set on the first visibility and never reset, so later visibility changes do not reload.
     */
    private boolean mIsBecomeVisibleOnce = false;

    public String getTitle() {return SFC.getAppContext().getString(R.string.common_titles_venues);}
    protected String getSearchHint() {return getString(R.string.common_search_venue);}

    /**
     * Neither flag gives the refreshable list with search, forSearch gives the refreshable list,
     * and forEditorial alone gives the plain list; if both flags are set, forSearch wins.
     */
    protected int getLayout() { return (!forEditorial && ! forSearch) ? R.layout.fragment_recycler_refresh_search : forSearch ? R.layout.fragment_recycler_refresh : R.layout.fragment_recycler;}

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
        {
            // Logged on every visibility change to visible, in every mode.
            MixpanelExtension.pageOpening("Around Us Tab");
        }
    }

    @Override
    protected String emptyMessage() { return getString(R.string.common_search_venue_no_venue_found);}

    @Override
    protected void onItemClicked(ParseObject object) {
        Intent intent = new Intent(getActivity(), VenueActivity.class);
        intent.putExtra("objectId", object.getObjectId());
        startActivity(intent);
        // Called after startActivity so the slide animation applies to the new activity.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        // mSelectionMode picks the item layout used for selection.
        View v = LayoutInflater.from(getContext()).inflate((mSelectionMode) ? R.layout.venue_list_item_selection : R.layout.venue_list_item, parent, false);
        return new VenueViewHolder(v, (AppCompatActivity) getActivity());
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.venue_list_header, parent, false);
        return new VenueHeaderViewHolder(v, (AppCompatActivity) getActivity());
    }

    @Override
    protected ParseQuery<Venue> getParseQuery() {
        // Editorial mode queries the "Editorial" table scoped to dataObject; otherwise
        // mFilterCriteria is used and no data object is passed.
        return (forEditorial) ?
                Venue.queryForTable("Editorial", mSearchTerm, LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude(), dataObject) :
                Venue.queryForTable(mFilterCriteria, mSearchTerm, LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude(), null);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Venue> contentArray) {
        ArrayList<ArrayList<Object>> result = new ArrayList<>();
        // Null or empty input yields no sections at all, not one empty section.
        if (contentArray == null || contentArray.size() == 0) { return result; }
        ArrayList<Object> venues = new ArrayList<>();
        for (Venue venue : contentArray) {
            venues.add(venue);
        }
        // All venues go into one section, in input order.
        result.add(venues);
        return result;
    }

    @Override
    protected int getCellType() {
        // Editorial lists have no header cell.
        return (forEditorial) ? ONLY_CELL : WITH_HEADER;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RefreshLocationManager.registerObserver(this, 3600, 500);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so the manager does not keep this fragment after
        // it is destroyed.
        RefreshLocationManager.unregisterObserver(this);
    }

    @Override
    public void fragmentHasBecomeVisible()
    {


        // Only the first visibility fetches data; later ones keep what is already loaded.
        if (!mIsBecomeVisibleOnce) {
            retrieveFirstData();
        }

        mIsBecomeVisibleOnce = true;
    }

    @Override
    public void fragmentHasBecomeHidden() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1 with RESULT_OK changes the location; any other result is ignored.
        if (requestCode == 1)
        {
            if(resultCode == Activity.RESULT_OK){
                // A missing extra defaults to 0.
                double latitude = data.getDoubleExtra("latitude", 0);
                Log.d("LATITUDE****", String.valueOf(latitude));
                double longitude = data.getDoubleExtra("longitude", 0);
                Log.d("LONGITUDE****", String.valueOf(longitude));

                LBLocationManager.getInstance().setLocation(new LatLng(latitude, longitude));
            }
        }

    }
}
