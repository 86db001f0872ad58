/*
 * Builds one page of the suggestion pager, chosen by the string in the inherited dataObject. The
 * page is an intro page, a selectable list of teams, competitions, venues or users, or a closing
 * page. getLayout picks the page layout and getContainerFragment builds the fragment hosted inside
 * it, and both branch on the same values, so a new page type needs a case in each. List fragments
 * are put into selection mode and get this page's containerObject. dataObject must be non-null,
 * because every branch calls equals on it.
 */
package com.cydetia.sfc.Suggestion;

import android.support.v4.app.Fragment;

import com.parse.ParseUser;
import com.cydetia.sfc.Competition.CompetitionsListFragment;
import com.cydetia.sfc.Generic.GenericViewPagerDetailFragment;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Team.TeamsListFragment;
import com.cydetia.sfc.User.UsersListFragment;
import com.cydetia.sfc.Utils.Cache.ActivityObjectPasserManager;
import com.cydetia.sfc.Venue.VenuesListFragment;

public class SuggestionFragment extends GenericViewPagerDetailFragment {

    @Override
    protected int getLayout() {
        // Team, Competition, TVChannel, Venue, _User and any unmatched value keep this default
        // layout; only the intro and last pages change it.
        int layout = R.layout.fragment_suggestion;
        if (dataObject.equals("suggestionIntro")) {
            layout = R.layout.fragment_suggestion_intro;
        } else if (dataObject.equals("Team")) {
            // default layout
        } else if (dataObject.equals("Competition")) {
            // default layout
        } else if (dataObject.equals("TVChannel")) {
            // default layout
        } else if (dataObject.equals("Venue")) {
            // default layout
        } else if (dataObject.equals("_User")) {
            // default layout
        } else if (dataObject.equals("suggestionLast")) {
            layout = R.layout.fragment_suggestion_last;
        }
        return layout;
    }

    @Override
    protected Fragment getContainerFragment() throws java.lang.InstantiationException, IllegalAccessException {
        // Stays null for TVChannel and for unmatched values, so the method returns null and no
        // inner fragment is supplied.
        SNRecyclerFragment frag = null;
        if (dataObject.equals("suggestionIntro")) {
            return new SuggestionIntroFragment();
        } else if (dataObject.equals("Team")) {
            frag = new TeamsListFragment();
        } else if (dataObject.equals("Competition")) {
            frag = new CompetitionsListFragment();
        } else if (dataObject.equals("TVChannel")) {
            // no list fragment
        } else if (dataObject.equals("Venue")) {
            // Venue lists turn search mode off and use the ExceptPersonnalVenues filter.
            frag = new VenuesListFragment();
            ((VenuesListFragment) frag).forSearch = false;
            frag.mFilterCriteria = "ExceptPersonnalVenues";
        } else if (dataObject.equals("_User")) {
            frag = new UsersListFragment();
            // Inside SuggestionActivity, an invite action lists users for the activity's event,
            // using the event object fetched from ActivityObjectPasserManager by mEventId. Any
            // other action adds followings and uses the ExceptMe filter with the current user.
            // Outside that activity, ExceptMe is used without addFollowings.
            if (getActivity() instanceof SuggestionActivity) {
                if (((SuggestionActivity)getActivity()).mAction != null && ((SuggestionActivity)getActivity()).mAction.equals("invite")) {
                    frag.mFilterCriteria = "Invite";
                    ((UsersListFragment)frag).eventId = ((SuggestionActivity)getActivity()).mEventId;
                    frag.dataObject = ActivityObjectPasserManager.getInstance().getParseObject(((SuggestionActivity)getActivity()).mEventId);
                } else {
                    ((UsersListFragment)frag).addFollowings = true;
                    frag.mFilterCriteria = "ExceptMe";
                    frag.dataObject = ParseUser.getCurrentUser();
                }
            } else {
                frag.mFilterCriteria = "ExceptMe";
                frag.dataObject = ParseUser.getCurrentUser();
            }
        } else if (dataObject.equals("suggestionLast")) {
            return new SuggestionLastFragment();
        }
        // The intro and last pages have already returned, so only list fragments get here.
        if (frag != null) {
            frag.setSelectionMode(true);
            frag.containerObject = containerObject;
        }
        return frag;
    }
}
