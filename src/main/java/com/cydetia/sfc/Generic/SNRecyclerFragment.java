/*
 * Loads ParseObject rows into a sectioned RecyclerView and adds pull-to-refresh, paging, search
 * and optional multi-selection on top. Rows come from the subclass's ParseQuery, or from its
 * getData callback when shouldGetData is true. Each load path merges into or replaces
 * mContentArray, rebuilds mContentSortedArray with sortContentArray, and notifies the inner
 * adapter. The adapter flattens the sections into positions, adding header, footer and a trailing
 * loading row according to getCellType; binding that loading row starts the next page. Loading,
 * empty and list views are switched by visibility as results arrive, and first loads and refreshes
 * announce themselves to RefreshLocationManager, which can call back refreshFromLocationManager.
 */
package com.cydetia.sfc.Generic;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydetia.sfc.Actuality.ActualityListFragment;
import com.cydetia.sfc.Callback.Callback;
import com.cydetia.sfc.Callback.ListCallback;
import com.cydetia.sfc.Event.ActualityEventViewHolder;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Match.MatchActivity;
import com.cydetia.sfc.Match.MatchFooterHolder;
import com.cydetia.sfc.Match.MatchHeaderHolder;
import com.cydetia.sfc.Match.MatchViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.FavoriteListFragment;
import com.cydetia.sfc.User.UserEventsListFragment;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationManager;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationProtocol;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class SNRecyclerFragment<T extends ParseObject> extends Fragment implements HomeActivity.DrawerTitle, RefreshLocationProtocol {

    /**
     * Debounce flag for normal taps. The first tap sets it, and a Handler clears it one second
     * later, so further taps on any row within that second reach no onItemClicked call.
     */
    private Boolean alreadyClicked = false;

    /**
     * Holds the selection as objectValues, a collection of object ids. Cells read it for their
     * checked state, and selection mode adds or removes ids in it. Binding dereferences it
     * whenever a cell has a checkable layout and a ParseObject item, so it must be set in that
     * case.
     */
    public ContainerObject containerObject;
    public ParseObject dataObject;
    /**
     * When true, each object newly merged by the first load or by a next-page load has its id
     * added to containerObject.objectValues; objects from refresh and search results are not
     * added.
     */
    public boolean selectAllAtStart = false;



    protected RecyclerView mRecyclerView;
    protected RelativeLayout mLoadingLayout;
    /**
     * Set by processRefreshedData when it shows the list. The next ActualityEventViewHolder bound
     * consumes it, so per refresh only one such holder gets resetViewPager.
     */
    protected Boolean refreshingData = false;

    protected RelativeLayout mEmptyLayout;

    /**
     * Flat list of every loaded object, kept in load order. It is null until onCreateView creates
     * it. Refresh, search and empty results replace it with a new list rather than clearing it.
     */
    protected ArrayList<T> mContentArray;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Layout modes returned by getCellType; they say which non-empty sections get a header row
     * before their cells or a footer row after them. ONLY_CELL matches none of the adapter's
     * checks, so only cells and the loading row appear.
     */
    protected static final int WITH_HEADER = 0;
    protected static final int WITH_FOOTER = 1;
    /**
     * Every section gets a header, and every section but the last gets a footer; the last footer's
     * position is dropped from the count, or taken by the loading row when there is one.
     */
    protected static final int WITH_HEADER_AND_FOOTER_EXCEPT_LAST = 2;
    /**
     * Like WITH_HEADER, except that the section at index 0 of mContentSortedArray gets no header.
     */
    protected static final int WITH_HEADER_EXCEPT_FIRST = 3;
    protected static final int ONLY_CELL = 4;
    /**
     * Read from the "filterCriteria" argument in onCreate, defaulting to "All" when the key is
     * absent; it stays null when the fragment has no arguments.
     */
    public String mFilterCriteria;
    /**
     * Read from the "goNext" argument in onCreate, defaulting to true.
     */
    protected Boolean mGoNext = true;
    /**
     * Sections built by sortContentArray from mContentArray. The adapter skips a section that is
     * empty or whose first element is an empty ArrayList. A section holding a single ParseObject
     * with no object id gets no counted cell row.
     */
    protected ArrayList<ArrayList<Object>> mContentSortedArray = new ArrayList<>();
    /**
     * True when the last page filled getLimit(). The adapter then appends a loading row, and
     * binding that row requests the next page.
     */
    protected Boolean mHasMoreCell = false;
    private SearchView mSearchView;
    protected Boolean mBlackMode = false;
    /**
     * Switches taps from onItemClicked to toggling selection. Taps read it at click time, but it
     * makes the RecyclerView unfocusable only if set before onCreateView.
     */
    protected Boolean mSelectionMode = false;

    public void setBlackMode() {
        mBlackMode = true;
    }

    /**
     * Whether onCreateView starts retrieveFirstData; set it to false before the view is created to
     * defer the first load.
     */
    private boolean mLoadDataOnCreate = true;
    private LinearLayout mLinearLayoutClearFocus;

    public void setLoadDataOnCreate(boolean loadDataOnCreate) {
        mLoadDataOnCreate = loadDataOnCreate;
    }

    public void setSelectionMode(Boolean selectionMode) {
        mSelectionMode = selectionMode;
    }

    /**
     * Flattens mContentSortedArray into adapter positions. Every lookup below walks the sections
     * in the same order: skip empty sections, then a header if the cell type wants one, then the
     * cells, then a footer if wanted. These walks must stay in step with getItemCount, or
     * positions map to the wrong rows.
     */
    private class SNRecyclerAdapter extends RecyclerView.Adapter<SNViewHolder> {

        /**
         * Non-cell view types. Cell rows use VIEW_TYPE_CELL plus the section index, so any value
         * of 3 or more is a cell, and different sections can get different holders.
         */
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_FOOTER = 1;
        private static final int VIEW_TYPE_MORE = 2;
        private static final int VIEW_TYPE_CELL = 3;

        // The onCreateViewHolder method, called when RecyclerView needs a new RecyclerView.ViewHolder of the given type to represent an item
        @Override
        public SNViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SNViewHolder viewHolder = null;

            // Cell types above VIEW_TYPE_CELL fall into default and pass the section index; for
            // example, type 5 asks getItemViewHolder for section 2. The loading row is the only
            // holder built here rather than by the subclass.
            switch(viewType) {

                case VIEW_TYPE_FOOTER:
                    viewHolder = getFooterViewHolder(parent);
                    break;

                case VIEW_TYPE_HEADER:
                    viewHolder = getHeaderViewHolder(parent);
                    break;

                case VIEW_TYPE_MORE:
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.loading_item_view, parent, false);
                    viewHolder = new LoadingViewHolder(v);
                    break;

                case VIEW_TYPE_CELL:
                    viewHolder = getItemViewHolder(parent, 0);
                    break;

                default:
                    viewHolder = getItemViewHolder(parent, viewType - VIEW_TYPE_CELL);
                    break;
            }
            return viewHolder;
        }

        /**
         * Holder for the trailing loading row. Its position lies past the last section, so it is
         * bound with a null item and only tints its spinner.
         */
        private class LoadingViewHolder extends SNViewHolder<LBParseObject> {

            ProgressBar mProgressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            }

            /**
             * Uses Activity.getColor on API 23 and later and the older Resources.getColor below
             * that, tinting the indeterminate drawable with the action color.
             */
            @Override
            public void onBindViewHolder(Context context, LBParseObject parseObject) {
                // Apply a color filter to set the ProgressBar color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mProgressBar.getIndeterminateDrawable().setColorFilter(getActivity().getColor(R.color.action), PorterDuff.Mode.SRC_IN);
                } else {
                    mProgressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.action), PorterDuff.Mode.SRC_IN);
                }
            }
        }

        // The onBindViewHolder method, called when RecyclerView decides that it needs to bind specific data to the RecyclerView.ViewHolder.
        @Override
        public void onBindViewHolder(final SNViewHolder holder, final int byPosition) {

            // Cells get their first, middle or last shape from their neighbouring positions, plus
            // a click listener. Header, footer and loading rows only shift which position supplies
            // their item. Every holder is then bound with the item at that adjusted position.
            int viewType = this.getItemViewType(byPosition);

            int position = byPosition;
            // A cell is first when the row before it is not a cell (a header, a footer, or
            // position 0), and last when the row after it is not a cell. A one-row section
            // therefore gets resetCell, firstCell, then lastCell.
            if (viewType >= VIEW_TYPE_CELL) {
                // Captured final so the click listener created below acts on this row's item. Each
                // bind replaces the listener, so a recycled holder never keeps an old item.
                final Object item = this.getItemFromPosition(position);

                ((SNCellHolder) holder).resetCell();

                if (!hasPreviousCellFromPosition(position)) {
                    // first
                    ((SNCellHolder) holder).firstCell();
                }
                if (hasNextCellFromPosition(position)) {
                    // middle
                    ((SNCellHolder) holder).middleCell();
                }
                else {
                    // last
                    ((SNCellHolder) holder).lastCell();
                }

                // The checked state is recomputed on every bind because a recycled holder would
                // otherwise show the previous row's state.
                if (((SNCellHolder) holder).getCheckableLinearLayout() != null && item != null && item instanceof ParseObject) {
                    ((SNCellHolder) holder).getCheckableLinearLayout().setChecked(containerObject.objectValues.contains(((ParseObject) item).getObjectId()));
                }
                if (((SNCellHolder) holder).getMaterialRippleLayout() != null) {
                    ((SNCellHolder) holder).getMaterialRippleLayout().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Selection mode toggles the tapped row's object id in
                            // containerObject.objectValues, then invalidates the options menu so it is rebuilt against
                            // the new selection.
                            if (mSelectionMode) {
                                if(containerObject.objectValues.contains(((ParseObject) item).getObjectId())) {
                                    containerObject.objectValues.remove(((ParseObject) item).getObjectId());
                                    if (((SNCellHolder) holder).getCheckableLinearLayout() != null) {
                                        ((SNCellHolder) holder).getCheckableLinearLayout().setChecked(false);
                                    }
                                } else {
                                    containerObject.objectValues.add(((ParseObject) item).getObjectId());
                                    if (((SNCellHolder) holder).getCheckableLinearLayout() != null) {
                                        ((SNCellHolder) holder).getCheckableLinearLayout().setChecked(true);
                                    }
                                }
                                getActivity().invalidateOptionsMenu();
                            } else {
                                // Normal mode: a second tap within 1000 ms of the first is
                                // ignored. The flag is shared by the whole fragment, so this holds
                                // across rows.
                                if (!alreadyClicked) {
                                    alreadyClicked = true;
                                    // A non-ParseObject item still starts the one-second debounce
                                    // but calls nothing.
                                    if (item instanceof ParseObject) {
                                        onItemClicked((ParseObject) item);
                                    }
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alreadyClicked = false;
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    });

                }
            } else {
                // Binding the loading row is what requests the next page, so a request fires every
                // time this row is bound, rebinds included. processLoadNextData skips objects
                // whose id is already held.
                if (viewType == VIEW_TYPE_MORE) {
                    loadNext();
                } else if (viewType == VIEW_TYPE_FOOTER) {
                    // A footer binds the row above it, normally its section's last cell. Example:
                    // WITH_FOOTER with sections [a,b] and [c] and no loading row puts a footer at
                    // position 2, and it binds position 1, which is b.
                    position = byPosition - 1;
                } else if (viewType == VIEW_TYPE_HEADER) {
                    // A header normally binds the first cell just below it. invertHeader switches
                    // it to the row above, which is the previous section's last row.
                    if (invertHeader()) {
                        position = byPosition - 1;
                    } else {
                        position = byPosition + 1;
                    }
                }
            }

            // special case for ActualityEventViewHolder after a data refresh
            if ((holder instanceof ActualityEventViewHolder) && refreshingData) {
                ((ActualityEventViewHolder) holder).resetViewPager = true;
                // Cleared immediately, so later binds after the same refresh leave their pagers
                // alone.
                refreshingData = false;
            }

            // special case for an Event bound to a match holder
            if (((holder instanceof MatchViewHolder) || (holder instanceof MatchHeaderHolder) || (holder instanceof MatchFooterHolder)) && (getItemFromPosition(position) instanceof Event)) {
                // Match holders are bound with a match, so an Event item is unwrapped with match()
                // first.
                holder.onBindViewHolder(getContext(), ((Event) getItemFromPosition(position)).match());
            }
            else {
                holder.onBindViewHolder(getContext(), getItemFromPosition(position));
            }
        }

        /**
         * Counts rows in the order getItemViewType walks them: one loading row if mHasMoreCell,
         * then the header or footer rows the cell type gives each non-empty section, then the
         * cells. Example for WITH_HEADER with sections [a,b] and [c] and mHasMoreCell true: 1 + 2
         * headers + 3 cells = 6 rows, laid out as header, a, b, header, c, loading.
         */
        @Override
        public int getItemCount() {

            int count = 0;

            if (mHasMoreCell) {
                count++;
            }

            // WITH_HEADER and WITH_FOOTER add one row for each section that is not empty and whose
            // first element is not an empty ArrayList.
            if (getCellType() == WITH_HEADER || getCellType() == WITH_FOOTER) {
                for (ArrayList<Object> sectionContentArray: mContentSortedArray) {
                    if (sectionContentArray.size() > 0) {
                        if (sectionContentArray.get(0) instanceof ArrayList) {
                            if (((ArrayList) sectionContentArray.get(0)).size() > 0) {
                                count++;
                            }
                        } else {
                            count++;
                        }
                    }
                }
            }
            else if (getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST) {
                // Two rows per non-empty section, as getItemViewType walks them; the adjustments
                // below bring this to 2n - 1 header and footer rows, plus the loading row when
                // mHasMoreCell is set.
                for (ArrayList<Object> sectionContentArray: mContentSortedArray) {
                    if (sectionContentArray.size() > 0 && !(sectionContentArray.get(0) instanceof ArrayList && ((ArrayList) sectionContentArray.get(0)).size() == 0)) {
                        count = count + 2;
                    }
                }
            }
            else if (getCellType() == WITH_HEADER_EXCEPT_FIRST) {
                // Same per-section count as WITH_HEADER. The check below then removes one row for
                // the first section, provided it holds anything.
                for (ArrayList<Object> sectionContentArray: mContentSortedArray) {
                    if (sectionContentArray.size() > 0) {
                        if (sectionContentArray.get(0) instanceof ArrayList) {
                            if (((ArrayList) sectionContentArray.get(0)).size() > 0) {
                                count++;
                            }
                        } else {
                            count++;
                        }
                    }
                }
                // remove header of first array
                if (mContentSortedArray.size() > 0 && mContentSortedArray.get(0).size() > 0) {
                    count--;
                }
            }

            // In both footer modes the loading row takes the last section's footer position, so
            // one row is removed. Example: WITH_FOOTER with two non-empty sections and more rows
            // pending counts 1 + 2 - 1 footers. This matches getItemViewType, which withholds the
            // last footer while mHasMoreCell is set.
            if ((getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST || getCellType() == WITH_FOOTER) && mHasMoreCell) {
                count--;
            }
            if (getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST && !mHasMoreCell) {
                count--;
            }
            // Cell rows: each section adds its size, except a section made of one id-less
            // ParseObject, which adds nothing.
            for (ArrayList<Object> array: mContentSortedArray) {
                if (!(array.size() == 1 && array.get(0) instanceof ParseObject && ((ParseObject) array.get(0)).getObjectId() == null)) {
                    count = count + array.size();
                }
            }
            return count;
        }

        /**
         * Walks the sections and consumes positions header first, then cells, then footer,
         * decrementing position as each row is passed. realSection also counts empty sections, so
         * a cell type carries the section's index in mContentSortedArray. Any position past the
         * last section is the loading row.
         */
        @Override
        public int getItemViewType(int position) {

            int realSection = 0;
            for (ArrayList section: mContentSortedArray) {
                if (section.size() == 0 || ((section.get(0) instanceof ArrayList) && (((ArrayList) section.get(0)).size() == 0))) {
                    realSection++;
                }
                else {
                    if ((getCellType() == WITH_HEADER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST || (getCellType() == WITH_HEADER_EXCEPT_FIRST && realSection != 0))) {
                        // header
                        if (position == 0) {
                            return VIEW_TYPE_HEADER;
                        }
                        position--;
                    }
                    // A section made of one id-less ParseObject has no cell row, so the walk goes
                    // straight from its header to its footer.
                    if (!(section.size() == 1 && section.get(0) instanceof ParseObject && ((ParseObject) section.get(0)).getObjectId() == null)) {
                        // cells
                        if (position < section.size()) {
                            return VIEW_TYPE_CELL + realSection;
                        }
                        position = position - section.size();
                    }
                    if (getCellType() == WITH_FOOTER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST) {
                        // footer
                        if (position == 0 && (!mHasMoreCell || realSection + 1 < mContentSortedArray.size())) {
                            return VIEW_TYPE_FOOTER;
                        }
                        // remove footer
                        position--;
                    }
                    realSection++;
                }
            }
            return VIEW_TYPE_MORE;
        }

        /**
         * Returns the item for an adapter position, using the same walk as getItemViewType.
         * Header, footer and loading positions, and any negative offset, give null.
         */
        private Object getItemFromPosition(int toGetPosition) {
            int position = toGetPosition;
            int realSection = 0;
            for (ArrayList section: mContentSortedArray) {
                if (section.size() == 0 || ((section.get(0) instanceof ArrayList) && (((ArrayList) section.get(0)).size() == 0))) {
                    realSection++;
                }
                else {
                    if ((getCellType() == WITH_HEADER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST || (getCellType() == WITH_HEADER_EXCEPT_FIRST && realSection != 0))) {
                        // header
                        if (position == 0) {
                            return null;
                        }
                        position--;
                    }
                    // Unlike getItemViewType, this walk returns the id-less placeholder for the
                    // position right after its header, without consuming a row. A header bound at
                    // row h therefore looks up h + 1 and lands on the placeholder, so a
                    // header-only section still binds its object.
                    if (section.size() == 1 && section.get(0) instanceof ParseObject && ((ParseObject) section.get(0)).getObjectId() == null) {
                        // placeholder object without id
                        if (position == 0) {
                            return section.get(position);
                        }
                    } else {
                        if (position < section.size()) {
                            return position < 0 ? null:section.get(position);
                        }
                        position = position - section.size();
                    }

                    // footer
                    if (getCellType() == WITH_FOOTER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST) {
                        if (position == 0) {
                            return null;
                        }
                        // remove footer
                        position--;
                    }
                    realSection++;
                }
            }
            return null;
        }

        /**
         * True when the row after toGetPosition is a cell of any section; a header, a footer, the
         * loading row or the end of data gives false. With ONLY_CELL, the last cell of one section
         * and the first cell of the next are adjacent, so a section boundary alone does not end a
         * run of middle cells.
         */
        private Boolean hasNextCellFromPosition(int toGetPosition) {
            int position = toGetPosition + 1;
            int realSection = 0;
            for (ArrayList section: mContentSortedArray) {
                if (section.size() == 0 || ((section.get(0) instanceof ArrayList) && (((ArrayList) section.get(0)).size() == 0))) {
                    realSection++;
                }
                else {
                    if ((getCellType() == WITH_HEADER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST || (getCellType() == WITH_HEADER_EXCEPT_FIRST && realSection != 0))) {
                        // header
                        if (position == 0) {
                            return false;
                        }
                        position--;
                    }
                    if (!(section.size() == 1 && section.get(0) instanceof ParseObject && ((ParseObject) section.get(0)).getObjectId() == null)) {
                        if (position < section.size()) {
                            return true;
                        }
                        position = position - section.size();
                    }

                    // footer
                    if (getCellType() == WITH_FOOTER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST) {
                        if (position == 0) {
                            return false;
                        }
                        // remove footer
                        position--;
                    }
                    realSection++;
                }
            }
            return false;
        }

        /**
         * Mirror of hasNextCellFromPosition for the row before; position 0 has no row before it.
         */
        private Boolean hasPreviousCellFromPosition(int toGetPosition) {
            if (toGetPosition == 0) {
                return false;
            }
            else {
                int position = toGetPosition - 1;
                int realSection = 0;
                for (ArrayList section: mContentSortedArray) {
                    if (section.size() == 0 || ((section.get(0) instanceof ArrayList) && (((ArrayList) section.get(0)).size() == 0))) {
                        realSection++;
                    }
                    else {
                        if ((getCellType() == WITH_HEADER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST || (getCellType() == WITH_HEADER_EXCEPT_FIRST && realSection != 0))) {
                            // header
                            if (position == 0) {
                                return false;
                            }
                            position--;
                        }
                        if (!(section.size() == 1 && section.get(0) instanceof ParseObject && ((ParseObject) section.get(0)).getObjectId() == null)) {
                            if (position < section.size()) {
                                return true;
                            }
                            position = position - section.size();
                        }

                        // footer
                        if (getCellType() == WITH_FOOTER || getCellType() == WITH_HEADER_AND_FOOTER_EXCEPT_LAST) {
                            if (position == 0) {
                                return false;
                            }
                            // remove footer
                            position--;
                        }
                        realSection++;
                    }
                }
                return false;
            }
        }
    }

    /**
     * Default false, so a header binds the first cell after it; returning true makes it bind the
     * row before it instead.
     */
    protected Boolean invertHeader() {
        return false;
    }
    /**
     * Page size for the first, refresh, next-page and search queries. A page that returns exactly
     * this many objects, for example 10 of 10, can turn on the loading row.
     */
    protected int getLimit() {
        return 10;
    }
    /**
     * Default empty state. It inserts a centred TextView showing emptyMessage() at child index 0
     * of the empty layout, with margins of ScreenUtils.valueToDpi(30) on every side. Subclasses
     * may override it to build their own.
     */
    protected void customizeEmptyLayout(RelativeLayout emptyLayout) {
        TextView emptyTextView = new TextView(getActivity());
        emptyTextView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        int margins = ScreenUtils.valueToDpi(getResources(), 30);
        lp.setMargins(margins, margins, margins, margins);
        emptyTextView.setLayoutParams(lp);
        emptyTextView.setText(emptyMessage());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            emptyTextView.setTextColor(getResources().getColor(R.color.no_result, null));
        } else {
            emptyTextView.setTextColor(getResources().getColor(R.color.no_result));
        }
        emptyTextView.setTypeface(Typefaces.get(getActivity(), "fonts/novaB.otf"));
        emptyTextView.setTextSize(15);
        emptyLayout.addView(emptyTextView, 0);
    }
    /**
     * Returns null by default. A subclass whose cell type produces footers must override it,
     * because onCreateViewHolder returns whatever holder this gives.
     */
    protected SNViewHolder getFooterViewHolder(ViewGroup parent) {
        return null;
    }
    /**
     * Returns null by default. A subclass whose cell type produces headers must override it, for
     * the same reason as the footer holder.
     */
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        return null;
    }
    /**
     * Chooses the data source: false uses getParseQuery, true uses getData. When true, it also
     * keeps the loading row off after first, refresh and search loads.
     */
    protected Boolean shouldGetData() {
        return false;
    }
    /**
     * Used when shouldGetData is true. The implementation must call listCallback.done, from any
     * thread, because the callers post the result to the UI thread. This default never calls it.
     */
    protected void getData(ListCallback listCallback) {

    }
    /**
     * Each Parse load calls this again and sets a limit, a skip or a cache policy on the returned
     * query. The default is null; loadNext checks for that, but the first-load, refresh and search
     * Parse paths need a non-null query.
     */
    protected ParseQuery<T> getParseQuery() {
        return null;
    }
    protected String getSearchHint() {
        return getString(R.string.common_search);
    }

    protected abstract String emptyMessage();
    /**
     * Groups the flat content into sections for the adapter; it is called after every change to
     * mContentArray. Empty sections, and sections starting with an empty ArrayList, are skipped. A
     * section holding only an id-less ParseObject gets no cell row of its own.
     */
    protected abstract ArrayList<ArrayList<Object>> sortContentArray(ArrayList<T> contentArray);
    /**
     * viewType here is the section index, so one fragment can use a different holder per section.
     * Returned holders are cast to SNCellHolder when bound.
     */
    protected abstract SNViewHolder getItemViewHolder(ViewGroup parent, int viewType);
    /**
     * One of the layout-mode constants above; it is read on every count and position lookup, so it
     * should not change between them.
     */
    protected abstract int getCellType();
    /**
     * Called on a tap outside selection mode, at most once per second across the whole fragment.
     */
    protected abstract void onItemClicked(ParseObject parseObject);

    @Override
    public abstract String getTitle();

    /**
     * Latest search text. Search and next-page responses carry the term they were started with and
     * are dropped when it no longer matches.
     */
    protected String mSearchTerm;

    /**
     * The layout must contain recycler_view, empty_layout, loading_layout and progress, because
     * those are used without null checks. searchView, swipe_layout and linearLayoutClearFocus are
     * optional.
     */
    protected int getLayout() {
        return R.layout.fragment_recycler_refresh;
    }

    protected SNRecyclerFragment() {
        super();
    }

    protected RecyclerView.LayoutManager getLayoutManager(Context context) {
        return new LinearLayoutManager(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields keep their initial values: null for the filter and true
        // for goNext.
        if (getArguments() != null) {
            mFilterCriteria = getArguments().getString("filterCriteria", "All");
            mGoNext = getArguments().getBoolean("goNext", true);
        }
    }

    /**
     * Wires the optional search view, the list and the swipe refresh, then starts the first load
     * when allowed. mContentArray outlives the view, so the loading state replaces the list only
     * the first time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);

        mSearchView = (SearchView) rootView.findViewById(R.id.searchView);
        if (mSearchView != null) {
            // Returning true overrides the SearchView's default close handling, so the close
            // button does not clear or collapse the field.
            mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return true;
                }
            });
            // The field opens expanded; inside HomeActivity its focus is then cleared right away.
            mSearchView.setIconified(false);
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                mSearchView.clearFocus();
            }
            mSearchView.setQueryHint(getSearchHint());
            mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView.findViewById( R.id.search_src_text );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                searchAutoComplete.setTextColor(getActivity().getColor(R.color.primary));
                searchAutoComplete.setHintTextColor(getActivity().getColor(R.color.primary_dimmed));
            } else {
                searchAutoComplete.setTextColor(getResources().getColor(R.color.primary));
                searchAutoComplete.setHintTextColor(getResources().getColor(R.color.primary_dimmed));
            }
            // Each text change, not just submit, calls setSearchTerm, which empties the list and
            // starts a new query. Responses to earlier terms are discarded by the term check in
            // the process methods.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    setSearchTerm(newText);
                    return false;
                }
            });
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        mLinearLayoutClearFocus = (LinearLayout) rootView.findViewById(R.id.linearLayoutClearFocus);
        mEmptyLayout = (RelativeLayout) rootView.findViewById(R.id.empty_layout);
        customizeEmptyLayout(mEmptyLayout);
        mLoadingLayout = (RelativeLayout) rootView.findViewById(R.id.loading_layout);

        // Apply a color filter to set the ProgressBar color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((ProgressBar) rootView.findViewById(R.id.progress)).getIndeterminateDrawable().setColorFilter(getActivity().getColor(R.color.action), PorterDuff.Mode.SRC_IN);
        } else {
            ((ProgressBar) rootView.findViewById(R.id.progress)).getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.action), PorterDuff.Mode.SRC_IN);
        }
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(getLayoutManager(getContext()));
        // Any scroll movement hides the soft keyboard when the host is an LBActivity.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dx != 0 || dy != 0) {
                    if (getActivity() instanceof LBActivity) {
                        ((LBActivity) getActivity()).hideSoftKeyboard();
                    }
                }
            }
        });
        if (mSelectionMode) {
            mRecyclerView.setFocusable(false);
        }
        mRecyclerView.setAdapter(new SNRecyclerAdapter());
        // Content held from an earlier view of this fragment is kept. Only the first creation
        // shows the spinner instead of the list.
        if(mContentArray == null) {
            mContentArray = new ArrayList<>();
            mLoadingLayout.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }

        if (mLoadDataOnCreate) {
            retrieveFirstData();
        }

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.action, R.color.action, R.color.action);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshData(null);
                }
            });
        }

        // Rebinds every row once more 100 ms after the view is created.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }, 100);

        return rootView;
    }

    /**
     * Hides the spinner when there is content or when the empty layout is not GONE; INVISIBLE, as
     * set for the favorite and user-event lists, counts as showing. Otherwise it shows the
     * spinner. It then rebinds all rows with focus suspended around the notify.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ((mContentArray != null && mContentArray.size() != 0) || mEmptyLayout.getVisibility() != View.GONE) {
            mLoadingLayout.setVisibility(View.GONE);
        } else {
            mLoadingLayout.setVisibility(View.VISIBLE);
        }
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            enableScrollView(false);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            enableScrollView(true);
        }
        if (mSearchView != null && getActivity() != null && getActivity() instanceof HomeActivity) {
            mSearchView.clearFocus();
        }
        // In HomeActivity, focus moves to linearLayoutClearFocus, away from the search field.
        if (mLinearLayoutClearFocus != null && getActivity() != null && getActivity() instanceof HomeActivity) {
            mLinearLayoutClearFocus.requestFocus();
        }
    }

    /**
     * First load. The getData path posts its result to the UI thread and drops it if the fragment
     * has no activity by then. The Parse path asks for one page of getLimit() objects.
     */
    protected void retrieveFirstData() {
        RefreshLocationManager.willRefresh(this);
        if (!shouldGetData()) {
            retrieveParseFirstData();
        } else {
            getData(new ListCallback<T>() {
                @Override
                public void done(final List<T> objects, final ParseException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processFirstData(objects, e);
                            }
                        });
                    }
                }
            });
        }
    }

    private void retrieveParseFirstData() {
        getParseQuery().setLimit(getLimit()).findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> list, ParseException e) {
                processFirstData(list, e);
            }
        });
    }

    /**
     * Shows the list and merges when the page has rows. FavoriteListFragment,
     * UserEventsListFragment and ActualityListFragment always take this branch, even when the page
     * is empty or failed, and success is reported for them. The first two hide the empty layout as
     * INVISIBLE rather than GONE. A null or empty page with nothing held shows the empty layout.
     * An empty page after content changes no views.
     */
    protected void processFirstData(List<T> list, ParseException e) {
        if ((list != null && list.size() > 0) || (this instanceof FavoriteListFragment) || (this instanceof UserEventsListFragment) || (this instanceof ActualityListFragment)) {
            RefreshLocationManager.didSucceedToRefresh(this);
            mRecyclerView.setVisibility(View.VISIBLE);
            if ((this instanceof FavoriteListFragment) || (this instanceof UserEventsListFragment)) {
                mEmptyLayout.setVisibility(ViewGroup.INVISIBLE);
            }
            else {
                mEmptyLayout.setVisibility(ViewGroup.GONE);
            }
            mLoadingLayout.setVisibility(View.GONE);
            if (list != null) {
                // Example: with getLimit() 10, a page of 10 objects turns the loading row on,
                // unless this is an ActualityListFragment or the data comes from getData. A page
                // of 7 turns it off.
                mHasMoreCell = (getLimit() == list.size()) && !(this instanceof ActualityListFragment) && !shouldGetData();
                // Merges by object id, scanning everything held for each new object. Repeats are
                // skipped and the existing order is kept. newObject.getObjectId() is dereferenced,
                // so loaded objects need ids.
                for (T newObject: list) {
                    Boolean already = false;
                    for (T existingObject: mContentArray) {
                        if (newObject.getObjectId().equals(existingObject.getObjectId())) {
                            already = true;
                            break;
                        }
                    }
                    if (!already) {
                        if (selectAllAtStart && containerObject != null && containerObject.objectValues != null && !containerObject.objectValues.contains(newObject.getObjectId())) {
                            containerObject.objectValues.add(newObject.getObjectId());
                        }
                        mContentArray.add(newObject);
                    }
                }
            }
            else {
                mHasMoreCell = false;
            }
            // The sections are rebuilt from the whole merged list, then the full notify runs with
            // focus suspended.
            mContentSortedArray = sortContentArray(mContentArray);
            enableScrollView(false);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            enableScrollView(true);
        }
        else if (mContentArray.size() == 0) {
            if (e == null) {
                RefreshLocationManager.didSucceedToRefresh(this);
            }
            else {
                RefreshLocationManager.didFailToRefresh(this);
            }
            if (getActivity() instanceof MatchActivity) {
                ((MatchActivity) getActivity()).showFab(true);
            }
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(ViewGroup.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            mHasMoreCell = false;
            mContentArray = new ArrayList<>();
        }
    }

    /**
     * Sets the list's focusability and, when the host activity is alive and has a scrollView, that
     * view's enabled state. Every full notify in this class is wrapped in a false call before and
     * a true call after.
     */
    private void enableScrollView(boolean isEnable){
        mRecyclerView.setFocusable(isEnable);
        if (getActivity() != null && !getActivity().isFinishing()) {
            View scrollView = getActivity().findViewById(R.id.scrollView);
            if (scrollView != null) {
                scrollView.setEnabled(isEnable);
            }
        }
    }

    /**
     * Reloads from the first page; pull-to-refresh and the location manager both use it. The
     * callback, when given, runs after the result is processed, except on the getData path when
     * the activity is already gone.
     */
    public void refreshData(final Callback callback) {
        RefreshLocationManager.willRefresh(this);
        if (!shouldGetData()) {
            refreshParseData(callback);
        } else {
            getData(new ListCallback<T>() {
                @Override
                public void done(final List<T> objects, final ParseException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processRefreshedData(objects, e, callback);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Inserts at the front of the flat list and rebuilds the sections into the existing sorted
     * list object. It then scrolls to position 0 and shows the list. It needs the view to exist,
     * since mRecyclerView is used directly.
     */
    public void addItem(T object) {
        mContentArray.add(0, object);
        mContentSortedArray.clear();
        mContentSortedArray.addAll(sortContentArray(mContentArray));
        enableScrollView(false);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        enableScrollView(true);
        scrollToLast();
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(ViewGroup.GONE);
    }

    /**
     * Removes the first element equal to object per equals. If the list becomes empty, it switches
     * to the empty layout.
     */
    public void removeItem(T object) {
        mContentArray.remove(object);
        mContentSortedArray.clear();
        mContentSortedArray.addAll(sortContentArray(mContentArray));
        enableScrollView(false);
        mRecyclerView.getAdapter().notifyDataSetChanged();
        enableScrollView(true);
        scrollToLast();
        if (mContentArray.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Smooth-scrolls to adapter position 0, the top of the list, using a new RecyclerView.State.
     */
    public void scrollToLast() {
        mRecyclerView.getLayoutManager().smoothScrollToPosition(mRecyclerView, new RecyclerView.State(), 0);
    }

    /**
     * NETWORK_ONLY keeps a refresh from answering with cached results. No skip is set, so a
     * refresh always fetches the first page.
     */
    private void refreshParseData(final Callback callback) {
        getParseQuery().setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY).setLimit(getLimit()).findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> list, ParseException e) {
                processRefreshedData(list, e, callback);
            }
        });
    }

    /**
     * Unlike processFirstData, an empty page always shows the empty layout, even after content was
     * shown, and both branches report success or failure to RefreshLocationManager.
     */
    protected void processRefreshedData(List<T> list, ParseException e, Callback callback) {
        if ((list != null && list.size() > 0) || this instanceof FavoriteListFragment || this instanceof ActualityListFragment || this instanceof UserEventsListFragment) {
            if (e == null) {
                RefreshLocationManager.didSucceedToRefresh(this);
            } else {
                RefreshLocationManager.didFailToRefresh(this);
            }
            refreshingData = true;
            if (mRecyclerView != null) {
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            if (this instanceof FavoriteListFragment || this instanceof UserEventsListFragment) {
                mEmptyLayout.setVisibility(ViewGroup.INVISIBLE);
            }
            else {
                mEmptyLayout.setVisibility(ViewGroup.GONE);
            }
            mLoadingLayout.setVisibility(View.GONE);
            // A null list leaves mHasMoreCell false even for a full previous page.
            mHasMoreCell = (list != null && (getLimit() == list.size()) && !(this instanceof ActualityListFragment) && !shouldGetData());
            // The new page replaces the whole list with no merge, and selectAllAtStart is not
            // applied here. A failed refresh keeps what was shown.
            if (list != null) {
                mContentArray = new ArrayList<>();
                mContentArray.addAll(list);
            }
            mContentSortedArray = sortContentArray(mContentArray);
            enableScrollView(false);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            enableScrollView(true);
        }
        else {
            if (e == null) {
                RefreshLocationManager.didSucceedToRefresh(this);
            }
            else {
                RefreshLocationManager.didFailToRefresh(this);
            }
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(ViewGroup.VISIBLE);
            mLoadingLayout.setVisibility(View.GONE);
            mHasMoreCell = false;
            mContentArray = new ArrayList<>();
        }
        // On every path through this method, the swipe spinner stops and then the callback runs.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (callback != null) {
            callback.done();
        }
    }

    /**
     * Captures the current term so processLoadNextData can drop a page that arrives after the
     * search changed. Only the Parse path pages, so a fragment with a null query never loads more.
     */
    private void loadNext() {
        final String searchTerm = mSearchTerm;
        if (getParseQuery() != null) {
            loadNextParseData(searchTerm);
        }
    }

    private void loadNextParseData(final String searchTerm) {
        // Skip equals the number of objects already held. Example: with 20 loaded and a limit of
        // 10, it asks for rows 21 to 30.
        getParseQuery().setLimit(getLimit()).setSkip(mContentArray.size()).findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> list, ParseException e) {
                processLoadNextData(searchTerm, list, e);
            }
        });
    }

    /**
     * Stale or null pages are ignored and leave mHasMoreCell as it was. Here mHasMoreCell depends
     * only on a full page, without the ActualityListFragment and shouldGetData checks of the first
     * and refresh paths.
     */
    private void processLoadNextData(String searchTerm, List<T> list, ParseException e) {
        if (((mSearchTerm == null && searchTerm == null) || (mSearchTerm != null && mSearchTerm.equals(searchTerm))) && list != null) {
            mHasMoreCell = getLimit() == list.size();
            for (T newObject: list) {
                Boolean already = false;
                for (T existingObject: mContentArray) {
                    if (newObject.getObjectId().equals(existingObject.getObjectId())) {
                        already = true;
                        break;
                    }
                }
                if (!already) {
                    if (selectAllAtStart && containerObject != null && containerObject.objectValues != null && !containerObject.objectValues.contains(newObject.getObjectId())) {
                        containerObject.objectValues.add(newObject.getObjectId());
                    }
                    mContentArray.add(newObject);
                }
            }
            mContentSortedArray = sortContentArray(mContentArray);
            enableScrollView(false);
            mRecyclerView.getAdapter().notifyDataSetChanged();
            enableScrollView(true);
        }
    }

    /**
     * Search reload. searchTerm is not passed to either query; it only tags the response so
     * processLoadSearchData can tell whether it is still current.
     */
    private void loadSearch(final String searchTerm) {
        if (!shouldGetData()) {
            loadSearchParseData(searchTerm);
        } else {
            getData(new ListCallback<T>() {
                @Override
                public void done(final List<T> objects, final ParseException e) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processLoadSearchData(searchTerm, objects, e);
                            }
                        });
                    }
                }
            });
        }
    }

    private void loadSearchParseData(final String searchTerm) {
        // setSearchTerm has just replaced mContentArray with an empty list, so the skip here is 0.
        getParseQuery().setLimit(getLimit()).setSkip(mContentArray.size()).findInBackground(new FindCallback<T>() {
            @Override
            public void done(List<T> list, ParseException e) {
                processLoadSearchData(searchTerm, list, e);
            }
        });
    }

    /**
     * Results for an outdated term are discarded. A non-empty page is merged without applying
     * selectAllAtStart. An empty page shows the empty layout when nothing is held.
     */
    private void processLoadSearchData(String searchTerm, List<T> list, ParseException e) {
        if (((mSearchTerm == null && searchTerm == null) || (mSearchTerm != null && mSearchTerm.equals(searchTerm)))) {
            if (list != null && list.size() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(ViewGroup.GONE);
                mLoadingLayout.setVisibility(View.GONE);
                mHasMoreCell = (getLimit() == list.size()) && !shouldGetData();
                for (T newObject: list) {
                    Boolean already = false;
                    for (T existingObject: mContentArray) {
                        if (newObject.getObjectId().equals(existingObject.getObjectId())) {
                            already = true;
                            break;
                        }
                    }
                    if (!already) {
                        mContentArray.add(newObject);
                    }
                }
                mContentSortedArray = sortContentArray(mContentArray);
                enableScrollView(false);
                mRecyclerView.getAdapter().notifyDataSetChanged();
                enableScrollView(true);
            }
            else if (mContentArray.size() == 0) {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(ViewGroup.VISIBLE);
                mLoadingLayout.setVisibility(View.GONE);
                mHasMoreCell = false;
                mContentArray = new ArrayList<>();
            }
        }
    }

    /**
     * Empties the held list and shows the spinner before querying, so each keystroke restarts from
     * an empty list. mContentSortedArray, which the adapter reads, is rebuilt only when results
     * arrive.
     */
    public void setSearchTerm(String term) {
        mContentArray = new ArrayList<>();
        mLoadingLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mSearchTerm = term;
        loadSearch(mSearchTerm);
    }

    /**
     * Turns the swipe gesture on or off; it has no effect when the layout has no swipe_layout.
     */
    public void enableRefresh(Boolean enable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * Called through RefreshLocationProtocol. It moves to the UI thread and refreshes without a
     * callback, unless the activity is gone or finishing.
     */
    @Override
    public void refreshFromLocationManager() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshData(null);
                }
            });
        }
    }

    /**
     * Removes the swipe layout's child views before the base class tears the view down.
     */
    @Override
    public void onDestroyView() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.removeAllViews();
        }
        super.onDestroyView();
    }
}
