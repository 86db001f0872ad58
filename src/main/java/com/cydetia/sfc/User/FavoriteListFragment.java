/*
 * Lists a user's favorite teams, competitions, TV packages and venues in a sectioned recycler with
 * a header. onCreate picks the user (dataObject) from the host activity, getData gathers the four
 * favorite lists from it, and sortContentArray splits them into sections, dropping unpublished
 * competitions and non-public venues and putting a placeholder in any empty section.
 * sortContentArray also records which view type belongs to the venue section, and
 * getItemViewHolder reads that value to choose the venue layout. A local broadcast with action
 * "_User" reloads the list. Inside ChooseFavoritesActivity, taps do not navigate and only teams
 * and competitions are shown.
 */
package com.cydetia.sfc.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Callback.ListCallback;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Competition.CompetitionActivity;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.OnBoarding.ChooseFavoritesActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.TVChannel.TVPackage;
import com.cydetia.sfc.TVChannel.TVPackageActivity;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.Team.TeamActivity;
import com.cydetia.sfc.Venue.Venue;
import com.cydetia.sfc.Venue.VenueActivity;

import java.util.ArrayList;

public class FavoriteListFragment extends SNRecyclerFragment<LBParseObject> {

    private UserChangedReceiver mUserChangedReceiver;
    /**
     * Stays 0 until sortContentArray runs; after that it holds the counter value reached there,
     * e.g. 3 outside ChooseFavoritesActivity.
     */
    private int mVenueViewType = 0;

    @Override
    public String getTitle() {
        return SFC.getAppContext().getString(R.string.common_favorites);
    }

    @Override
    protected String emptyMessage() {
        return getResources().getString(R.string.common_no_content_found);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recycler;
    }

    @Override
    protected MultipleViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Every type other than the venue one gets the generic favorite row. In selection mode
        // both branches inflate the same selection layout, so only the non-selection layouts
        // differ.
        if (viewType != mVenueViewType) {
            v = LayoutInflater.from(getContext()).inflate((mSelectionMode == true ? R.layout.suggestion_list_item_selection:R.layout.fav_list_item), parent, false);
        } else {
            v = LayoutInflater.from(getContext()).inflate((mSelectionMode == true ? R.layout.suggestion_list_item_selection:R.layout.fav_venue_list_item), parent, false);
        }

        return new MultipleViewHolder(v);
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.fav_list_header, parent, false);
        // The header gets the displayed user's id, else the logged-in user's id, else null when
        // nobody is logged in.
        return new UserHeaderHolder(v, (dataObject != null ? dataObject.getObjectId() : (ParseUser.getCurrentUser() != null ? ParseUser.getCurrentUser().getObjectId() : null)));
    }

    @Override
    protected void onItemClicked(ParseObject content) {
        // Tapping a row navigates only outside ChooseFavoritesActivity. Placeholders (no object
        // id) and unknown types with no matching class are ignored.
        if (!(getActivity() instanceof ChooseFavoritesActivity)) {
            Intent goTo = null;

            if (content instanceof Team) {
                goTo = new Intent(getActivity(), TeamActivity.class);
            } else if (content instanceof Competition) {
                goTo = new Intent(getActivity(), CompetitionActivity.class);
            } else if (content instanceof Venue) {
                goTo = new Intent(getActivity(), VenueActivity.class);
            } else if (content instanceof TVPackage) {
                goTo = new Intent(getActivity(), TVPackageActivity.class);
            }

            if (goTo != null && content.getObjectId() != null) {
                // Only the id is passed, under the "objectId" extra.
                goTo.putExtra("objectId", content.getObjectId());
                startActivity(goTo);
                // Applied right after startActivity so the left slide replaces the default opening
                // animation.
                getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
    }

    @Override
    protected Boolean shouldGetData() {  return true;  }

    @Override
    protected void getData(final ListCallback cb) {
        // There are three cases: no user gives an empty list; a saved user (one with an id) is
        // fetched again from the server; an unsaved user has its lists read straight from the
        // object.
        if (dataObject == null) {
            ArrayList<ParseObject> res = new ArrayList<>();

            cb.done(res, null);
        } else if (dataObject.getObjectId() != null) {
            ParseQuery<ParseUser> query = ParseUser.getQuery();

            // NETWORK_ELSE_CACHE tries the server first and uses the cached result only if the
            // network call fails, so a user who is offline still sees the last loaded favorites.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

            User.defaultIncludeKey(query, "", false, true, true, true, true);

            query.getInBackground(dataObject.getObjectId(), new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser object, ParseException e) {
                    // The four lists are appended in Competition, Team, Venue, TVPackage order.
                    // That order does not matter because sortContentArray regroups items by class,
                    // and a list that is null is skipped.
                    ArrayList<ParseObject> res = new ArrayList<>();

                    if (object != null) {
                        if (object.getList(User.favoriteTagForClassName("Competition")) != null) {
                            res.addAll(object.getList(User.favoriteTagForClassName("Competition")));
                        }
                        if (object.getList(User.favoriteTagForClassName("Team")) != null) {
                            res.addAll(object.getList(User.favoriteTagForClassName("Team")));
                        }
                        if (object.getList(User.favoriteTagForClassName("Venue")) != null) {
                            res.addAll(object.getList(User.favoriteTagForClassName("Venue")));
                        }
                        if (object.getList(User.favoriteTagForClassName("TVPackage")) != null) {
                            res.addAll(object.getList(User.favoriteTagForClassName("TVPackage")));
                        }
                    } else {
                        // The error is shown only while the fragment is attached, since getString
                        // needs a context. The callback still runs with an empty list and a null
                        // exception, so loading still ends.
                        if (getActivity() != null) {
                            SFC.showError(getContext(), getString(R.string.user_profil_cannot_get_favorites));
                        }
                    }

                    cb.done(res, null);
                }
            });
        } else {
            // An object without an id has not been saved, so there is nothing to query; its local
            // lists are used as they are.
            ArrayList<ParseObject> res = new ArrayList<>();

            if (dataObject.getList(User.favoriteTagForClassName("Competition")) != null) {
                res.addAll(dataObject.getList(User.favoriteTagForClassName("Competition")));
            }
            if (dataObject.getList(User.favoriteTagForClassName("Team")) != null) {
                res.addAll(dataObject.getList(User.favoriteTagForClassName("Team")));
            }
            if (dataObject.getList(User.favoriteTagForClassName("Venue")) != null) {
                res.addAll(dataObject.getList(User.favoriteTagForClassName("Venue")));
            }
            if (dataObject.getList(User.favoriteTagForClassName("TVPackage")) != null) {
                res.addAll(dataObject.getList(User.favoriteTagForClassName("TVPackage")));
            }

            cb.done(res, null);
        }
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<LBParseObject> contentArray) {
        ArrayList<ArrayList<Object>> res = new ArrayList<>();
        ArrayList<Object> teams = new ArrayList<>();
        ArrayList<Object> competitions = new ArrayList<>();
        ArrayList<Object> venues = new ArrayList<>();
        ArrayList<Object> tvPackages = new ArrayList<>();

        // Objects of none of the four classes are dropped, as are competitions whose isPublished
        // is false and venues whose isPublic is false.
        for (LBParseObject obj : contentArray) {
            if (obj instanceof Team) {
                teams.add(obj);
            } else if (obj instanceof Competition) {
                if (((Competition)obj).isPublished()) {
                    competitions.add(obj);
                }
            } else if (obj instanceof TVPackage) {
                tvPackages.add(obj);
            } else if (obj instanceof Venue) {
                if (((Venue)obj).isPublic()) {
                    venues.add(obj);
                }
            }
        }

        // An empty group gets one new, blank object, so each of its sections still appears,
        // showing a single placeholder row.
        if (teams.size() == 0) {
            teams.add(new Team());
        }
        if (competitions.size() == 0) {
            competitions.add(new Competition());
        }
        if (venues.size() == 0) {
            venues.add(new Venue());
        }
        if (tvPackages.size() == 0) {
            tvPackages.add(new TVPackage());
        }

        // Section index used as the view type of the venue section
        int venueViewType = 0;
        res.add(teams);
        venueViewType++;
        res.add(competitions);
        venueViewType++;
        // In ChooseFavoritesActivity only teams and competitions are added and the counter stops
        // at 2, past the last section index of 1, so no row uses the venue layout there. Elsewhere
        // the sections are teams, competitions, TV packages and venues, and the counter ends at 3.
        if (!(getActivity() instanceof ChooseFavoritesActivity)) {
            res.add(tvPackages);
            venueViewType++;
            res.add(venues);
        }
        mVenueViewType = venueViewType;
        return res;
    }

    @Override
    protected int getCellType() {
        return WITH_HEADER;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check keeps a repeated onCreate from registering a second receiver.
        if (mUserChangedReceiver == null) {
            mUserChangedReceiver = new UserChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mUserChangedReceiver, new IntentFilter("_User"));
        }

        // The host activity decides the user: the logged-in user when choosing favorites, or the
        // profile's user inside UserActivity. Any other host leaves dataObject as it was already
        // set.
        if (getActivity() instanceof ChooseFavoritesActivity) {
            dataObject = ParseUser.getCurrentUser();
        } else if (getActivity() instanceof UserActivity) {
            dataObject = ((UserActivity)getActivity()).dataObject;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUserChangedReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is caught and logged, and the field is cleared either way so the next
            // onCreate registers again.
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mUserChangedReceiver = null;
    }

    /**
     * An inner, non-static class, so onReceive can call this fragment's refreshData; it is
     * registered in onCreate and unregistered in onDestroy.
     */
    public class UserChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reload the favorites when the user changes
            refreshData(null);
        }
    }
}
