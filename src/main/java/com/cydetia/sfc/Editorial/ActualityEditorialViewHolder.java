/*
 * A RecyclerView cell that shows a list of editorials as a looping, auto-advancing carousel. Each
 * bind builds a new pager adapter that reports an effectively endless page count when there is
 * more than one editorial and maps positions onto the list with a modulo. A Handler runnable
 * advances one page every 5 seconds. Any scroll-state change cancels it, and it is re-posted when
 * dragging stops. startHandler and stopHandler let the owning fragment resume or pause it. Tapping
 * a page opens EditorialActivity for that editorial, and the fragment's refresh is disabled while
 * the user drags the pager.
 */
package com.cydetia.sfc.Editorial;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.OverrideBehavior.SPIconPageIndicator;
import com.cydetia.sfc.Utils.OverrideBehavior.ScrollerViewPager;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

public class ActualityEditorialViewHolder extends SNCellHolder<ArrayList<Editorial>>{

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the holder.
     */
    private Handler handler = new Handler();

    private ScrollerViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    private SPIconPageIndicator mIconPageIndicator;

    private SNRecyclerFragment mActivityFragment;

    /**
     * Sets the slower 1000 scroll speed, then advances by one page through the indicator; it
     * re-posts itself every 5000 ms until removeCallbacks is called.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run () {
            mViewPager.fixScrollSpeed(1000);
            // With a single editorial the count is 1, so 0 + 1 >= 1 and the pager stays on page 0;
            // with Integer.MAX_VALUE pages the wrap is practically never reached.
            if (mViewPager.getCurrentItem() + 1 >= mPagerAdapter.getCount()) {
                mIconPageIndicator.setCurrentItem(0);
            } else {
                mIconPageIndicator.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }

            handler.postDelayed(runnable, 5000);
        }
    };

    /**
     * A pending jump back to page 0, scheduled when the pager comes to rest on its last page and
     * cancelled by the next scroll-state change.
     */
    private Handler mBackToFirstHandler;
    private Runnable mBackToFirstRunnable;

    private class EditorialPageIndicator extends PagerAdapter implements IconPagerAdapter {
        private Context mContext;

        private ArrayList<Editorial> mEditorials;
        /**
         * Debounce flag: a second tap within 1000 ms of the first is ignored, so one tap cannot
         * start the detail screen twice.
         */
        private Boolean alreadyClicked = false;
        public EditorialPageIndicator(Context con, ArrayList<Editorial> editorials) {
            mContext = con;
            mEditorials = editorials;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages repeat the list, e.g. with 3 editorials position 7 shows 7 % 3 = 1, the second
            // one.
            final Editorial editorial = mEditorials.get(position % mEditorials.size());

            ViewGroup currentView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.actuality_editorial_view_holder, container, false);

            // A fresh EditorialViewHolder binds each page; pages are not recycled.
            EditorialViewHolder holder = new EditorialViewHolder(currentView, false);
            holder.onBindViewHolder(mContext, editorial);
            currentView.findViewById(R.id.materialLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(!alreadyClicked){
                        alreadyClicked = true;
                        Intent intent = new Intent(mActivityFragment.getActivity(), EditorialActivity.class);
                        // EditorialActivity fetches the editorial using this "objectId" extra.
                        intent.putExtra("objectId", editorial.getObjectId());
                        mActivityFragment.startActivity(intent);
                        mActivityFragment.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

                        Handler changeAlreadyClickedHandler = new Handler();
                        changeAlreadyClickedHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                alreadyClicked = false;
                            }
                        },1000);
                    }
                }
            });



            container.addView(currentView);
            return currentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // The page view returned by instantiateItem is itself the key object, which is why
            // isViewFromObject compares identity.
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            // With two or more editorials the pager offers Integer.MAX_VALUE pages, so swiping
            // forward never reaches an end; zero or one editorial gives a single page.
            return mEditorials.size()> 1 ? Integer.MAX_VALUE : 1;
        }

        @Override
        public int getIconResId(int index) {
            return R.drawable.pageindicator_group;
        }
    }

    public ActualityEditorialViewHolder(View itemView, SNRecyclerFragment fr) {
        super(itemView, false);
        mActivityFragment = fr;
        initViews(itemView);
    }

    /**
     * Cancels only the auto-advance; a pending jump back to the first page is not touched here.
     */
    public void stopHandler() {
        if(handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Removing before posting keeps repeated calls from stacking several 5-second chains.
     */
    public void startHandler() {
        if(handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, 5000);
        }
    }

    private void initViews(View itemView) {
        mViewPager = (ScrollerViewPager) itemView.findViewById(R.id.view_pager);
        mIconPageIndicator = (SPIconPageIndicator) itemView.findViewById(R.id.pageIndicator);
    }

    @Override
    public void onBindViewHolder(final Context context, final ArrayList<Editorial> dataObject) {
        // The runnable reads mPagerAdapter when it runs, so after a rebind it uses the new
        // adapter's count.
        mPagerAdapter = new ActualityEditorialViewHolder.EditorialPageIndicator(context, dataObject);
        mViewPager.setAdapter(mPagerAdapter);

        // INVISIBLE rather than GONE, so the indicator keeps its space when there are zero or one
        // editorials.
        if(dataObject.size()>1){
            mIconPageIndicator.setVisibility(View.VISIBLE);
        } else {
            mIconPageIndicator.setVisibility(View.INVISIBLE);
        }
        mIconPageIndicator.setRealNbItems(dataObject.size());
        // The second argument is size * 4 unless there is exactly one editorial, e.g. 3 editorials
        // give 12, and 12 % 3 = 0 maps to the first editorial; one editorial gives 1.
        mIconPageIndicator.setViewPager(mViewPager, dataObject.size()!=1?dataObject.size() * 4:dataObject.size());

        mIconPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every state change cancels both the auto-advance and any pending jump to the
                // first page before deciding what to schedule.
                handler.removeCallbacks(runnable);
                if (mBackToFirstHandler != null) {
                    mBackToFirstHandler.removeCallbacks(mBackToFirstRunnable);
                    mBackToFirstHandler = null;
                }

                // Once the user lets go, the 5-second countdown restarts; while dragging, the
                // scroll speed drops from 1000 to 200.
                if (state != ViewPager.SCROLL_STATE_DRAGGING) {
                    handler.postDelayed(runnable, 5000);
                } else {
                    mViewPager.fixScrollSpeed(200);
                }

                // At rest on position count - 1 the pager returns to page 0 after 1000 ms; with
                // one editorial that position is 0 itself.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int count = mViewPager.getAdapter().getCount();
                    int lastPosition = count - 1;
                    if (mViewPager.getCurrentItem() == lastPosition) {
                        mBackToFirstHandler = new Handler();
                        mBackToFirstRunnable = new Runnable() {
                            @Override
                            public void run() {
                                mViewPager.setCurrentItem(0, false);
                            }
                        };
                        mBackToFirstHandler.postDelayed(mBackToFirstRunnable, 1000);
                    }
                }

                // The fragment's refresh is disabled only while the pager is being dragged and
                // re-enabled on any other state.
                mActivityFragment.enableRefresh(state != ViewPager.SCROLL_STATE_DRAGGING);
            }
        });

        // Auto-advance starts only when there are at least two editorials to cycle through.
        if(dataObject.size()>1){
            startHandler();
        }
    }
}
