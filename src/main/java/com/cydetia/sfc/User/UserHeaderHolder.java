/*
 * Binds a section header in a list of a user's favourites or events: the title depends on the
 * item's type and on whether the profile belongs to the logged-in user. On that user's own
 * non-event sections an add button opens the matching add or suggestion screen. mUserId, fixed at
 * construction, names the profile owner; nothing is bound when no user is logged in.
 */
package com.cydetia.sfc.User;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.parse.ParseUser;
import com.cydetia.sfc.Add.AddActivity;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.TVChannel.TVPackage;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;
import com.cydetia.sfc.Venue.Venue;

import java.util.Date;

public class UserHeaderHolder extends SNViewHolder<LBParseObject> {
    private TextView headerTitle;
    private MaterialRippleLayout editMRL;
    private ImageView add;
    /**
     * The profile owner's objectId; null is treated as the logged-in user's own profile.
     */
    private String mUserId;
    private TextView addText;
    /**
     * Debounce for the add button, cleared 1000 ms after a click.
     */
    private Boolean alreadyClicked = false;

    public UserHeaderHolder(View itemView, String userId) {
        super(itemView);

        headerTitle = (TextView) itemView.findViewById(R.id.headerTitle);
        editMRL = (MaterialRippleLayout) itemView.findViewById(R.id.materialLayout);
        add = (ImageView) itemView.findViewById(R.id.add);
        addText = (TextView) itemView.findViewById(R.id.add_text);
        mUserId = userId;
    }

    @Override
    public void onBindViewHolder(final Context context, final LBParseObject lbParseObject) {

        if (ParseUser.getCurrentUser() != null) {
            // Example: logged-in id "a1" with mUserId "a1" gives true and the "my favourites"
            // titles, while mUserId "b2" gives the third-person titles; a null id on either side
            // also counts as the user's own profile.
            Boolean isMe = ParseUser.getCurrentUser().getObjectId() == null || mUserId == null || mUserId.equals(ParseUser.getCurrentUser().getObjectId());

            if (headerTitle != null) {
                if (lbParseObject instanceof Team) {
                    headerTitle.setText(isMe ? R.string.user_profil_my_favorite_teams : R.string.user_profil_favorite_teams_title);
                } else if (lbParseObject instanceof Competition) {
                    headerTitle.setText(isMe ? R.string.user_profil_my_favorite_competitions : R.string.user_profil_favorite_competitions_title);
                } else if (lbParseObject instanceof Venue) {
                    headerTitle.setText(isMe ? R.string.user_profil_my_favorite_venues_title : R.string.user_profil_favorite_venues_title);
                } else if (lbParseObject instanceof TVPackage) {
                    headerTitle.setText(isMe ? R.string.user_profil_my_favorite_tvpackages : R.string.user_profil_favorite_tvpackages_title);
                } else if (lbParseObject instanceof Event) {

                    Event event = (Event) lbParseObject;

                    // Events split three ways: a past match date gives the past title; otherwise
                    // the home title when the event's host is the profile owner (mUserId, or the
                    // logged-in user when mUserId is null), and the away title for any other host
                    // or none.
                    if (event.match().date().after(new Date())) {
                        if (event.hasHost() && event.host().getObjectId().equals(mUserId != null ? mUserId : ParseUser.getCurrentUser().getObjectId())) {
                            headerTitle.setText(R.string.user_profil_events_home_title);
                        } else {
                            headerTitle.setText(R.string.user_profil_events_away_title);
                        }
                    } else {
                        headerTitle.setText(R.string.user_profil_events_past_title);
                    }
                }
            }

            if (editMRL != null) {
                // Adding is offered only on the user's own profile and never for event sections.
                if (isMe && !(lbParseObject instanceof Event)) {
                    if (add != null) {
                        // The add icon is tinted with the action colour before it is shown.
                        add.setImageDrawable(LBImageUtils.changeDrawableColor(context, add.getDrawable(), R.color.action));
                        add.setVisibility(View.VISIBLE);
                    }
                    if (addText != null)
                        addText.setVisibility(View.VISIBLE);
                    editMRL.setRippleOverlay(true);
                    editMRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!alreadyClicked)
                            {
                                alreadyClicked = true;

                                // Teams and competitions both open AddActivity on the country
                                // step, told apart by forCompetition; venues open
                                // SuggestionActivity and TV packages open AddActivity for
                                // "tvpackage". The context must be an AppCompatActivity for the
                                // transition cast.
                                if (lbParseObject instanceof Team) {
                                    Intent intent = new Intent(context, AddActivity.class);
                                    Bundle b1 = new Bundle();
                                    b1.putString("parseObjectToAdd", "country");
                                    b1.putBoolean("forCompetition", false);
                                    intent.putExtras(b1);
                                    context.startActivity(intent);
                                    ((AppCompatActivity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                                } else if (lbParseObject instanceof Competition) {
                                    Intent intent = new Intent(context, AddActivity.class);
                                    Bundle b1 = new Bundle();
                                    b1.putString("parseObjectToAdd", "country");
                                    b1.putBoolean("forCompetition", true);
                                    intent.putExtras(b1);
                                    context.startActivity(intent);
                                    ((AppCompatActivity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                                } else if (lbParseObject instanceof Venue) {
                                    Intent intent = new Intent(context, SuggestionActivity.class);
                                    Bundle b1 = new Bundle();
                                    b1.putInt("pageToShow", 4);
                                    intent.putExtras(b1);
                                    context.startActivity(intent);
                                    ((AppCompatActivity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                                } else if (lbParseObject instanceof TVPackage) {
                                    Intent intent = new Intent(context, AddActivity.class);
                                    Bundle b1 = new Bundle();
                                    b1.putString("parseObjectToAdd", "tvpackage");
                                    b1.putBoolean("doneVisible", true);
                                    intent.putExtras(b1);
                                    context.startActivity(intent);
                                    ((AppCompatActivity) context).overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                                }
                                // The flag is reset after 1000 ms even when the item matched none
                                // of the branches and nothing opened.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        alreadyClicked = false;
                                    }
                                }, 1000);
                            }
                        }
                    });
                } else {
                    // This branch undoes everything set above, so a holder rebound from the user's
                    // own section to someone else's or to events shows no button and ignores
                    // clicks.
                    if (add != null)
                        add.setVisibility(View.GONE);
                    if (addText != null)
                        addText.setVisibility(View.GONE);
                    editMRL.setRippleOverlay(false);
                    editMRL.setOnClickListener(null);
                }
            }
        }
    }
}
