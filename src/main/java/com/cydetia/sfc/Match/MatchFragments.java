/*
 * Shows a search button above a two-tab pager whose pages are an all-matches list and a
 * favorite-matches list. onCreateView inflates the layout and calls initFragments to build the two
 * MatchListFragment pages. It then wires the search button and calls setupViewPager, which hands
 * those pages to a ViewPagerAdapter and links the TabLayout to the pager. initFragments has to run
 * first, because setupViewPager reads indexes 0 and 1 of mCachedFragment.
 */
package com.cydetia.sfc.Match;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Search.SearchActivity;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;

import java.util.ArrayList;

public class MatchFragments extends Fragment {

    private TabLayout mTabLayout;
    private TabLayout.Tab mCurrentTab;
    private ViewPager mViewPager;
    /**
     * Holds the pager pages in tab order: index 0 is the All list and index 1 the Favorite list.
     * initFragments fills it and setupViewPager reads it.
     */
    private ArrayList<Fragment> mCachedFragment;
    /**
     * Shared between the search click handler and its delayed reset. The first tap sets it true
     * and a Handler sets it back to false one second later, so taps in between start no second
     * SearchActivity.
     */
    private Boolean alreadyClicked = false;

    /**
     * The inflated layout must contain view_pager, tab_layout, materialLayout and search_button,
     * since onCreateView uses each lookup without a null check.
     */
    protected int getLayout() {
        return R.layout.fragment_matchs;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);

        initFragments();

        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        MaterialRippleLayout materialRippleLayout = (MaterialRippleLayout) rootView.findViewById(R.id.materialLayout);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.search_button);
        // Replaces the search icon with the drawable returned by LBImageUtils.changeDrawableColor
        // for the primary color.
        imageView.setImageDrawable(LBImageUtils.changeDrawableColor(getActivity(), imageView.getDrawable(), R.color.primary));
        materialRippleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Si on a déjà cliqué, on ne lance pas cet évenement
                if(!alreadyClicked){
                    //Empêche que les différentes vues s'ouvres si on clique trop rapidement sur les items
                    alreadyClicked = true;

                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("parseObjectToSearch", "match");
                    bundle.putBoolean("goNext", true);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Called right after startActivity so the new screen slides up while this one
                    // stays in place.
                    getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                    // A no-argument Handler posts to the looper of the calling thread; the click
                    // runs on the main thread, so the reset does too, 1000 ms later.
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

        setupViewPager();

        return rootView;
    }

    /*
    * Initialisation des differentes fragments à insérer dans le viewpager
    * */
    private void initFragments() {
        mCachedFragment = new ArrayList<>();

        MatchListFragment allMatchListFragment = new MatchListFragment();
        Bundle bundle = new Bundle();
        // Each page gets its own Bundle holding a filterCriteria string; MatchListFragment checks
        // its mFilterCriteria for "Favorite" and uses the All query otherwise.
        bundle.putString("filterCriteria", "All");
        allMatchListFragment.setArguments(bundle);
        mCachedFragment.add(allMatchListFragment);

        MatchListFragment favoriteMatchListFragment = new MatchListFragment();
        bundle = new Bundle();
        bundle.putString("filterCriteria", "Favorite");
        favoriteMatchListFragment.setArguments(bundle);
        mCachedFragment.add(favoriteMatchListFragment);

    }

    /*
    * Permet d'initiailiser le viewpager en mettant à jour l'adapter, puis de setuptablayout pour mettre ajour le layout
    * */
    private void setupViewPager() {
        // Uses the child fragment manager because the pages live inside this fragment. Titles are
        // added in the same order as mCachedFragment, so tab 0 is All and tab 1 is Favorites.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), false);
        adapter.addFrag(mCachedFragment.get(0), getString(R.string.common_all));
        adapter.addFrag(mCachedFragment.get(1), getString(R.string.common_favorites));
        mViewPager.setAdapter(adapter);

        mTabLayout.setupWithViewPager(mViewPager);
        // Context.getColor exists only from API 23 (M), so older devices go through
        // Resources.getColor. Unselected tabs get the dimmed color and the selected tab gets the
        // primary color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabLayout.setTabTextColors(getActivity().getColor(R.color.primary_dimmed), getActivity().getColor(R.color.primary));
        }else{
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
        }

        // Selecting a tab scrolls the pager to the same position with a smooth animation; unselect
        // and reselect do nothing.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                mViewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }

}
