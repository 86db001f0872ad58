/*
 * Runs a paged selection flow over the Team, Competition, TVChannel, Venue and _User classes,
 * bracketed by intro and closing pages. Intent extras choose the mode. pageToShow narrows the
 * pager to a single page with a toolbar, and action "invite" turns saving into a cloud call for
 * eventId. prepareDetailFragment seeds each page's fragment with the current user's favorites of
 * that class as object ids, and the fragments edit that id list. saveButtonClicked reads the ids
 * back and writes them to the user's favorite lists, then diffs old against new for analytics. On
 * success it broadcasts "suggestionDidFinish" and "_User".
 */
package com.cydetia.sfc.Suggestion;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Generic.ContainerObject;
import com.cydetia.sfc.Generic.GenericViewPagerActivity;
import com.cydetia.sfc.Generic.GenericViewPagerDetailFragment;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.Parse.LBParseObjectUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;
import java.util.List;

public class SuggestionActivity extends GenericViewPagerActivity {

    /**
     * -1 shows the full sequence of pages. Any other value is an index, 0 to 6, into the
     * identifier array of getFragmentsIdentifier.
     */
    private int mPageToShow = -1;
    public String mAction = null;
    public String mEventId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate so that the fields read by getFragmentsIdentifier
        // and prepareDetailFragment are already set for any override the superclass calls.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mPageToShow = extras.getInt("pageToShow", -1);
            mAction = extras.getString("action", null);
            mEventId = extras.getString("eventId", null);
        } else {
            mPageToShow = -1;
            mAction = null;
            mEventId = null;
        }

        super.onCreate(savedInstanceState);
        // Only single-page mode gets the toolbar, and setupToolbar also hides the page indicator.
        if (mPageToShow != -1) {
            setupToolbar();
        }
    }

    @SuppressWarnings("deprecation")
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setVisibility(View.VISIBLE);

        findViewById(R.id.indicator).setVisibility(View.GONE);

        // Android M (API 23) added Resources.getColor(int, Theme) and Context.getColor. Older
        // devices use the deprecated Resources calls, hence the SuppressWarnings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById(R.id.linear_layout).setBackgroundColor(getResources().getColor(R.color.background_list_color, null));
        } else {
            findViewById(R.id.linear_layout).setBackgroundColor(getResources().getColor(R.color.background_list_color));
        }

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable upArrow = getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    // SRC_ATOP keeps the arrow's shape and paints it in the action color, which
                    // the title text also uses.
                    upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
                toolbar.setTitleTextColor(getColor(R.color.action));
            } else {
                Drawable upArrow = getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
                toolbar.setTitleTextColor(getResources().getColor(R.color.action));
            }
        }
    }

    @Override
    protected GenericViewPagerDetailFragment getFragmentInstance(String identifier) {
        return new SuggestionFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_suggestion;
    }

    @Override
    protected String[] getFragmentsIdentifier() {
        // Each identifier is also a stored class name used to build the "favorite<identifier>s"
        // field; for example "Team" gives "favoriteTeams". The two pages containing "suggestion"
        // hold no favorites and are skipped when saving.
        String[] strings =  new String[] {"suggestionIntro", "Team",
                "Competition", "TVChannel",
                "Venue", "_User", "suggestionLast"};
        if (mPageToShow != -1) {
            // With pageToShow 5 the array becomes just {"_User"}. An index outside 0 to 6 throws
            // ArrayIndexOutOfBoundsException.
            strings = new String[]{strings[mPageToShow]};
        }

        return strings;
    }

    @Override
    protected void prepareDetailFragment(GenericViewPagerDetailFragment fragment) {
        // A page fragment's dataObject holds its identifier string, not a stored object.
        String identifier = (String) fragment.dataObject;

        // Without a logged-in user, the fragment's containerObject is left as it was.
        if (ParseUser.getCurrentUser() != null) {
            ContainerObject objectPassed = new ContainerObject();
            objectPassed.objectValues = new ArrayList<>();

            // In invite mode the list starts empty, so no user is preselected. Otherwise it is
            // seeded with the ids already stored in the matching favorites field.
            if (mAction == null || !mAction.equals("invite")) {
                if (ParseUser.getCurrentUser().getList("favorite" + identifier + "s") != null) {
                    for (ParseObject po : ParseUser.getCurrentUser().<ParseObject>getList("favorite" + identifier + "s")) {
                        objectPassed.objectValues.add(po.getObjectId());
                    }
                }
            }
            fragment.containerObject = objectPassed;
        }
    }

    public void saveButtonClicked (View v) {
        // The blocking, non-cancelable dialog is dismissed in the callbacks below, or at once when
        // no user is logged in.
        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);

        if (ParseUser.getCurrentUser() != null) {
            if (mAction != null && mAction.equals("invite")) {
                ArrayMap<String, Object> params = LBParseCloud.defaultArgs();
                params.put("fromUserId", ParseUser.getCurrentUser().getObjectId());
                // The invitees are the object ids selected on the "_User" page.
                params.put("toUsersIds", getFragmentForIdentifier("_User").containerObject.objectValues);
                params.put("eventId", mEventId);
                LBParseCloud.callFunctionInBackground("inviteUsersToEvent", params, pd, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object result, ParseException e) {
                        // This callback does not read e. Tracking, the "_User" and "EventInvite"
                        // broadcasts, dismissing and going back run the same way on success and
                        // failure.
                        MixpanelExtension.eventInvite(mEventId);

                        SFCPushBroadcastReceiver.sendBroadcast(SuggestionActivity.this, "_User");
                        SFCPushBroadcastReceiver.sendBroadcast(SuggestionActivity.this, "EventInvite");

                        pd.dismiss();
                        onBackPressed();
                    }
                }, true);
            } else {
                final ArrayList<ParseObject> added = new ArrayList<>();
                final ArrayList<ParseObject> removed = new ArrayList<>();

                // For each favorites page, pointers are rebuilt from the selected ids and diffed
                // against the stored list, then the field is overwritten locally. Nothing is sent
                // until saveInBackground below.
                for (String identifier : getFragmentsIdentifier()) {
                    if (!identifier.contains("suggestion")) {
                        GenericViewPagerDetailFragment frag = getFragmentForIdentifier(identifier);

                        if (frag != null && frag.containerObject != null && frag.containerObject.objectValues != null) {
                            ArrayList<ParseObject> finalValue = new ArrayList<>();
                            for (String objectId : frag.containerObject.objectValues) {
                                // createWithoutData makes a pointer holding only class and id,
                                // which is enough to store a reference and to compare by id.
                                ParseObject po = ParseObject.createWithoutData(identifier, objectId);
                                finalValue.add(po);
                            }
                            // The diff must run before put. Once put has run, getList returns the
                            // new list and nothing would be found added or removed.
                            fillAddedAndDeleted(added, removed, ParseUser.getCurrentUser().<ParseObject>getList("favorite" + identifier + "s"), finalValue);
                            ParseUser.getCurrentUser().put("favorite" + identifier + "s", finalValue);
                        }
                    }
                }

                // One save sends every changed favorites field together.
                ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // This exception can be raised even when the save succeeded,
                        // so fetch the user again and compare its favorites
                        if (e != null && e.getCode() == ParseException.OTHER_CAUSE && e.getMessage().equals("java.lang.ClassCastException: org.json.JSONObject$1 cannot be cast to java.util.Map")) {
                            // Only that exact OTHER_CAUSE message leads here. The user is fetched
                            // again by id, and the save counts as done only if each page's
                            // selection equals the fetched favorites for its class.
                            ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
                            userQuery.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                                @Override
                                public void done(ParseUser object, ParseException e) {

                                    // When the activity is already closing, all UI work here is
                                    // skipped, including dismissing the dialog.
                                    if (!isFinishing()) {
                                        pd.dismiss();
                                        if (e != null) {
                                            SFC.showError(SuggestionActivity.this, getString(R.string.common_error_message));
                                        } else {
                                            // isTheSame starts true and is AND-ed per page, so a
                                            // single mismatching page reports an error even if the
                                            // others matched.
                                            boolean isTheSame = true;
                                            for (String identifier : getFragmentsIdentifier()) {
                                                if (!identifier.contains("suggestion")) {
                                                    GenericViewPagerDetailFragment frag = getFragmentForIdentifier(identifier);

                                                    if (frag != null && frag.containerObject != null && frag.containerObject.objectValues != null) {
                                                        ArrayList<ParseObject> finalValue = new ArrayList<>();
                                                        for (String objectId : frag.containerObject.objectValues) {
                                                            ParseObject po = ParseObject.createWithoutData(identifier, objectId);
                                                            finalValue.add(po);
                                                        }
                                                        isTheSame &= LBParseObjectUtils.areTwoArrayTheSame(finalValue, User.favoritesForClassName(object, identifier));
                                                    }
                                                }
                                            }

                                            if (!isTheSame) {
                                                SFC.showError(SuggestionActivity.this, getString(R.string.common_error_message));
                                            } else {
                                                // Analytics use the added and removed lists that
                                                // were filled before the save was sent.
                                                MixpanelExtension.favoritesAdd(added);
                                                MixpanelExtension.favoritesRemove(removed);

                                                SFCPushBroadcastReceiver.sendBroadcast(SuggestionActivity.this, "suggestionDidFinish");
                                                SFCPushBroadcastReceiver.sendBroadcast(SuggestionActivity.this, "_User");

                                                // A single page returns to the screen that opened
                                                // it. The full flow opens HomeActivity with the
                                                // current user's id instead.
                                                if (mPageToShow != -1) {
                                                    onBackPressed();
                                                } else {
                                                    Intent intent = new Intent(SuggestionActivity.this, HomeActivity.class);
                                                    intent.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.dim_in, R.anim.dim_out);
                                                }
                                            }

                                        }
                                    }
                                }
                            });
                        } else {
                            // This is the normal path. With no error, the same success steps as
                            // the refetch branch run. Any other error shows the generic message
                            // and keeps the screen open.
                            if (!isFinishing()) {
                                pd.dismiss();
                                if (e == null) {
                                    MixpanelExtension.favoritesAdd(added);
                                    MixpanelExtension.favoritesRemove(removed);

                                    SFCPushBroadcastReceiver.sendBroadcast(SuggestionActivity.this, "suggestionDidFinish");
                                    SFCPushBroadcastReceiver.sendBroadcast(SuggestionActivity.this, "_User");

                                    if (mPageToShow != -1) {
                                        onBackPressed();
                                    } else {
                                        Intent intent = new Intent(SuggestionActivity.this, HomeActivity.class);
                                        intent.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.dim_in, R.anim.dim_out);
                                    }
                                } else {
                                    SFC.showError(SuggestionActivity.this, getString(R.string.common_error_message));
                                }
                            }
                        }
                    }
                });
            }
        } else {
            pd.dismiss();
        }
    }

    /**
     * Compares two pointer lists by object id, appending to added those only in newArray and to
     * removed those only in oldArray. The output lists are appended to, never cleared, so calls
     * for several pages accumulate into one pair. Example: old {A, B} and new {B, C} give added
     * {C} and removed {A}.
     */
    public static void fillAddedAndDeleted (ArrayList<ParseObject> added, ArrayList<ParseObject> removed, List<ParseObject> oldArray, ArrayList<ParseObject> newArray) {
        // A null or empty old list makes every new item added. Otherwise an empty or null new list
        // makes every old item removed.
        if (oldArray == null || oldArray.size() == 0) {
            added.addAll(newArray);
        } else if (newArray == null || newArray.size() == 0) {
            removed.addAll(oldArray);
        } else {
            // Find removed
            for (ParseObject prevFs : oldArray) {
                // The inner scan runs to the end without breaking early. A duplicate id in
                // oldArray that is absent from newArray is reported once per occurrence.
                boolean contains = false;
                for (ParseObject newFs : newArray) {
                    if (prevFs.getObjectId().equals(newFs.getObjectId())) {
                        contains = true;
                    }
                }
                if (!contains) {
                    removed.add(prevFs);
                }
            }

            // Find added
            for (ParseObject newFs : newArray) {
                boolean contains = false;
                for (ParseObject prevFs : oldArray) {
                    if (prevFs.getObjectId().equals(newFs.getObjectId())) {
                        contains = true;
                    }
                }
                if (!contains) {
                    added.add(newFs);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Only single-page mode closes with the slide-down exit; the full flow keeps the default
        // transition.
        if (mPageToShow != -1) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.suggestion_save_action, menu);

        // In invite mode the save item is relabelled and shown only while at least one user is
        // selected on the "_User" page.
        if (mAction != null && mAction.equals("invite")) {
            menu.findItem(R.id.action_save).setTitle(getString(R.string.host_an_event_action_invite));
            menu.findItem(R.id.action_save).setVisible(getFragmentForIdentifier("_User").containerObject.objectValues.size() > 0);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_save:
                // saveButtonClicked never reads its View argument, so null is passed.
                saveButtonClicked(null);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
