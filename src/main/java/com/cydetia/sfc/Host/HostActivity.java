/*
 * Screen that creates a hosted event for a match or edits an existing one. onCreate binds the
 * views, wires the team toggles, the address picker and the match search, and preloads state from
 * the object that ActivityObjectPasserManager stores under the intent's "objectId": an Event puts
 * the screen in edit mode, while a Match only preselects that match. The chosen address and its
 * coordinates live in the "SFC" shared preferences under the lastHost keys, which refreshAddress
 * and updateOrCreate read back. onResume redraws the screen, so results from the picker or the
 * search appear on return. The create or edit menu action validates the input, then calls a Parse
 * cloud function and closes the screen on success.
 */
package com.cydetia.sfc.Host;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.Match.Match;
import com.cydetia.sfc.Match.MatchViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Search.SearchActivity;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.Cache.ActivityObjectPasserManager;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HostActivity extends LBActivity {
    // Native Variable
    private int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    /**
     * onActivityResult tells the place picker and match search results apart by these two distinct
     * codes.
     */
    private int MATCH_REQUEST_CODE = 2;
    /**
     * A plain RadioButton stays checked when it is clicked again, so these flags hold the wanted
     * state and each click flips it; every place that checks a radio in code sets the matching
     * flag too, keeping both in step.
     */
    private Boolean mRadioChecked1 = false;
    private Boolean mRadioChecked2 = false;
    /**
     * Shared debounce for the address and match buttons: after a tap, further taps on either are
     * ignored until a Handler clears the flag 1000 ms later.
     */
    private Boolean alreadyClicked = false;

    /**
     * Selected match; null shows the "no match" placeholder and blocks create and edit.
     */
    private Match mMatch;
    private Place mPlace;
    /**
     * Non-null only in edit mode; it switches the menu, skips the auto-check of followed teams,
     * adds eventId to the cloud arguments and stops the jump to EventActivity after saving.
     */
    private Event mEvent;

    // Layout Component
    private View mMatchLayout;
    private View mNoMatchLayout;
    private View mShareLayout;

    private TextView mAddress;
    private MaterialRippleLayout mAddressMRL;
    private MaterialRippleLayout mMatchMRL;
    private MaterialRippleLayout mNoMatchMRL;

    // Cells
    private MatchViewHolder mMatchViewHolder;

    private ImageView mTeam1Image;
    private TextView mTeam1Name;
    private RadioButton mRadioTeam1;

    private ImageView mTeam2Image;
    private TextView mTeam2Name;
    private RadioButton mRadioTeam2;

    private EditText mDescription;

    protected int getLayout() {

        return R.layout.activity_host;
    }

    protected String getToolbarTitle() {

        return getString(R.string.host_an_event_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        // Bind Layout Component
        mMatchLayout = findViewById(R.id.matchLayout);
        mNoMatchLayout = findViewById(R.id.noMatchLayout);
        mShareLayout = findViewById(R.id.shareLayout);

        mAddress = (TextView) findViewById(R.id.address);

        mAddressMRL = (MaterialRippleLayout) findViewById(R.id.addressMRL);
        mMatchMRL = (MaterialRippleLayout) findViewById(R.id.materialLayout);
        mNoMatchMRL = (MaterialRippleLayout) findViewById(R.id.noMatchMRL);

        // Cell View Holder
        mMatchViewHolder = new MatchViewHolder(mMatchLayout);

        // Bind Layout Component
        mRadioTeam1 = (RadioButton) findViewById(R.id.radioTeam1);
        mTeam1Image = (ImageView) findViewById(R.id.hostTeam1Image);
        mTeam1Name = (TextView) findViewById(R.id.hostTeam1Title);

        mRadioTeam2 = (RadioButton) findViewById(R.id.radioTeam2);
        mTeam2Image = (ImageView) findViewById(R.id.hostTeam2Image);
        mTeam2Name = (TextView) findViewById(R.id.hostTeam2Title);

        mDescription = (EditText) findViewById(R.id.editDescription);

        // RadioButton Click Listener
        mRadioTeam1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle the checked state
                mRadioChecked1 = !mRadioChecked1;
                mRadioTeam1.setChecked(mRadioChecked1);
            }
        });

        mRadioTeam2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the checked state
               mRadioChecked2 = !mRadioChecked2;
                mRadioTeam2.setChecked(mRadioChecked2);
            }
        });


        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Separate back arrow android method
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Context.getColor(int) needs API 23, so newer versions use the Context calls and
                // older ones the Resources variants; in both paths the back arrow is tinted with
                // the action color through SRC_ATOP.
                Drawable upArrow = getDrawable(R.mipmap.back_arrow);
                if (upArrow != null)
                {
                    upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            else
            {
                Drawable upArrow = getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrow != null)
                {
                    upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }

            // The default action bar title is cleared so that only the custom toolbar_title
            // TextView shows getToolbarTitle().
            getSupportActionBar().setTitle(null);
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
            toolbarTitle.setText(getToolbarTitle());
        }

        // Set Address Callback
        mAddressMRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Debounce guard, so a fast double tap does not open two pickers.
                if (!alreadyClicked)
                {
                    alreadyClicked = true;
                    try {
                        Intent intent;
                        // From Lollipop on, the full PlacePicker opens; older versions get the
                        // autocomplete overlay with a type filter. Both use the same request code,
                        // and onActivityResult reads either result with PlacePicker.getPlace.
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                            intent = new PlacePicker.IntentBuilder().build(HostActivity.this);
                            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                        }
                        else
                        {
                            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                                    .setTypeFilter(2)
                                    .build();

                            intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_OVERLAY)
                                    .setFilter(typeFilter)
                                    .build(HostActivity.this);

                            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
                        }
                    } catch (GooglePlayServicesRepairableException |
                            GooglePlayServicesNotAvailableException e) {
                        // When Play Services is missing or needs repair, nothing opens and the
                        // exception is only printed.
                        e.printStackTrace();
                    }

                    // The flag is cleared after one second whether or not an activity was started,
                    // so the button becomes usable again.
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

        // Set Match Callback
        View.OnClickListener matchCallback = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alreadyClicked)
                {
                    alreadyClicked = true;

                    // Opens the search restricted to matches, with goNext false, and waits for a
                    // result under MATCH_REQUEST_CODE; the match comes back as an objectId extra.
                    Intent intent = new Intent(HostActivity.this, SearchActivity.class);
                    Bundle b1 = new Bundle();
                    b1.putString("parseObjectToSearch", "match");
                    b1.putBoolean("goNext", false);
                    intent.putExtras(b1);
                    startActivityForResult(intent, MATCH_REQUEST_CODE);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        };

        // The filled match cell and the empty placeholder open the same search, so the user can
        // pick a match or change it.
        mMatchMRL.setOnClickListener(matchCallback);
        mNoMatchMRL.setOnClickListener(matchCallback);

        // Check if Event
        if (ActivityObjectPasserManager.getInstance().getParseObject(getIntent().getStringExtra("objectId")) != null
                && ActivityObjectPasserManager.getInstance().getParseObject(getIntent().getStringExtra("objectId")) instanceof Event) {
            // Edit mode: the passed Event fills the description from its tagline and marks as
            // checked each team that is both in its communities and one of its match's two teams;
            // teams matching neither are ignored.
            mEvent = (Event) ActivityObjectPasserManager.getInstance().getParseObject(getIntent().getStringExtra("objectId"));
            mDescription.setText(mEvent.tagline());
            if (mEvent.comunities() != null) {
                for (Team team : mEvent.comunities()) {
                    if (team.getObjectId().equals(mEvent.match().team1Object().getObjectId())) {
                        mRadioChecked1 = true;
                        mRadioTeam1.setChecked(true);
                    } else if (team.getObjectId().equals(mEvent.match().team2Object().getObjectId())) {
                        mRadioChecked2 = true;
                        mRadioTeam2.setChecked(true);
                    }
                }
            }
            // mEvent is already set here, so setMatch skips checking the user's favorite teams and
            // keeps the event's own choice.
            setMatch(mEvent.match());
            // Change Address
            SharedPreferences.Editor editor = getSharedPreferences("SFC", Context.MODE_PRIVATE).edit();
            // The event's venue address and coordinates overwrite the stored last address, so
            // refreshAddress shows them and an edit sends them unless the user picks a new place.
            editor.putString("lastHostAddress", mEvent.venue().address());
            editor.putFloat("lastHostLongitude", (float)mEvent.geoLoc().getLongitude());
            editor.putFloat("lastHostLatitude", (float)mEvent.geoLoc().getLatitude());
            editor.apply();
        }
        // Check if Match
        else if (ActivityObjectPasserManager.getInstance().getParseObject(getIntent().getStringExtra("objectId")) != null
        && ActivityObjectPasserManager.getInstance().getParseObject(getIntent().getStringExtra("objectId")) instanceof Match) {
            // A passed Match only preselects the match, and because mEvent is null setMatch also
            // checks the teams the user follows; with neither object the screen starts empty.
            Match match = (Match) ActivityObjectPasserManager.getInstance().getParseObject(getIntent().getStringExtra("objectId"));
            setMatch(match);
        }

        MixpanelExtension.pageOpening("Host Event");
    }

    /**
     * The followed teams are auto-checked only when the match differs from the current one by
     * objectId and no event is being edited. It only ever sets checks and never clears radios
     * already checked. Example: with match A selected, choosing match B whose team1 the user
     * follows checks radio 1.
     */
    private void setMatch(Match match) {
        if (match != null) {
            if (mMatch == null || !mMatch.getObjectId().equals(match.getObjectId())) {
                // Auto check the teams I already follow
                if (mEvent == null) {
                    if (User.isFavorite(ParseUser.getCurrentUser(), match.team1Object())) {
                        mRadioChecked1 = true;
                        mRadioTeam1.setChecked(true);
                    }
                    if (User.isFavorite(ParseUser.getCurrentUser(), match.team2Object())) {
                        mRadioChecked2 = true;
                        mRadioTeam2.setChecked(true);
                    }
                }
            }
        }
        // Assigned even when match is null, so a null argument clears the selection.
        mMatch = match;
    }

    @Override
    protected void onResume() {
        // onActivityResult runs before onResume, so a place or match picked in another activity is
        // drawn here on return.
        super.onResume();

        // Refresh layout
        refreshLayout();
        refreshAddress();
    }

    private void refreshLayout()
    {
        // With a match, the match cell and the share section show and the placeholder hides;
        // without one, only the placeholder shows.
        if (mMatch != null)
        {
            refreshMatch();
            mMatchLayout.setVisibility(View.VISIBLE);
            mNoMatchLayout.setVisibility(View.GONE);
            mShareLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mMatchLayout.setVisibility(View.GONE);
            mNoMatchLayout.setVisibility(View.VISIBLE);
            mShareLayout.setVisibility(View.GONE);
        }
    }

    private void refreshMatch()
    {
        // Reuses the list cell holder to draw the match summary, then fills the two team rows
        // beside the radios.
        mMatchViewHolder.onBindViewHolder(this, mMatch);

        // Bind match informations
        mTeam1Name.setText(mMatch.team1Name());
        if (mMatch.team1SmallPicture() != null) {
            Glide.with(this).load(mMatch.team1SmallPicture().getUrl()).into(mTeam1Image);
        } else {
            // With no team picture, the image is cleared so an image from the previously selected
            // match does not stay on screen.
            mTeam1Image.setImageBitmap(null);
        }

        mTeam2Name.setText(mMatch.team2Name());
        if (mMatch.team2SmallPicture() != null) {
            Glide.with(this).load(mMatch.team2SmallPicture().getUrl()).into(mTeam2Image);
        } else {
            mTeam2Image.setImageBitmap(null);
        }
    }

    private void refreshAddress()
    {
        // Load last address
        String lastAddress = getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastHostAddress", null);
        // Because the address is kept in preferences, a value from an earlier hosting session is
        // shown until a new one is picked; otherwise a prompt is shown.
        if (lastAddress != null)
        {
            mAddress.setText(lastAddress);
        }
        else
        {
            mAddress.setText(getString(R.string.host_an_event_enter_your_address));
        }
    }

    // Create toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (mEvent == null)
        {
            // Create mode inflates the menu holding action_create, and edit mode the one holding
            // action_edit.
            getMenuInflater().inflate(R.menu.menu_create, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_edit, menu);
        }
        return true;
    }

    // Override toolbar button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The back arrow goes through onBackPressed so it gets the same slide-down exit.
                onBackPressed();
                return true;

            case R.id.action_create:

                // Create needs a stored address and a match; description and team checks are
                // optional.
                String lastAddress = getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastHostAddress", null);
                if (lastAddress != null && mMatch != null)
                {
                    updateOrCreate("createUserEvent");

                }
                else
                {
                    SFC.showError(this, getString(R.string.host_an_event_please_fill_everything));
                }
                break;

            case R.id.action_edit:

                // Edit also needs the event being edited, since its id goes into the arguments.
                String lastAddress2 = getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastHostAddress", null);
                if (lastAddress2 != null && mMatch != null && mEvent != null)
                {
                    updateOrCreate("updateUserEvent");

                }
                else
                {
                    SFC.showError(this, getString(R.string.host_an_event_please_fill_everything));
                }
                break;
        }
        // The create and edit cases break and fall through to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    private void updateOrCreate(String parseFunctionName)
    {
        // Modal, non-cancelable progress dialog, handed to the cloud call below.
        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);
        pd.show();

        // Get teams ids
        ArrayList<String> teamsIds = new ArrayList<>();
        // Ids of the checked teams, read from the radios themselves, with zero to two entries;
        // both checked gives [team1 id, team2 id], none gives an empty list.
        if (mRadioTeam1.isChecked()) {
            teamsIds.add(mMatch.team1Object().getObjectId());
        }
        if (mRadioTeam2.isChecked()) {
            teamsIds.add(mMatch.team2Object().getObjectId());
        }

        // eventId is only added when editing. The coordinates come from preferences as floats,
        // defaulting to 0, but both writers store the address and the coordinates together, and
        // the menu checks require the address, so the defaults are not reached through the menu.
        // Floats keep about seven significant digits, so 48.8566138 becomes about 48.85661.
        Map<String, Object> args = LBParseCloud.defaultArgs();
        if (mEvent != null)
        {
            args.put("eventId", mEvent.getObjectId());
        }
        args.put("latitude", getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastHostLatitude", 0));
        args.put("longitude", getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastHostLongitude", 0));
        args.put("userId", ParseUser.getCurrentUser().getObjectId());
        args.put("description", mDescription.getText().toString());
        args.put("teamsIds", teamsIds);
        args.put("matchId", mMatch.getObjectId());

        // On success the returned map's "event" entry is read as an Event and this screen
        // finishes; only in create mode does it open EventActivity for the new event's id. On
        // error nothing further happens in this callback.
        LBParseCloud.callFunctionInBackground(parseFunctionName, args, pd, new FunctionCallback<HashMap<String, Object>>() {

            @Override
            public void done(HashMap<String, Object> object, ParseException e) {
                if (e == null) {

                    MixpanelExtension.eventCreation((Event) object.get("event"));

                    finish();
                    if (mEvent == null)
                    {
                        Intent intent = new Intent(HostActivity.this, EventActivity.class);
                        intent.putExtra("objectId", ((Event) object.get("event")).getObjectId());
                        startActivity(intent);
                    }
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                }
            }
        }, true);
    }

    @Override
    public void onBackPressed() {
        // Closes with a slide-down exit while the revealed screen stays in place.
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE )
        {
            // A cancelled picker leaves the previous address and coordinates unchanged.
            if (resultCode == RESULT_OK) {
                mPlace = PlacePicker.getPlace(this, data);
                // The picked address is shown now and saved with its coordinates to preferences,
                // where updateOrCreate reads them.
                mAddress.setText(mPlace.getAddress());

                // Save it in Sharedpreferences
                SharedPreferences.Editor editor = getSharedPreferences("SFC", Context.MODE_PRIVATE).edit();
                editor.putString("lastHostAddress", mPlace.getAddress().toString());
                editor.putFloat("lastHostLongitude", (float)mPlace.getLatLng().longitude);
                editor.putFloat("lastHostLatitude", (float)mPlace.getLatLng().latitude);
                editor.apply();
            }
        }
        else if (requestCode == MATCH_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK) {
                // The search returns the chosen match's objectId; the match object itself is read
                // from ActivityObjectPasserManager, and onResume then redraws it.
                Match match = (Match) ActivityObjectPasserManager.getInstance().getParseObject(data.getStringExtra("objectId"));
                setMatch(match);
            }
        }
    }

}
