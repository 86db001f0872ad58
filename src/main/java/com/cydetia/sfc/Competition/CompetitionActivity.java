/*
 * Displays one competition as a header bound by CompetitionViewHolder above a single tab that
 * lists its matches. The generic base activity loads the competition through getParseQuery and
 * calls these hooks. initFragments must fill mCachedFragment before setupViewPager runs, because
 * setupViewPager reads its first entry. The tab titles use primary colours, dimmed for unselected
 * tabs, through the API-dependent colour call.
 */
package com.cydetia.sfc.Competition;

import android.os.Build;
import android.view.View;

import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.GenericActivity;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Match.MatchListFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;

import java.util.ArrayList;

/***************************************************************************************************
 ********************************** Activity de la compétition *************************************
 */

public class CompetitionActivity extends GenericActivity<Competition>
{
    //layout utilise pour le contenu
    @Override
    protected int getLayout() {
        return R.layout.activity_simple;
    }

    //vues pour l'entete
    @Override
    protected SNViewHolder<Competition> getViewHolder(View view) {
        return new CompetitionViewHolder(view, false);
    }

    //fragments de l'onglet
    @Override
    protected void initFragments() {
        mCachedFragment = new ArrayList<>();
        //liste des matchs de la competition
        MatchListFragment matchListFragment = new MatchListFragment();
        // The match list shares the activity's dataObject and gets forCompetition set to true
        // before it is added to the cache.
        matchListFragment.dataObject = dataObject;
        matchListFragment.forCompetition = true;
        mCachedFragment.add(matchListFragment);
    }

    //configure le controleur a onglets
    @Override
    protected void setupViewPager() {
        //adapter
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);
        // Index 0 is the only fragment that initFragments adds.
        adapter.addFrag(mCachedFragment.get(0), getString(R.string.common_titles_matchs));

        mViewPager.setAdapter(adapter);
        // The adapter is set first, so the linked tab takes its title from the adapter.
        mTabLayout.setupWithViewPager(mViewPager);

        //couleur des titres d'onglet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
        else
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
    }

    //titre de la barre d'action
    @Override
    protected String getToolbarTitle() {
        return null;
    }

    //recherche de la compétition en background
    @Override
    protected ParseQuery<Competition> getParseQuery() {
        ParseQuery<Competition> query = new ParseQuery<>(Competition.class);
        // Includes the label and picture columns without teams (empty prefix, getTeams false), and
        // uses the network first with the cache as a fallback.
        return Competition.defaultIncludeKey(query, "", false).setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    }
}
