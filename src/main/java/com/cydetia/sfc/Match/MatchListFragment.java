/*
 * Shows matches from a Parse query in the generic SNRecyclerFragment list, grouped into runs of
 * the same day with header and footer cells. The public for* flags pick both the table key passed
 * to Match.queryForTable and the layout; with none set, mFilterCriteria chooses between the
 * Favorite and All queries. sortContentArray turns the fetched list into day groups. A tap on an
 * item either opens MatchActivity or returns the item to the calling activity, depending on
 * mGoNext. When nothing is found, customizeEmptyLayout adds a manage-favorites button on the
 * Favorite list and a plain message everywhere else.
 */
package com.cydetia.sfc.Match;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Cache.ActivityObjectPasserManager;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class MatchListFragment extends SNRecyclerFragment<Match> {

    /**
     * These flags are set by the code that creates the fragment, before its view exists.
     * getParseQuery checks them in the order competition, TV package, TV channel, team, editorial,
     * so the first set flag wins. Any set flag also selects the layout without refresh.
     */
    public Boolean forTeam = false;
    public Boolean forCompetition = false;
    public Boolean forTVChannel = false;
    public Boolean forTVPackage = false;
    public Boolean forEditorial = false;
    private Boolean alreadyClicked = false;

    /**
     * Uses the application context rather than the fragment's, so it works even when the fragment
     * is not attached to an activity.
     */
    public String getTitle() {
        return SFC.getAppContext().getString(R.string.common_titles_matchs);
    }

    @Override
    protected String getSearchHint() {
        return getString(R.string.common_search_match);
    }

    /**
     * Example: forTeam true gives fragment_recycler, while all flags false, as for the two
     * MatchFragments pages, gives fragment_recycler_refresh.
     */
    protected int getLayout() {
        return (forTeam || forCompetition || forTVChannel || forEditorial || forTVPackage) ? R.layout.fragment_recycler : R.layout.fragment_recycler_refresh;
    }

    protected String emptyMessage() {
        return getString(R.string.match_list_no_match_found);
    }

    protected void customizeEmptyLayout(RelativeLayout emptyLayout) {
        // The null check comes first because a fragment can have no criteria. Only the Favorite
        // list gets the manage-favorites button; every other list gets the text message.
        if(mFilterCriteria != null && mFilterCriteria.equals("Favorite")) {

            Button headerView = new Button(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // ScreenUtils.valueToDpi scales 30 for the screen density before it is used as the
            // margin on all four sides.
            int paddingDpi = ScreenUtils.valueToDpi(getResources(), 30);
            params.setMargins(paddingDpi, paddingDpi, paddingDpi, paddingDpi);
            headerView.setLayoutParams(params);
            headerView.setText(getResources().getString(R.string.common_manage_my_favorite));
            // From API 23 the theme-taking overloads of getColor and getDrawable are used with a
            // null theme; older devices use the one-argument forms.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                headerView.setTextColor(getResources().getColor(R.color.md_white_1000, null));
                headerView.setBackground(getResources().getDrawable(R.drawable.follow_button, null));
            }else{
                headerView.setTextColor(getResources().getColor(R.color.md_white_1000));
                headerView.setBackground(getResources().getDrawable(R.drawable.follow_button));
            }
            headerView.setHeight(getResources().getDimensionPixelSize(R.dimen._68px));
            headerView.setTextSize(16f);
            // Uses the same one-second tap guard as the search button, sharing this fragment's
            // alreadyClicked flag. The cast needs the host activity to be a HomeActivity, or the
            // tap throws ClassCastException.
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Si on a déjà cliqué, on ne lance pas cet évenement
                    if (!alreadyClicked) {
                        //Empêche que les différentes vues s'ouvres si on clique trop rapidement sur les items
                        alreadyClicked = true;

                        ((HomeActivity) getActivity()).goToFav();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alreadyClicked = false;
                            }
                        }, 1000);
                    }
                }
            });

            // Index 0 puts the added view first among emptyLayout's children.
            emptyLayout.addView(headerView, 0);
        } else {
            TextView emptyMessageTextView = new TextView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // These 30 are raw pixels, not converted for density.
            int normalPadding = 30;
            params.setMargins(normalPadding, normalPadding, normalPadding, normalPadding);
            emptyMessageTextView.setLayoutParams(params);
            emptyMessageTextView.setText(emptyMessage());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                emptyMessageTextView.setTextColor(getResources().getColor(R.color.primary, null));
            } else{
                emptyMessageTextView.setTextColor(getResources().getColor(R.color.primary));
            }
            emptyMessageTextView.setTextSize(16f);

            emptyLayout.addView(emptyMessageTextView, 0);
        }
    }

    @Override
    protected MatchViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        // In selection mode rows use the suggestion selection layout. MatchViewHolder null-checks
        // every view it looks up, so either layout can be bound.
        View view = LayoutInflater.from(getContext()).inflate(mSelectionMode ? R.layout.suggestion_list_item_selection : R.layout.match_list_item , parent, false);
        return new MatchViewHolder(view);
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.match_list_header , parent, false);
        return new MatchHeaderHolder(view);
    }

    @Override
    protected SNViewHolder getFooterViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.match_list_footer , parent, false);
        return new MatchFooterHolder(view);
    }

    @Override
    protected void onItemClicked(ParseObject parseObject) {
        // With mGoNext the tap opens MatchActivity for the object's id. Otherwise the fragment
        // acts as a picker: the object goes into the ActivityObjectPasserManager singleton, its id
        // is returned with RESULT_OK, and the host activity finishes.
        if (mGoNext) {
            Intent intent = new Intent(getActivity(), MatchActivity.class);
            intent.putExtra("objectId", parseObject.getObjectId());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            ActivityObjectPasserManager.getInstance().setParseObject(parseObject);

            Intent intent = new Intent();
            intent.putExtra("objectId", parseObject.getObjectId());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Every branch calls Match.queryForTable with the current mSearchTerm and dataObject; only the
     * table key changes.
     */
    protected ParseQuery<Match> getParseQuery() {
        if (forCompetition) {
            return Match.queryForTable("Competition", mSearchTerm, dataObject);
        } else if (forTVPackage) {
            return Match.queryForTable("TVPackage", mSearchTerm, dataObject);
        } else if (forTVChannel) {
            return Match.queryForTable("TVChannel", mSearchTerm, dataObject);
        } else if (forTeam) {
            return Match.queryForTable("Team", mSearchTerm, dataObject);
        } else if (forEditorial) {
            return Match.queryForTable("Editorial", mSearchTerm, dataObject);
        } else if (mFilterCriteria != null && mFilterCriteria.equals("Favorite")) {
            return Match.queryForTable("Favorite", mSearchTerm, dataObject);
        } else {
            return Match.queryForTable("All", mSearchTerm, dataObject);
        }
    }

    /*
    * Regroupe les matchs consécutifs d'un même jour dans des listes successives
    * */
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Match> contentArray) {
        // Only neighbouring matches are compared, so groups follow the input order. Example: Mon
        // 20:00, Mon 21:00, Tue 18:00 gives [[Mon 20:00, Mon 21:00], [Tue 18:00]], while Mon, Tue,
        // Mon gives three groups. Null or empty input returns an empty list.
        ArrayList<ArrayList<Object>> result =  new ArrayList<>();
        if (contentArray == null || contentArray.size() == 0) {
            return result;
        }

        Match lastMatch = null;
        for (Match item: contentArray) {
            if (lastMatch != null) {
                Calendar currItemCalendar = Calendar.getInstance();
                currItemCalendar.setTime(item.date());
                Calendar lastItemCalendar = Calendar.getInstance();
                lastItemCalendar.setTime(lastMatch.date());
                // Day of year and year are compared together, so the same day number in two
                // different years starts a new group. Calendar.getInstance uses the device's
                // default time zone, which decides where one day ends.
                if(!(currItemCalendar.get(Calendar.DAY_OF_YEAR) == lastItemCalendar.get(Calendar.DAY_OF_YEAR) &&
                        currItemCalendar.get(Calendar.YEAR) == lastItemCalendar.get(Calendar.YEAR))){
                    result.add(new ArrayList<>());
                }
            } else {
                result.add(new ArrayList<>());
            }
            // Appends to the newest group, which the first item always creates, so the list is
            // never empty at this point.
            result.get(result.size()-1).add(item);
            lastMatch = item;
        }
        return result;
    }

    @Override
    protected int getCellType() {
        return WITH_HEADER_AND_FOOTER_EXCEPT_LAST;
    }
}
