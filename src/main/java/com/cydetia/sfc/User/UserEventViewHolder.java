/*
 * Binds one event row of a user's event list, picking one of three layouts from the event's match.
 * No match gives a 'load more' row, and a match without team1Object gives a 'no participation'
 * message row. Any other match gives a full row with teams, a place line and a date. The place
 * line bolds the host or venue name. Whether the match starts after now, and whether the event's
 * host is the profile user held in mUser, decide the texts, the icon and whether the row stays
 * clickable.
 */
package com.cydetia.sfc.User;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.OverrideBehavior.CustomTypefaceSpan;

import java.util.Date;

/**
 * Every view reference may be null, since the list can inflate different item layouts, so each
 * binding step checks its view first.
 */
public class UserEventViewHolder extends SNCellHolder<Event> {

    private TextView mDescription;
    private TextView mPlace;
    private TextView mDate;
    private ImageView mImage;

    /**
     * Pointer to the profile owner; only its object id is read, to tell whether an event's host is
     * this user.
     */
    private ParseUser mUser;

    public UserEventViewHolder(View itemView, ParseUser user) {
        super(itemView, false);
        this.mUser = user;
        this.initViews(itemView);
    }

    private void initViews(View itemView) {
        this.mImage = itemView.findViewById(R.id.image);
        this.mDescription = itemView.findViewById(R.id.description);
        this.mPlace = itemView.findViewById(R.id.place);
        this.mDate = itemView.findViewById(R.id.date);
    }

    /**
     * Holders are recycled, so each branch sets the visibility of every view it touches. Without
     * this, a row reused from another branch would keep that branch's visibility and icon.
     */
    @Override
    public void onBindViewHolder(Context context, final Event event) {
        if (event.match() == null) {
            // This case corespond to a 'load more' cell
            if (this.mDescription != null) {
                this.mDescription.setText(R.string.common_load_more);
            }
            if (this.mDate != null) {
                this.mDate.setVisibility(View.GONE);
            }
            if (this.mPlace != null) {
                this.mPlace.setVisibility(View.GONE);
            }
            if (this.mImage != null) {
                this.mImage.setVisibility(View.GONE);
            }
        } else if (event.match().team1Object() == null) {
            // This case corespond to a 'no participation' cell
            if (this.mDescription != null) {
                // A future match picks between the hosted and away message by comparing host and
                // profile ids. A past match always gets the past message.
                if (event.match().date().after(new Date())) {
                    if (event.hasHost() && event.host().getObjectId().equals(this.mUser.getObjectId())) {
                        this.mDescription.setText(R.string.user_profil_events_no_hosted_match);
                    } else {
                        this.mDescription.setText(R.string.user_profil_events_no_away_match);
                    }
                } else {
                    this.mDescription.setText(R.string.user_profil_events_no_past_match);
                }
            }
            if (this.mDate != null) {
                this.mDate.setVisibility(View.GONE);
            }
            if (this.mPlace != null) {
                this.mPlace.setVisibility(View.GONE);
            }
            if (this.mImage != null) {
                this.mImage.setVisibility(View.GONE);
            }
            // Message rows drop the click listener and the ripple overlay, so they do not react
            // like real events.
            if (mMaterialRippleLayout != null) {
                mMaterialRippleLayout.setOnClickListener(null);

                mMaterialRippleLayout.setRippleOverlay(false);
            }
        } else {
            // A future match gets the overlay turned back on. A past match loses both listener and
            // overlay, as message rows do.
            if (mMaterialRippleLayout != null) {
                if (event.match().date().after(new Date())) {
                    mMaterialRippleLayout.setRippleOverlay(true);
                } else {
                    mMaterialRippleLayout.setOnClickListener(null);
                    mMaterialRippleLayout.setRippleOverlay(false);

                }
            }
            if (this.mImage != null) {
                if (event.match().date().after(new Date())) {
                    this.mImage.setVisibility(View.VISIBLE);
                    // Icon for a future match: at_home when the profile user hosts, at_host when
                    // someone else hosts, at_venue when there is no host.
                    if (event.hasHost()) {
                        if (event.host().getObjectId().equals(this.mUser.getObjectId())) {
                            this.mImage.setImageResource(R.mipmap.at_home);
                        } else {
                            this.mImage.setImageResource(R.mipmap.at_host);
                        }
                    } else {
                        this.mImage.setImageResource(R.mipmap.at_venue);
                    }
                } else {
                    this.mImage.setVisibility(View.GONE);
                }
            }
            String place_t = "";
            String place;
            if (event.hasHost()) {
                place_t = context.getString(R.string.event_detail_at_host);
                place = User.pseudo(event.host());
            } else {
                place_t += context.getString(R.string.event_detail_at_venue);
                place = event.venue().name();
            }

            // The label and the name are joined by one space. The span starts just after that
            // space and runs to the end. For example, label "At" and name "Bob" give "At Bob",
            // with the span covering offsets 3 to 6.
            SpannableString place_string = new SpannableString(place_t+" "+place);

            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan("", Typefaces.get(context, "fonts/novaB.otf"));

            place_string.setSpan(typefaceSpan, place_t.length() + 1, place_t.length() + 1 + place.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            if (this.mDescription != null) {
                this.mDescription.setText(event.match().teamNames());
            }
            if (this.mPlace != null) {
                this.mPlace.setText(place_string);
                this.mPlace.setVisibility(View.VISIBLE);
            }
            if (this.mDate != null) {
                this.mDate.setText(event.match().dayDescription(context));
                this.mDate.setVisibility(View.VISIBLE);
            }
        }
    }
}
