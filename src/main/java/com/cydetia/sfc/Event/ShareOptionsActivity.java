/*
 * Offers two ways to share an event, shown as a window pinned to the bottom of the screen. The
 * yesMRL button opens SuggestionActivity to invite people inside the app. The noMRL button
 * forwards the subject and text extras of the launching intent to the system share chooser. Both
 * buttons first close this activity through onBackPressed, so the slide-out animation plays, and
 * then start the next screen. One alreadyClicked flag is shared by both buttons, so a tap on
 * either blocks the other for one second.
 */
package com.cydetia.sfc.Event;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

public class ShareOptionsActivity extends AppCompatActivity {
    /**
     * Shared debounce flag for both buttons. It is cleared 1000 ms after a tap.
     */
    private Boolean alreadyClicked = false ;
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View view = getWindow().getDecorView();
        // The decor view's layout params are changed once the window is attached, when they exist.
        // Gravity pins the window to the bottom center, and its width is set to
        // ScreenUtils.getScreenWidth.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.width = ScreenUtils.getScreenWidth(this);
        getWindowManager().updateViewLayout(view, lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        MaterialRippleLayout sfcMRL = (MaterialRippleLayout) findViewById(R.id.yesMRL);
        MaterialRippleLayout otherMRL = (MaterialRippleLayout) findViewById(R.id.noMRL);

        // Each button is wired only if its view exists in activity_share, so a layout without one
        // of them does not crash.
        if (sfcMRL != null) {
            sfcMRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true ;
                        // This activity is finished before the next screen starts. The activity
                        // can still launch intents during the same call.
                        onBackPressed();
                        Intent i = new Intent(ShareOptionsActivity.this, SuggestionActivity.class);
                        Bundle b1 = new Bundle();
                        // The target activity receives the page index 5, the "invite" action and
                        // an eventId. The eventId is copied from the "objectId" extra this
                        // activity was started with, and it is null if that extra is missing.
                        b1.putInt("pageToShow", 5);
                        b1.putString("action", "invite");
                        b1.putString("eventId", getIntent().getStringExtra("objectId"));
                        i.putExtras(b1);
                        startActivity(i);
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
            });
        }

        if (otherMRL != null) {
            otherMRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true ;
                        onBackPressed();
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        // Subject and text pass through unchanged from the launching intent. A
                        // missing extra is forwarded as null.
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getIntent().getStringExtra(Intent.EXTRA_SUBJECT));
                        sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(Intent.EXTRA_TEXT));
                        sendIntent.setType("text/plain");
                        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.event_detail_actions_share)));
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

    /**
     * Both the system back key and the two buttons go through this override, so each exit plays
     * the same slide-down animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_from_bottom);
    }
}
