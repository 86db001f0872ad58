/*
 * Shows one Event loaded through Parse: it binds the match and event views, a tab pager, a single
 * action button and an options menu, each chosen by the current user's role and the event's state.
 * refresh() is the one entry point that rebinds everything, and it runs after the object arrives
 * and again after every reload. Reloads come from local broadcasts on three actions and from
 * RefreshLocationManager callbacks, and both go through reloadAndRefresh, which re-fetches the
 * event and replaces dataObject. User actions either open other screens or call Parse Cloud
 * functions, and all of them share one flag that blocks repeated taps for a second.
 */
package com.cydetia.sfc.Event;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import com.parse.CountCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Chat.Chat;
import com.cydetia.sfc.Generic.GenericActivity;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Host.HostActivity;
import com.cydetia.sfc.Match.MatchViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.User.UserActivity;
import com.cydetia.sfc.Utils.Cache.ActivityObjectPasserManager;
import com.cydetia.sfc.Utils.OverrideBehavior.NonFocusingScrollView;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationManager;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationProtocol;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.HashMap;
import java.util.Map;

public class EventActivity extends GenericActivity<Event> implements RefreshLocationProtocol
{
    /**
     * Shared by every action handler: a tap on any action sets it, so every other guarded action
     * is also ignored until the one-second reset runs.
     */
    private Boolean     alreadyClicked          = false                     ;
    private Button mFab;
    private View mFabShadow;
    private EventChangedReceiver mEventChangedReceiver;
    /**
     * This second pager and its tab layout are used only for a non-host with zero invitations; the
     * inherited mViewPager and mTabLayout carry every other case.
     */
    private ViewPager mViewPager2;
    private TabLayout mTabLayout2;


    @Override
    protected int getLayout()
    {
        return R.layout.activity_event;
    }

    @Override
    protected String getToolbarTitle()
    {
        // The null check covers a title requested before the event is loaded; a canceled event
        // gets the event title followed by " - [", the canceled label and "]".
        return (dataObject != null && dataObject.isCanceled())
            ? getString(R.string.common_titles_event) + " - [" + getString(R.string.common_canceled) + "]"
            : getString(R.string.common_titles_event);
    }

    @Override
    protected ParseQuery<Event> getParseQuery()
    {
        // NETWORK_ELSE_CACHE tries the server first and falls back to the local cache only if the
        // network request fails.
        return (Event.defaultIncludeKey( new ParseQuery<Event>(Event.class), "", true, true).setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE));
    }

    @Override
    protected SNViewHolder<Event> getViewHolder(View v)
    {
        // Binding the match header is a side effect of building the holder, so each refresh also
        // rebinds the match views with the current dataObject.match().
        new MatchViewHolder(v).onBindViewHolder(this, dataObject.match());
        return (new EventViewHolder(v, getSupportFragmentManager()));
    }

    @Override
    protected void onCreateObjectRetrieved(Bundle savedInstanceState)
    {


        // These views are looked up once here and reused by refreshFab and setupViewPager, so this
        // method must run before either of them.
        mFab = (Button) findViewById(R.id.fab);
        mFabShadow = findViewById(R.id.fab_shadow);
        mTabLayout2 = (TabLayout) findViewById(R.id.tab_layout2);
        mViewPager2 = (ViewPager) findViewById(R.id.view_pager2);


        // The button starts hidden; refreshFab decides later whether to show it.
        if (mFab != null)
        {
            mFab.setVisibility(View.GONE);
            mFabShadow.setVisibility(View.GONE);
        }

        // The second pager's height is only known after layout, so it is set from a one-shot
        // global layout listener.
        final NonFocusingScrollView scrollView = (NonFocusingScrollView) findViewById(R.id.scrollView) ;
        if (scrollView != null)
        {
            ViewTreeObserver vto = scrollView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself at once so the height is computed a single time
                    // rather than on every layout pass.
                    scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mViewPager2 != null) {
                        // It fills the scroll view minus the tab strip, e.g. a 1200px scroll view
                        // with a 96px tab layout gives a 1104px pager.
                        mViewPager2.getLayoutParams().height = scrollView.getMeasuredHeight() - mTabLayout2.getMeasuredHeight();
                    }
                }
            });
        }

        // Tapping the venue block opens the host's profile only for an event with a host; for a
        // venue event the tap only sets and later resets the debounce flag.
        if (findViewById(R.id.venueMRL) != null)
        {
            findViewById(R.id.venueMRL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;
                        if (dataObject.hasHost()) {
                            Intent userIntent = new Intent(EventActivity.this, UserActivity.class);
                            userIntent.putExtra("objectId", dataObject.host().getObjectId());
                            EventActivity.this.startActivity(userIntent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        }
                        // Handler() binds to the calling thread's looper, here the UI thread, so
                        // the reset runs on the same thread that reads the flag.
                        android.os.Handler handler = new android.os.Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                alreadyClicked = false;
                            }
                        }, 1000);                    }
                }
            });
        }

        // The first bind happens before the receiver is registered, so the screen shows the object
        // that came with the activity before any reload.
        refresh();

        // The null check keeps a repeated call from registering the same receiver again; one
        // receiver instance serves all three actions.
        if (mEventChangedReceiver == null)
        {
            mEventChangedReceiver = new EventChangedReceiver();
            // Any broadcast on "Event", "EventInvite" or "EventApplication" leads to a full reload
            // through EventChangedReceiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(mEventChangedReceiver, new IntentFilter("Event"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mEventChangedReceiver, new IntentFilter("EventInvite"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mEventChangedReceiver, new IntentFilter("EventApplication"));
        }

        MixpanelExtension.pageOpening("Event Detail");

        // Registers this activity as an observer; its callbacks arrive through
        // refreshFromLocationManager and are dropped in onDestroy.
        RefreshLocationManager.registerObserver(this, 3600, 500);
    }

    private void refresh()
    {
        // The first child of the content frame is the inflated activity layout, which is the view
        // the holders bind to.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        // A finishing activity or a missing root skips the whole rebind, including the tabs and
        // the menu.
        if (isFinishing() || rootView == null) return;

        // getViewHolder builds new holders on each call, so every refresh binds fresh holders to
        // the same views.
        getViewHolder(rootView).onBindViewHolder(this, dataObject);
        setupViewPager();
        refreshActions();
    }

    private void refreshActions()
    {
        // invalidateOptionsMenu makes the system call onCreateOptionsMenu again, so the menu's
        // visibility rules are re-applied to the new dataObject.
        invalidateOptionsMenu();
        refreshFab();
    }

    private void refreshFab()
    {
        // A canceled or passed event never shows the button, whatever the user's role.
        if (    dataObject.isCanceled() == false &&
                dataObject.isPassed() == false
           )
        {
            // The share action appears only for a registered non-host on an event with no host. A
            // registered guest of a hosted event skips this branch, fails the third branch's
            // not-registered test and ends with the button hidden.
            if (    dataObject.amIRegistered() == true  &&
                    dataObject.amIHost() == false &&
                    dataObject.hasHost() == false

                )
            {
                mFab.setVisibility(View.VISIBLE);
                mFabShadow.setVisibility(View.VISIBLE);


                mFab.setText(getString(R.string.event_detail_actions_share));
                setButtonColor(R.color.share_button_color, android.R.color.black);
                mFab.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        share();
                    }
                });
            }
            else if ( dataObject.amIHost() == true)
            {
                // The host always gets the invite action, which opens the suggestion screen.
                mFab.setVisibility(View.VISIBLE);
                mFabShadow.setVisibility(View.VISIBLE);


                mFab.setText(getString(R.string.host_an_event_action_invite));
                setButtonColor(R.color.primary, R.color.start_text_color);
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        invite();
                    }
                });
            }
            else if (   dataObject.haveIApplied()             == false &&
                    dataObject.haveIAppliedAndBeenIgnored() == false &&
                    dataObject.amIRegistered() == false
                    )
            {
                // Reached by a user who has not applied, was not ignored and is not registered;
                // all three labels run the same apply() call.
                mFab.setVisibility(View.VISIBLE);
                mFabShadow.setVisibility(View.VISIBLE);

                // No host gives "join", an invited user sees "accept", and anyone else on a hosted
                // event sees "apply".
                if (dataObject.hasHost() == false)
                    mFab.setText(getString(R.string.event_detail_actions_join));
                else if (dataObject.amIInvited())
                    mFab.setText(getString(R.string.common_actions_accept));
                else
                    mFab.setText(getString(R.string.event_detail_actions_apply));

                // Each visible branch sets its own colors and replaces the click listener, so an
                // earlier state leaves no listener behind.
                setButtonColor(R.color.action, R.color.facebook_text_color);
                mFab.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view) {
                        apply();
                    }
                });
            }
            else
            {
                // Covers users who applied or were ignored and, on hosted events, registered
                // guests: nothing is left for them to do.
                mFab.setVisibility(View.GONE);
                mFabShadow.setVisibility(View.GONE);
            }
        }
        else
        {
            mFab.setVisibility(View.GONE);
            mFabShadow.setVisibility(View.GONE);
        }
    }

    /**
     * The Context color getters exist only from API 23, so older versions go through Resources.
     */
    private void setButtonColor(int backgroundColor, int textColor)
    {
        // textColor is read as a color state list resource while backgroundColor is read as a
        // single color, so the two ids must refer to matching resource kinds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mFab.setTextColor(getColorStateList(textColor));
        else
            mFab.setTextColor(getResources().getColorStateList(textColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mFab.setBackgroundColor(getColor(backgroundColor));
        else
            mFab.setBackgroundColor(getResources().getColor(backgroundColor));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_event, menu);


        // The leave item is hidden here for the host or a canceled event, and the next test can
        // hide it again under wider conditions.
        if (dataObject.amIHost() || dataObject.isCanceled()) menu.findItem(R.id.action_leave).setVisible(false);
        // Leave stays visible only for a registered non-host on an uncanceled event whose match
        // time in milliseconds is not below LBDateUtils.dateMinusHour(2).
        if (   dataObject.amIRegistered() == false ||
               dataObject.amIHost() ||
               dataObject.match().date().getTime() < LBDateUtils.dateMinusHour(2) ||
               dataObject.isCanceled()
           )
            menu.findItem(R.id.action_leave).setVisible(false);


        // Messaging the host needs a host, a user who is not that host, and an uncanceled event.
        if (dataObject.hasHost() == false || dataObject.amIHost() || dataObject.isCanceled()) menu.findItem(R.id.action_message_to_user).setVisible(false);

        // The venue message item is always hidden, whatever the event's state.
        menu.findItem(R.id.action_message_to_venue).setVisible(false);

        if (dataObject.amIHost() || dataObject.isCanceled()) menu.findItem(R.id.action_report).setVisible(false);

        // Edit and delete use the same test: only the host, on an uncanceled event whose match
        // time passes the same dateMinusHour(2) check.
        if (    dataObject.amIHost() == false ||
                dataObject.match().date().getTime() < LBDateUtils.dateMinusHour(2) ||
                dataObject.isCanceled())

            menu.findItem(R.id.action_edit).setVisible(false);
        if (    dataObject.amIHost() == false ||
                dataObject.match().date().getTime() < LBDateUtils.dateMinusHour(2)  ||
                dataObject.isCanceled())

            menu.findItem(R.id.action_delete).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's up arrow is handled as a back press, so it uses the same exit path as
            // the system back button.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_edit:
                editEvent();
                break;
            case R.id.action_delete:
                cancelEvent();
                break;
            case R.id.action_leave:
                leaveEvent();
                break;
            case R.id.action_message_to_user:
                sendMessageToUser();
                break;
            case R.id.action_message_to_venue:
                sendMessageToVenueOwner();
                break;
            case R.id.action_report:
                reportAbuse();
                break;
            // Unhandled items go to the parent activity, and its result is returned as is.
            default:
                return super.onOptionsItemSelected(item);
        }
        // Every id handled above reports the selection as consumed.
        return true;
    }

    private void invite()
    {
        if (!alreadyClicked) {
            alreadyClicked = true;

            // The suggestion screen receives the event id, an "invite" action and a page index in
            // one bundle.
            Intent intent = new Intent(EventActivity.this, SuggestionActivity.class);

            Bundle b = new Bundle();
            b.putInt("pageToShow", 5);
            b.putString("action", "invite");
            b.putString("eventId", dataObject.getObjectId());

            // The event object is also placed in ActivityObjectPasserManager before the next
            // screen starts, alongside the id extra.
            ActivityObjectPasserManager.getInstance().setParseObject(dataObject);
            intent.putExtras(b);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void share()
    {
        if (!alreadyClicked) {
            alreadyClicked = true;

            // The share options screen gets the event id, and the event itself through
            // ActivityObjectPasserManager, as invite does.
            Intent intent = new Intent(EventActivity.this, ShareOptionsActivity.class);
            intent.putExtra("objectId", dataObject.getObjectId());

            ActivityObjectPasserManager.getInstance().setParseObject(dataObject);

            intent.putExtra(Intent.EXTRA_SUBJECT, sharingSubjectDescription(this, dataObject));
            // The share text is the filled message template, a newline, then the share_event_url
            // string.
            intent.putExtra(Intent.EXTRA_TEXT, sharingMessageDescription(this, dataObject) + "\n" + getString(R.string.share_event_url));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    public static String sharingSubjectDescription(Context context, Event dataObject)
    {
        String msg;
        // A hosted event uses the private subject template and a venue event uses the public one;
        // sharingMessageDescription makes the same choice for the body.
        if (dataObject.hasHost()) msg = context.getString(R.string.share_privateEvent_subject);
        else msg = context.getString(R.string.share_publicEvent_subject);
        // Placeholders in the template are filled from the map built by eventSupportedTags.
        return LBStringUtils.stringWithTag(msg, eventSupportedTags(context, dataObject));
    }

    public static String sharingMessageDescription(Context context, Event dataObject)
    {
        String msg;
        if (dataObject.hasHost()) msg = context.getString(R.string.share_privateEvent_description);
        else msg = context.getString(R.string.share_publicEvent_description);
        return LBStringUtils.stringWithTag(msg, eventSupportedTags(context, dataObject));
    }

    private static HashMap<String, String> eventSupportedTags(Context context, Event dataObject)
    {
        // Builds the placeholder map shared by the share texts and the default application
        // message.
        HashMap<String, String> availableTags = new HashMap<>();
        // HostName and VenueName are exclusive: a hosted event never offers the venue name, and a
        // venue event never offers a host name.
        if (dataObject.hasHost()) availableTags.put("[[HostName]]", User.pseudo(dataObject.host()));
        else availableTags.put("[[VenueName]]", dataObject.venue().name());
        // [[User]] is added only when someone is logged in, and each team name only when it is
        // non-null.
        if (ParseUser.getCurrentUser() != null) availableTags.put("[[User]]", User.pseudo(ParseUser.getCurrentUser()));
        if (dataObject.match().team1Name() != null) availableTags.put("[[TeamName1]]", dataObject.match().team1Name());
        if (dataObject.match().team2Name() != null) availableTags.put("[[TeamName2]]", dataObject.match().team2Name());
        // [[MatchDayAndHour]] is always present, formatted by the match for the given context.
        availableTags.put("[[MatchDayAndHour]]", dataObject.match().dateDescription(context));
        return availableTags;
    }

    private void editEvent()
    {
        if (!alreadyClicked) {
            alreadyClicked = true;

            ActivityObjectPasserManager.getInstance().setParseObject(dataObject);
            Intent intent = new Intent(this, HostActivity.class);
            intent.putExtra("objectId", dataObject.getObjectId());
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void cancelEvent()
    {
        if (!alreadyClicked) {
            alreadyClicked = true;

            // Confirmation is asked when others have joined or the user is not registered; e.g. a
            // registered host alone, with one participant, cancels at once.
            if (dataObject.participants().size() > 1 || !dataObject.amIRegistered())
            {
                // The message is formatted with the current participant count, and only the
                // positive button goes on to the cloud call.
                new AlertDialog.Builder(this)
                        .setTitle(null)
                        .setMessage(getString(R.string.event_detail_actions_cancel_message, dataObject.participants().size()))
                        .setPositiveButton(R.string.event_detail_actions_cancel_action, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                cancelEventAction();
                            }
                        })
                        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            else
            {
                // No dialog is shown in this case, so the cloud call starts right away from the
                // menu tap.
                cancelEventAction();
            }

            // The flag resets after one second even while the confirmation dialog is still open,
            // since the dialog does not wait on it.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void cancelEventAction()
    {
        // The dialog is indeterminate and not cancelable by the user, and it is handed to
        // LBParseCloud with the call.
        ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);

        ArrayMap<String, Object> args = LBParseCloud.defaultArgs();
        args.put("userId", ParseUser.getCurrentUser().getObjectId());
        args.put("eventId", dataObject.getObjectId());
        // Only a cancelation the server confirmed is logged and closes the screen; a failure has
        // shown its error and leaves the event open.
        LBParseCloud.callFunctionInBackground("cancelUserEvent", args, pd, new FunctionCallback<Map<String, Object>>()
        {
            @Override
            public void done(Map<String, Object> stringObjectMap, ParseException e)
            {
                if (e == null) {
                    MixpanelExtension.eventCancelation(dataObject);
                    finish();
                }
            }
        }, true);
    }

    /**
     * Removes the current user from the event through the "cancelEventParticipation" cloud
     * function.
     */
    private void leaveEvent()
    {
        if (!alreadyClicked)
        {
            alreadyClicked = true;

            ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);

            ArrayMap<String, Object> args = LBParseCloud.defaultArgs();
            args.put("userId", ParseUser.getCurrentUser().getObjectId());
            args.put("eventId", dataObject.getObjectId());
            // No callback is passed, so nothing in this method reacts to the result; the screen
            // changes only through a later reload.
            LBParseCloud.callFunctionInBackground("cancelEventParticipation", args, pd, null, true);

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void rateEvent()
    {

    }

    private void sendMessageToUser()
    {
        if (!alreadyClicked) {
            alreadyClicked = true;

            // This path shows an error for events without a host, although the menu already hides
            // this item for them.
            if (!dataObject.hasHost())
            {
                SFC.showError(this, getString(R.string.common_cannot_contact));
            }
            else
            {
                // Opens a chat between the logged-in user and the event's host.
                Chat.startChatActivityBetween(this, false, ParseUser.getCurrentUser(), dataObject.host());
            }

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void sendMessageToVenueOwner()
    {
        // The venue object handles contacting its owner, with this activity given as both of its
        // arguments.
        dataObject.venue().sendMessageToVenueOwner(this, this);
    }

    private void reportAbuse()
    {
        if (!alreadyClicked) {
            alreadyClicked = true;

            // The EditText becomes the dialog's body, and its text is read only when OK is tapped.
            final EditText input = new EditText(this);
            input.setText("");
            new AlertDialog.Builder(this)
                    .setTitle(R.string.common_actions_report_abuse)
                    .setPositiveButton(R.string.common_actions_ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            ProgressDialog pd = ProgressDialog.show(EventActivity.this, null, getString(R.string.common_loading), true, false);
                            ArrayMap<String, Object> args = LBParseCloud.defaultArgs();
                            args.put("fromUserId", ParseUser.getCurrentUser().getObjectId());
                            args.put("abuseObjectId", dataObject.getObjectId());
                            args.put("abuseClassName", dataObject.getClassName());
                            // The free-text comment goes with the reporter, the object id and its
                            // Parse class name, so the server can locate the reported object.
                            args.put("comment", input.getText().toString());
                            LBParseCloud.callFunctionInBackground("reportAbuse", args, pd, new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, ParseException e)
                                {
                                    if (e == null)
                                    {
                                        MixpanelExtension.userReportAbuse();
                                    }
                                }
                            }, true);
                        }
                    })
                    .setNegativeButton(R.string.common_actions_cancel, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .setView(input)
                    .show();

            // The reset does not wait for the dialog, so after one second another action can start
            // while the report dialog is still shown.
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void apply()
    {
        if (!alreadyClicked) {
            alreadyClicked = true;

            // Joining, accepting an invitation and applying all use the same
            // "participateIntoEvent" call with the user and event ids.
            ProgressDialog pd = ProgressDialog.show(EventActivity.this, null, getString(R.string.common_loading), true, false);
            ArrayMap<String, Object> args = LBParseCloud.defaultArgs();
            args.put("userId", ParseUser.getCurrentUser().getObjectId());
            args.put("eventId", dataObject.getObjectId());
            // The passed flag true and the dialog are given to LBParseCloud; the callback here
            // only logs analytics after success.
            LBParseCloud.callFunctionInBackground("participateIntoEvent", args, pd, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e)
                {
                    // Analytics are recorded only after the server confirms the call; a failed
                    // call records nothing.
                    if (e == null)
                    {
                        // A venue event counts as an application, while on a hosted event an
                        // invited user counts as accepting the invitation.
                        if (dataObject.hasHost() == false)
                        {
                            MixpanelExtension.eventApplication(dataObject);
                        }
                        else
                        {
                            if (dataObject.amIInvited())
                                MixpanelExtension.eventInviteAccept(dataObject);
                            else {
                                MixpanelExtension.eventApplication(dataObject);
                                // Only an uninvited applicant to a hosted event is offered to
                                // message the host, since the host must review the request.
                                sendMessageForApplicationPopup();
                            }
                        }
                    }
                }
            }, true);

            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void sendMessageForApplicationPopup()
    {
        // This popup uses the framework AlertDialog, unlike the support AlertDialog used by the
        // other dialogs in this class.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.event_detail_participate_ask_send_title);
        builder.setMessage(R.string.event_detail_participate_ask_send_content);
        builder.setNegativeButton(R.string.common_no_thanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.event_detail_participate_write_message, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The default message is filled with the same tags as the share texts and
                // preloaded into the chat with the host.
                String msg = getString(R.string.event_detail_participate_default_message);
                msg = LBStringUtils.stringWithTag(msg, eventSupportedTags(EventActivity.this, dataObject));
                Chat.startChatActivityBetween(EventActivity.this, false, ParseUser.getCurrentUser(), dataObject.host(), msg);
            }
        });
        android.app.AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    protected void initFragments()
    {

    }

    @Override
    protected void setupViewPager() {


        // While the invitation count loads, every tab and pager view is hidden and only the
        // progress view shows.
        findViewById(R.id.progressEvent).setVisibility(View.VISIBLE);
        findViewById(R.id.tabLayoutShadow).setVisibility(View.GONE);
        findViewById(R.id.tab_layout).setVisibility(View.GONE);
        findViewById(R.id.tab_layout2).setVisibility(View.GONE);
        findViewById(R.id.view_pager).setVisibility(View.GONE);
        findViewById(R.id.view_pager2).setVisibility(View.GONE);

        // Counts every invitation of this event, network first and cache second, to decide which
        // tab set to build.
        EventInvite.queryForTable("All", null, dataObject)
                .setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE)
                .countInBackground(new CountCallback() {

                    public void done(int count, ParseException e) {
                        // A count that failed reads as no invitations.
                        if (e != null) count = 0;

                        // The callback can arrive after the user has left, so a finishing activity
                        // skips all view work.
                        if (!isFinishing())
                        {

                            // A new adapter is built on each refresh, replacing the fragments of
                            // the previous bind.
                            ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);

                            // Only a non-host with zero invitations gets the two-tab layout; e.g.
                            // a host with no invitations, or a guest with two, gets three tabs.
                            if ((dataObject.amIHost() == false && count == 0)) {
                                ParticipantsListFragment participantsListFragment = new ParticipantsListFragment();
                                participantsListFragment.dataObject = dataObject;

                                adapter.addFrag(participantsListFragment, getString(R.string.event_detail_participants_number, dataObject.participants().size()));

                                InformationsFragment informationsFragment = new InformationsFragment();
                                adapter.addFrag(informationsFragment, getString(R.string.common_informations));

                                // setupWithViewPager builds the tabs from the adapter's titles, so
                                // tab labels follow the order the fragments were added in.
                                mViewPager2.setAdapter(adapter);
                                mTabLayout2.setupWithViewPager(mViewPager2);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    mTabLayout2.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
                                else
                                    mTabLayout2.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));

                                findViewById(R.id.tab_layout2).setVisibility(View.VISIBLE);
                                findViewById(R.id.view_pager2).setVisibility(View.VISIBLE);
                            }
                            else
                                {

                                // Invitations come first, titled with the count just returned,
                                // followed by participants and information.
                                InvitationsListFragment invitationsListFragment = new InvitationsListFragment();
                                invitationsListFragment.dataObject = dataObject;
                                adapter.addFrag(invitationsListFragment, getString(R.string.event_detail_invitations_number, count));

                                ParticipantsListFragment participantsListFragment = new ParticipantsListFragment();
                                participantsListFragment.dataObject = dataObject;
                                adapter.addFrag(participantsListFragment, getString(R.string.event_detail_participants_number, dataObject.participants().size()));

                                InformationsFragment informationsFragment = new InformationsFragment();
                                adapter.addFrag(informationsFragment, getString(R.string.common_informations));

                                // mViewPager and mTabLayout are inherited, unlike the second pair
                                // declared here.
                                mViewPager.setAdapter(adapter);
                                mTabLayout.setupWithViewPager(mViewPager);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
                                else
                                    mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));

                                findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
                                findViewById(R.id.view_pager).setVisibility(View.VISIBLE);
                            }
                            // Both layouts end by hiding the progress view and showing the tab
                            // shadow.
                            findViewById(R.id.progressEvent).setVisibility(View.GONE);
                            findViewById(R.id.tabLayoutShadow).setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // One unregister call removes the receiver from all three filters it was registered with.
        if (mEventChangedReceiver != null) {
            try {
                // The exception is caught and printed, so teardown continues to the location
                // observer below.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventChangedReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
        // Clearing the field lets a later onCreateObjectRetrieved register a fresh receiver.
        mEventChangedReceiver = null;
        RefreshLocationManager.unregisterObserver(this);
    }

    /**
     * Any broadcast it receives, whatever its content, reloads the event and rebuilds the screen.
     */
    public class EventChangedReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            reloadAndRefresh();
        }
    }

    public void refreshFromLocationManager()
    {
        // reloadAndRefresh ends up in refresh(), which touches views, so the location callback is
        // moved onto the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadAndRefresh();
            }
        });
    }

    private void reloadAndRefresh()
    {
        // The location manager is told a refresh has started, and each outcome below reports back
        // with succeed or fail.
        RefreshLocationManager.willRefresh(this);
        // The cached result is dropped first, so the fetch that follows does not return the cached
        // event.
        getParseQuery().clearCachedResult();
        // The event id is read again from the launching intent's "objectId" extra on each reload.
        getParseQuery().getInBackground(getIntent().getStringExtra("objectId"), new GetCallback<Event>() {
            public void done(Event object, ParseException e) {
                // Success is decided by a non-null object alone; the exception is not examined.
                if (object != null)
                {
                    RefreshLocationManager.didSucceedToRefresh(EventActivity.this);
                    // dataObject is replaced before refresh() runs, so every holder, tab and menu
                    // rule sees the new event.
                    dataObject = object;
                    refresh();

                }
                else
                {
                    // On failure the old dataObject and views stay as they were, and only the
                    // manager is told.
                    RefreshLocationManager.didFailToRefresh(EventActivity.this);
                }
            }
        });
    }
}
