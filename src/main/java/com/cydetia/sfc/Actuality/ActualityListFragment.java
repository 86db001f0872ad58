/*
 * Shows the home feed as five sections in a fixed order: editorials, invitations, applications,
 * suggestions and notifications. getData starts five Parse queries at once and stores each result
 * in its section list. sortContentArray then turns those lists into the sections the base recycler
 * fragment displays, setting each section's view type as it goes. Local broadcasts trigger either
 * a full reload or a reload of one section. Each load also recounts invitations plus applications
 * for the badge on the home screen.
 */
package com.cydetia.sfc.Actuality;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bolts.Continuation;
import bolts.Task;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Activity.NotificationViewHolder;
import com.cydetia.sfc.Activity.ParseActivity;
import com.cydetia.sfc.Activity.ParseActivityActivity;
import com.cydetia.sfc.Callback.ListCallback;
import com.cydetia.sfc.Editorial.ActualityEditorialViewHolder;
import com.cydetia.sfc.Editorial.Editorial;
import com.cydetia.sfc.Event.ActualityEventViewHolder;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.Event.EventApplication;
import com.cydetia.sfc.Event.EventApplicationViewHolder;
import com.cydetia.sfc.Event.EventInvite;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Generic.LazyLoadedFragment;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.UserActivity;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationManager;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActualityListFragment extends SNRecyclerFragment<LBParseObject> implements LazyLoadedFragment {
    private static final String LOG_TAG = "ActualityListFragment";

    /**
     * Kept by getItemViewHolder so onPause and onResume can stop and restart its handler; only the
     * most recently created editorial holder is held.
     */
    private ActualityEditorialViewHolder mActualityEditorialViewHolder;
    private ActualityEventViewHolder mActualityEventViewHolder;

    /**
     * Each view type equals its section's index in the array built by sortContentArray, which sets
     * them to 0 through 4. Until the first sort all five are 0, so getItemViewHolder, which tests
     * editorial first, would build an editorial holder for any type.
     */
    private int mEditorialViewType = 0;
    private int mApplicationViewType = 0;
    private int mSuggestionViewType = 0;
    private int mInvitationViewType = 0;
    private int mNotificationViewType = 0;

    /**
     * Editorials and suggestions are each shown as a single row holding the whole list.
     */
    List<Editorial> mEditorials = new ArrayList<>();

    /**
     * Section data replaced by getData and by the two targeted refreshes; invitations,
     * applications and notifications give one row per object.
     */
    ArrayList<Object> mInvitations = new ArrayList<>();
    ArrayList<Object> mApplications = new ArrayList<>();
    ArrayList<Object> mSuggestions = new ArrayList<>();
    ArrayList<Object> mNotifications = new ArrayList<>();

    private EventReceiver mEventReceiver;
    private EventInviteReceiver mEventInviteReceiver;
    private EventApplicationReceiver mEventApplicationReceiver;
    private UserChangedReceiver mUserChangedReceiver;

    /**
     * Set on the first visibility so that later visibility changes do not reload.
     */
    private boolean mIsBecomeVisibleOnce = false;

    @Override
    public void onPause() {
        // Stops the editorial holder's handler while the fragment is not in front; onResume
        // restarts it and also refreshes the badge.
        if (mActualityEditorialViewHolder != null) {
            mActualityEditorialViewHolder.stopHandler();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mActualityEditorialViewHolder != null) {
            mActualityEditorialViewHolder.startHandler();
        }
        refreshBadgeCount();
    }

    @Override
    public void fragmentHasBecomeVisible() {
        // The flag is set after the check, so later visibility changes never reload. Shown before
        // its view exists (Home opened on this tab), it loads once the view is built.
        if (getView() == null) setLoadDataOnCreate(true);
        else if (!mIsBecomeVisibleOnce) retrieveFirstData();
        mIsBecomeVisibleOnce = true;
    }

    @Override
    public void fragmentHasBecomeHidden() {

    }

    /**
     * Records a page opening each time the tab becomes visible to the user, not only the first
     * time.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MixpanelExtension.pageOpening("Explore Tab");
        }
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.editorial_home_no_actuality_found);
    }

    /**
     * Counts invitations, then applications, both from the network only. Their sum is stored as
     * lastNotificationsCount in the private SFC preferences and passed to HomeActivity; 2
     * invitations and 3 applications give 5. The second count starts only after the first
     * succeeds. Nothing is stored if either count fails, the activity is gone or finishing, or no
     * user is logged in.
     */
    private void refreshBadgeCount() {
        EventInvite.queryForTable("Actuality", null, null)
                .setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY)
                .countInBackground(new CountCallback() {
                    @Override
                    public void done(final int i, ParseException e) {
                        if (e == null) {
                            EventApplication.queryForTable("Actuality", null)
                                    .setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY)
                                    .countInBackground(new CountCallback() {
                                        @Override
                                        public void done(final int j, ParseException e) {
                                            if (e == null && getActivity() != null && !getActivity().isFinishing() && ParseUser.getCurrentUser() != null) {
                                                SharedPreferences.Editor editor = getActivity().getSharedPreferences("SFC", Context.MODE_PRIVATE).edit();
                                                editor.putInt("lastNotificationsCount", i+j);
                                                editor.apply();

                                                if (getActivity() instanceof HomeActivity) {
                                                    ((HomeActivity) getActivity()).updateActualityCount(i + j);
                                                }
                                            }
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public String getTitle() {
        return SFC.getAppContext().getString(R.string.app_name);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recycler_refresh;
    }

    /**
     * Each branch inflates the layout for its section. A type matching none of the five returns
     * null.
     */
    @Override
    protected SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        SNViewHolder viewHolder = null;

        if (viewType == mEditorialViewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.editorial_list_item, parent, false);
            mActualityEditorialViewHolder = new ActualityEditorialViewHolder(v, this);
            viewHolder = mActualityEditorialViewHolder;
        } else if (viewType == mApplicationViewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.application_list_item, parent, false);
            viewHolder = new EventApplicationViewHolder(v);
        } else if (viewType == mInvitationViewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.invit_list_item, parent, false);
            viewHolder = new InvitViewHolder(v);
        } else if (viewType == mSuggestionViewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.sugg_list_item, parent, false);
            mActualityEventViewHolder = new ActualityEventViewHolder(v, this);
            viewHolder = mActualityEventViewHolder;
        } else if (viewType == mNotificationViewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.notification_list_item, parent, false);
            viewHolder = new NotificationViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.actuality_list_header, parent, false);
        return new ActualityHeaderHolder(v);
    }

    /**
     * Maps the tapped object to a screen: events and invitations open the event, and applications
     * open the applicant's profile. Activities follow the rule below. Other types, and activities
     * with text but no event, open nothing.
     */
    @Override
    protected void onItemClicked(ParseObject parseObject) {

        Intent intent = null;

        if (parseObject instanceof Event) {
            intent = new Intent(getActivity(), EventActivity.class);
            intent.putExtra("objectId", parseObject.getObjectId());
        } else if (parseObject instanceof ParseActivity) {
            MixpanelExtension.eventActivityOpening((ParseActivity) parseObject);
            // An activity without text opens the current user's activity list. Otherwise it opens
            // the activity's event, if it has one.
            if (((ParseActivity) parseObject).text() == null) {
                intent = new Intent(getActivity(), ParseActivityActivity.class);
                intent.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
            } else if (((ParseActivity) parseObject).hasEvent()) {
                intent = new Intent(getActivity(), EventActivity.class);
                intent.putExtra("objectId", ((ParseActivity) parseObject).event().getObjectId());
            }
        } else if (parseObject instanceof EventApplication) {
            intent = new Intent(getActivity(), UserActivity.class);
            intent.putExtra("objectId", ((EventApplication) parseObject).applicant().getObjectId());
        } else if (parseObject instanceof  EventInvite){
            intent = new Intent(getActivity(), EventActivity.class);
            intent.putExtra("objectId", ((EventInvite) parseObject).event().getObjectId());
        }

        if (intent != null) {
            // The slide animation is applied only when a screen was actually started.
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * Always asks the base class to load data.
     */
    @Override
    protected Boolean shouldGetData() {
        return true;
    }

    /**
     * Re-queries only invitations for the current search term, then rebuilds every section and
     * redraws the whole list. A null result keeps the old invitations but still rebuilds.
     * sortContentArray reads the member lists, not its argument, so passing mContentArray does not
     * change the result.
     */
    public void refreshInvitations() {

        refreshBadgeCount();

        EventInvite.queryForTable("Actuality", mSearchTerm, null).findInBackground(new FindCallback<EventInvite>() {
            @Override
            public void done(List<EventInvite> list, ParseException e) {
                if (list != null) {
                    mInvitations = new ArrayList<>();
                    mInvitations.addAll(list);
                }
                mContentSortedArray = sortContentArray(mContentArray);
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Same steps as refreshInvitations, applied to applications.
     */
    public void refreshApplications() {

        refreshBadgeCount();

        EventApplication.queryForTable("Actuality", mSearchTerm).findInBackground(new FindCallback<EventApplication>() {
            @Override
            public void done(List<EventApplication> list, ParseException e) {
                if (list != null) {
                    mApplications = new ArrayList<>();
                    mApplications.addAll(list);
                }
                mContentSortedArray = sortContentArray(mContentArray);
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds a continuation that logs the elapsed milliseconds when the task ends, whether it
     * succeeded or not; a query taking 1.2 s logs 1200.0. It returns the original task rather than
     * the continuation, so callers wait on the query itself.
     */
    private Task taskWithMeasurement(Task task, final String identifier) {
        final Date start = new Date();
        task.continueWith(new Continuation() {
            @Override
            public Object then(Task task) throws Exception {
                Date end = new Date();
                double timeTaken = end.getTime() - start.getTime();
                Log.d("TaskTimer", identifier + " task query took : " + timeTaken);

                return null;
            }
        });
        return task;
    }

    @Override
    protected void getData(final ListCallback callback) {
        refreshBadgeCount();
        Log.d(LOG_TAG, "GetData !");

        // Cleared and refilled inside the continuation once all queries have finished.
        final ArrayList<LBParseObject> contentData = new ArrayList<>();
        ArrayList<Task> tasks = new ArrayList<>(5);
        // The order of these five tasks fixes the result indexes read below: 0 editorials, 1
        // invitations, 2 applications, 3 activities, 4 suggestions.
        tasks.add(taskWithMeasurement(Editorial.queryForTable("Actuality", mSearchTerm).findInBackground(), "Editorial"));
        tasks.add(taskWithMeasurement(EventInvite.queryForTable("Actuality", mSearchTerm, null).findInBackground(), "Event Invite"));
        tasks.add(taskWithMeasurement(EventApplication.queryForTable("Actuality", mSearchTerm).findInBackground(), "Event Application"));
        tasks.add(taskWithMeasurement(ParseActivity.queryForTable("Actuality", null).findInBackground(), "Activity"));
        tasks.add(taskWithMeasurement(Event.tasksForSuggestions(LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude()), "Suggestions"));

        // Copies the raw tasks into a typed list so it fits the parameter of whenAllResult.
        ArrayList<Task<Object>> tasksArray = new ArrayList<>(tasks.size());
        for (Task task : tasks) {
            tasksArray.add(task);
        }

        // The combined task completes when all five have, with results in list order; if any of
        // them fails, the combined task is faulted.
        Task.whenAllResult(tasksArray).continueWith(new Continuation<List<Object>, Object>() {
            @Override
            public Object then(Task<List<Object>> task) throws Exception {

                contentData.clear();

                // Only editorials go into the list handed to the callback. The other four sections
                // live in the member lists and are placed by sortContentArray. A failed query
                // leaves no result, and the sections as they were.
                if (task.getResult() != null && task.getResult().size() == 5) {
                    mEditorials = (List)task.getResult().get(0);

                    mInvitations = new ArrayList<Object>((List)task.getResult().get(1));
                    mApplications = new ArrayList<Object>((List)task.getResult().get(2));
                    mNotifications = new ArrayList<Object>((List)task.getResult().get(3));
                    mSuggestions = new ArrayList<Object>((List)task.getResult().get(4));

                    contentData.addAll(mEditorials);
                }

                // Runs even after a failure, so the list is redrawn from the section lists as they
                // stood.
                refreshUI();

                if (callback != null) {
                    // A faulted load passes null data and the task's error wrapped in a
                    // ParseException; otherwise it passes the editorial list and no error.
                    callback.done(task.isFaulted() ? null : contentData, task.isFaulted() ? new ParseException(task.getError()) : null);
                }
                return null;
            }
        });
    }

    private void refreshUI(){
        // The continuation is not tied to the UI thread, so sorting and redrawing are posted to
        // it. With no activity attached, nothing is redrawn.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContentSortedArray = sortContentArray(null);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Builds the five sections from the member lists and sets each view type to its section's
     * index as it goes, so getItemViewHolder and the array agree. Editorials and suggestions are
     * wrapped as one item, or left as an empty section when there are none. The invitation,
     * application and notification lists are added directly as sections.
     */
    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<LBParseObject> contentArray) {

        int viewType = 0;

        ArrayList<ArrayList<Object>> localArray = new ArrayList<>();

        ArrayList<Object> innerArray = new ArrayList<>();
        if (mEditorials.size() > 0) {
            innerArray.add(mEditorials);
        }
        localArray.add(innerArray);
        mEditorialViewType = viewType++;

        localArray.add(mInvitations);
        mInvitationViewType = viewType++;

        localArray.add(mApplications);
        mApplicationViewType = viewType++;

        innerArray = new ArrayList<>();
        if (mSuggestions.size() > 0) {
            innerArray.add(mSuggestions);
        }
        localArray.add(innerArray);
        mSuggestionViewType = viewType++;

        // When exactly three notifications are present, an extra ParseActivity is appended, giving
        // four. The member list itself is changed, so a later sort of the same list sees four and
        // adds nothing, while a fresh load of three adds it again.
        if (mNotifications.size() == 3) {
            mNotifications.add(ParseActivity.create("Activity"));
        }
        localArray.add(mNotifications);
        mNotificationViewType = viewType;

        return localArray;
    }

    /**
     * Tells the base class how section headers are laid out; the header holder itself comes from
     * getHeaderViewHolder.
     */
    @Override
    protected int getCellType() {
        return WITH_HEADER_EXCEPT_FIRST;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each receiver is created and registered once, guarded by its null check. Event and user
        // broadcasts reload everything, while invitation and application broadcasts reload only
        // their section.
        if (mEventReceiver == null) {
            mEventReceiver = new EventReceiver();
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mEventReceiver, new IntentFilter("Event"));
        }
        if (mEventInviteReceiver == null) {
            mEventInviteReceiver = new EventInviteReceiver();
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mEventInviteReceiver, new IntentFilter("EventInvite"));
        }
        if (mEventApplicationReceiver == null) {
            mEventApplicationReceiver = new EventApplicationReceiver();
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mEventApplicationReceiver, new IntentFilter("EventApplication"));
        }
        if (mUserChangedReceiver == null) {
            mUserChangedReceiver = new UserChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity())
                    .registerReceiver(mUserChangedReceiver, new IntentFilter("_User"));
        }

        // Registers this fragment with the location refresher; onDestroy unregisters it.
        RefreshLocationManager.registerObserver(this, 1800, 200);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if (mEventReceiver != null) {
            // An IllegalArgumentException here is logged and ignored, so the remaining receivers
            // are still unregistered.
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEventReceiver);

            } catch (IllegalArgumentException exception) {
                // Unregister already
                exception.printStackTrace();
            }
        }
        if (mEventInviteReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEventInviteReceiver);

            } catch (IllegalArgumentException exception) {
                // Unregister already
                exception.printStackTrace();
            }
        }
        if (mEventApplicationReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEventApplicationReceiver);

            } catch (IllegalArgumentException exception) {
                // Unregister already
                exception.printStackTrace();
            }
        }
        if (mUserChangedReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangedReceiver);

            } catch (IllegalArgumentException exception) {
                // Unregister already
                exception.printStackTrace();
            }
        }
        // Reset so that a later onCreate creates and registers fresh receivers.
        mUserChangedReceiver = null;
        mEventReceiver = null;
        mEventInviteReceiver = null;
        mEventApplicationReceiver = null;

        RefreshLocationManager.unregisterObserver(this);
    }

    /**
     * Reloads all data on any local broadcast with action Event.
     */
    public class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            refreshData(null);
        }
    }

    /**
     * Reloads only the invitations section on action EventInvite.
     */
    public class EventInviteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            refreshInvitations();
        }
    }

    /**
     * Reloads only the applications section on action EventApplication.
     */
    public class EventApplicationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            refreshApplications();
        }
    }

    /**
     * Reloads all data on action _User.
     */
    public class UserChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            refreshData(null);
        }
    }

}
