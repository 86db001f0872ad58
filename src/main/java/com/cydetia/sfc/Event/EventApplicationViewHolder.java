/*
 * Renders one pending event application as a list row and lets the host accept or ignore it.
 * onBindViewHolder fills the avatar and a colored, partly bold sentence built from the applicant's
 * pseudo, a fixed status string, the match teams and its day. It then wires Accept and Ignore to
 * the cloud functions "inviteAnApplicantToEvent" and "ignoreAnEventApplicant". Both buttons share
 * one alreadyClicked flag, so a tap on either blocks both for a second.
 */
package com.cydetia.sfc.Event;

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
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.OverrideBehavior.CustomTypefaceSpan;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import de.hdodenhof.circleimageview.CircleImageView;

public class EventApplicationViewHolder extends SNCellHolder<EventApplication> {
    private CircleImageView mUserImage;
    private TextView mDescription;
    private TextView mDate;
    private TextView mAccept;
    private TextView mIgnore;

    /**
     * Debounce flag shared by the Accept and Ignore listeners; it is set on tap and reset by a
     * Handler one second later, whether or not the cloud call has finished.
     */
    private Boolean alreadyClicked = false;

    public EventApplicationViewHolder(View itemView) {
        super(itemView, false);

        this.initViews(itemView);
    }

    /**
     * Views are looked up once and kept for every later bind; the image and both buttons are
     * null-checked before use, the description and date are not.
     */
    private void initViews(View itemView) {
        this.mUserImage = (CircleImageView) itemView.findViewById(R.id.userImage);
        this.mDescription = (TextView) itemView.findViewById(R.id.description);
        this.mDate = (TextView) itemView.findViewById(R.id.date);
        this.mAccept = (TextView) itemView.findViewById(R.id.accept);
        this.mIgnore = (TextView) itemView.findViewById(R.id.ignore);
    }

    @Override
    public void onBindViewHolder(final Context context, final EventApplication application) {
        // With no applicant (a removed account) the row is emptied, so a recycled row keeps no
        // image, text or listener of the application it was last bound with.
        if (application.applicant() != null) {
            if (this.mUserImage != null) {
                if (User.getProfilePicture(application.applicant()) != null) {
                    Glide.with(context).load(User.getProfilePicture(application.applicant())).into(this.mUserImage);
                } else {
                    // Glide.clear cancels any load still pending for this recycled view before the
                    // placeholder is set, so a late image from an earlier bind can't replace the
                    // avatar.
                    Glide.clear(this.mUserImage);
                    this.mUserImage.setImageResource(R.mipmap.avatar);
                }
            }

            String user = User.pseudo(application.applicant());
            String status = context.getString(R.string.editorial_home_applications_wants_to_come);
            // The event and its match must be present here; neither is null-checked.
            String team = application.event().match().teamNames();
            String date = application.event().match().dayDescription(context);

            SpannableString s = new SpannableString(user + " " + status + " " + team + " " + date);
            // Offsets follow the "user status team date" layout with single spaces: for user "Ana"
            // (3 chars) and a 13-char status, bold covers 0–3 and again from 3+1+13+1 = 18 to the
            // end, which is the team and date.
            s.setSpan(new CustomTypefaceSpan("", Typefaces.get(context, "fonts/novaB.otf")), 0, user.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            s.setSpan(new CustomTypefaceSpan("", Typefaces.get(context, "fonts/novaB.otf")), user.length() + 1 + status.length() + 1, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            // Context.getColor exists only from API 23 (M); older versions go through
            // Resources.getColor. The color spans mirror the bold ones, and the status part, 4–17
            // in the example, gets R.color.at.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                s.setSpan(new ForegroundColorSpan(context.getColor(R.color.primary)), 0, user.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                s.setSpan(new ForegroundColorSpan(context.getColor(R.color.at)), user.length() + 1, user.length() + 1 + status.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                s.setSpan(new ForegroundColorSpan(context.getColor(R.color.primary)), user.length() + 1 + status.length() + 1, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary)), 0, user.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.at)), user.length() + 1, user.length() + 1 + status.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.primary)), user.length() + 1 + status.length() + 1, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            this.mDescription.setText(s);
            this.mDate.setText(application.date());

            if (this.mAccept != null) {
                // A fresh listener is set on every bind so it captures the application shown now,
                // not the one the recycled row held before.
                this.mAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!EventApplicationViewHolder.this.alreadyClicked) {
                            EventApplicationViewHolder.this.alreadyClicked = true;

                            // Non-cancelable, indeterminate progress dialog, handed to
                            // LBParseCloud together with the callback.
                            final ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.common_loading), true, false);

                            ArrayMap<String, Object> params = LBParseCloud.defaultArgs();
                            // The current user must be logged in: getCurrentUser() is dereferenced
                            // directly. The call goes from that user to the applicant and names
                            // both the event and this application.
                            params.put("fromUserId", ParseUser.getCurrentUser().getObjectId());
                            params.put("toUserId", application.applicant().getObjectId());
                            params.put("eventId", application.event().getObjectId());
                            params.put("eventApplicationId", application.getObjectId());
                            LBParseCloud.callFunctionInBackground("inviteAnApplicantToEvent", params, pd, new FunctionCallback<Object>() {
                                public void done(Object object, ParseException e) {
                                    // The accept is recorded in MixpanelExtension only when the
                                    // cloud call returns no error.
                                    if (e == null) {
                                        MixpanelExtension.eventApplicationAccept(application.event());
                                    }
                                }
                            }, true);

                            // new Handler() binds to the looper of the thread handling the click,
                            // the main thread, so the flag reset runs there after 1000 ms.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    EventApplicationViewHolder.this.alreadyClicked = false;
                                }
                            }, 1000);
                        }
                    }
                });
            }

            if (this.mIgnore != null) {
                this.mIgnore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!EventApplicationViewHolder.this.alreadyClicked) {
                            EventApplicationViewHolder.this.alreadyClicked = true;

                            final ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.common_loading), true, false);

                            ArrayMap<String, Object> params = LBParseCloud.defaultArgs();
                            // Ignore sends the applicant as "userId" and no sender id, unlike the
                            // accept call.
                            params.put("userId", application.applicant().getObjectId());
                            params.put("eventId", application.event().getObjectId());
                            params.put("eventApplicationId", application.getObjectId());
                            LBParseCloud.callFunctionInBackground("ignoreAnEventApplicant", params, pd, new FunctionCallback<Object>() {
                                public void done(Object object, ParseException e) {
                                    if (e == null) {
                                        MixpanelExtension.eventApplicationIgnore();
                                    }
                                }
                            }, true);

                            // Same one-second reset as for Accept; since the flag is shared, an
                            // ignore also blocks Accept for that second.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    EventApplicationViewHolder.this.alreadyClicked = false;
                                }
                            }, 1000);
                        }
                    }
                });
            }
        } else {
            if (this.mUserImage != null) {
                Glide.clear(this.mUserImage);
                this.mUserImage.setImageResource(R.mipmap.avatar);
            }
            // The description is cleared but the date still shown, since it comes from the
            // record's creation time and not from the applicant.
            this.mDescription.setText(null);
            this.mDate.setText(application.date());
            if (this.mAccept != null) {
                this.mAccept.setOnClickListener(null);
            }
            if (this.mIgnore != null) {
                this.mIgnore.setOnClickListener(null);
            }
        }
    }
}
