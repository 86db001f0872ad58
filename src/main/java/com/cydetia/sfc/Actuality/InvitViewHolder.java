/*
 * Binds one event invitation into a list cell: the host's avatar, a styled sentence made of the
 * host's pseudo, the invitation phrase, the match teams and its day, the invite date, and accept
 * and ignore buttons. Each button sends the current user and event ids to a Parse cloud function
 * through LBParseCloud, shows a modal progress dialog that is handed to that call, and logs a
 * Mixpanel event only when the call returns no error. Both buttons share one alreadyClicked flag
 * per holder, so a tap on either one blocks further taps on both for one second. The views are
 * looked up once in the constructor and reused on every bind.
 */
package com.cydetia.sfc.Actuality;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.parse.FunctionCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.cydetia.sfc.Event.EventInvite;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.OverrideBehavior.CustomTypefaceSpan;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import de.hdodenhof.circleimageview.CircleImageView;

public class InvitViewHolder extends SNCellHolder<EventInvite> {

    private CircleImageView mUserImage;
    private TextView mDescription;
    private TextView mDate;
    private TextView mAccept;
    private TextView mIgnore;
    /**
     * Shared by the accept and ignore listeners. A Handler clears it 1000 ms after a tap, whether
     * or not the cloud call has finished. The holder is reused for other invites, so a rebind
     * within that second still sees the flag set.
     */
    private Boolean alreadyClicked = false;


    /********************/
    /* Public Methods   */
    /********************/

    public InvitViewHolder(View v) {
        super(v, false);
        initViews(v);
    }


    /********************/
    /* Private Methods  */
    /********************/

    private void initViews(View v) {
        mUserImage = (CircleImageView) v.findViewById(R.id.userImage);
        mDescription = (TextView) v.findViewById(R.id.description);
        mDate = (TextView) v.findViewById(R.id.date);
        mAccept = (TextView) v.findViewById(R.id.accept);
        mIgnore = (TextView) v.findViewById(R.id.ignore);
    }


    /***********************/
    /* SNCellHolder Method */
    /***********************/

    @Override
    public void onBindViewHolder(final Context context, final EventInvite eventInvite) {
        // The avatar view may be missing from the layout. When it exists, the host's profile
        // picture is loaded with Glide, and the bundled avatar is shown when the host has none.
        if (mUserImage != null) {
            if (User.getProfilePicture(eventInvite.host()) != null) {
                Glide.with(context).load(User.getProfilePicture(eventInvite.host())).into(mUserImage);
            } else {
                mUserImage.setImageResource(R.mipmap.avatar);
            }
        }

        String pseudo = User.pseudo(eventInvite.host());
        String inviteYou = context.getString(R.string.editorial_home_invitations_invite_you);
        String match = eventInvite.event().match().teamNames();
        String day = eventInvite.event().match().dayDescription(context);

        // The text is always pseudo, space, phrase, space, match, space, day, and the span offsets
        // below assume these single-space separators. Example: pseudo "Tom" (3 chars) and a phrase
        // of 14 chars give bold and primary colour on 0..3, the "at" colour on 4..18, and bold and
        // primary colour again from 19 to the end.
        SpannableString sstr = new SpannableString(pseudo + " " + inviteYou + " " + match + " " + day);
        sstr.setSpan(new CustomTypefaceSpan("", Typefaces.get(context, "fonts/novaB.otf")), 0, pseudo.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sstr.setSpan(new CustomTypefaceSpan("", Typefaces.get(context, "fonts/novaB.otf")), pseudo.length() + 1 + inviteYou.length() + 1, sstr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // Context.getColor exists only from API 23. Older versions use Resources.getColor, and
        // both branches apply the same three colour spans.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sstr.setSpan(new ForegroundColorSpan(context.getColor(R.color.primary)), 0, pseudo.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(context.getColor(R.color.at)), pseudo.length() + 1, pseudo.length() + 1 + inviteYou.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(context.getColor(R.color.primary)), pseudo.length() + 1 + inviteYou.length() + 1, sstr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            sstr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary)), 0, pseudo.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.at)), pseudo.length() + 1, pseudo.length() + 1 + inviteYou.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            sstr.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary)), pseudo.length() + 1 + inviteYou.length() + 1, sstr.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        mDescription.setText(sstr);
        mDate.setText(eventInvite.date());

        if (mAccept != null) {
            // The listener is set again on every bind so that it captures the invite currently
            // shown in the cell.
            mAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;

                        // An indeterminate dialog that cannot be cancelled. It is passed into
                        // callFunctionInBackground, and nothing in this class dismisses it.
                        final ProgressDialog pd = ProgressDialog.show(context, null,
                                context.getString(R.string.common_loading), true, false);

                        ArrayMap<String, Object> parameters = LBParseCloud.defaultArgs();

                        // Accept sends only the user and event ids. Ignore also sends the invite's
                        // own id.
                        parameters.put("userId", ParseUser.getCurrentUser().getObjectId());
                        parameters.put("eventId", eventInvite.event().getObjectId());

                        LBParseCloud.callFunctionInBackground("participateIntoEvent", parameters, pd, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if(e == null) {
                                    MixpanelExtension.eventInviteAccept(eventInvite.event());
                                }
                            }
                        }, true);

                        // The flag is reset on a timer rather than in the cloud callback, so a
                        // slow call can be started again after one second.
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
        }

        if (mIgnore != null) {
            mIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;

                        final ProgressDialog pd = ProgressDialog.show(context, null,
                                context.getString(R.string.common_loading), true, false);

                        ArrayMap<String, Object> parameters = LBParseCloud.defaultArgs();

                        parameters.put("userId", ParseUser.getCurrentUser().getObjectId());
                        parameters.put("eventId", eventInvite.event().getObjectId());
                        // Only the ignore request identifies the specific invite, as well as its
                        // event.
                        parameters.put("eventInviteId", eventInvite.getObjectId());

                        LBParseCloud.callFunctionInBackground("userIgnoredEventInvite", parameters, pd, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if(e == null) {
                                    MixpanelExtension.eventInviteRefuse(eventInvite.event());
                                }
                            }
                        }, true);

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
        }
    }
}
