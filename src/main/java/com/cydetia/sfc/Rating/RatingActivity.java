package com.cydetia.sfc.Rating;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Rates the user in "objectId": my earlier Rating of that user is updated ("prevRating" prefills
 * the stars), else a new one is created. The "_User" broadcast then refreshes the lists.
 */
public class RatingActivity extends LBActivity {

    private RatingBar mRatingBar;
    private EditText mComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);
        mRatingBar = (RatingBar) findViewById(R.id.ratingBar);
        mComment = (EditText) findViewById(R.id.comment);
        mRatingBar.setRating(getIntent().getIntExtra("prevRating", 0));
        ((Button) findViewById(R.id.submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        final int stars = Math.round(mRatingBar.getRating());
        if (stars < 1) {
            SFC.showError(this, getString(R.string.rating_choose_stars));
            return;
        }
        final ParseUser toUser = ParseUser.createWithoutData(ParseUser.class, getIntent().getStringExtra("objectId"));
        final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);
        ParseQuery<Rating> query = new ParseQuery<>(Rating.class);
        query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
        query.whereEqualTo("toUser", toUser);
        query.getFirstInBackground(new GetCallback<Rating>() {
            @Override
            public void done(Rating rating, ParseException e) {
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    pd.dismiss();
                    SFC.showError(RatingActivity.this, getString(R.string.common_error_message));
                    return;
                }
                if (rating == null) {
                    rating = new Rating();
                    rating.put("fromUser", ParseUser.getCurrentUser());
                    rating.put("toUser", toUser);
                }
                rating.put("rating", stars);
                rating.put("comment", mComment.getText().toString().trim());
                rating.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        pd.dismiss();
                        if (e == null) {
                            SFCPushBroadcastReceiver.sendBroadcast(RatingActivity.this, "_User");
                            onBackPressed();
                        } else {
                            SFC.showError(RatingActivity.this, getString(R.string.common_error_message));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_from_bottom);
    }
}
