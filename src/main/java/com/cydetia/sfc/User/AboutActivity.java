package com.cydetia.sfc.User;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.OverrideBehavior.CustomTypefaceSpan;
import com.cydetia.sfc.Utils.Parse.Config;

public class AboutActivity extends LBActivity {

    /**
     * Shared by every click listener below: it is set on a tap and cleared by a Handler post 1000
     * ms later, so a double tap on one row, or quick taps on two different rows, start at most one
     * intent in that second.
     */
    private Boolean alreadyClicked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // Context.getDrawable and Context.getColor exist from API 23 (M); older devices use
            // the Resources variants. Both paths tint the arrow with the action color using
            // SRC_ATOP, which keeps the arrow's shape and replaces its color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable upArrow = getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            else {
                Drawable upArrow = getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            // The title goes into the custom toolbar_title view because the built-in title display
            // was turned off above; the custom title is set only when an action bar exists.
            getSupportActionBar().setTitle(null);
            toolbarTitle.setText(getString(R.string.common_titles_about));
        }

        setVersion();
        initSocialButton();
        setWebsite();
        setCopyright();
        setCGU();
        setSolsanor();
    }

    private void setVersion() {
        // Builds text such as "2.1.0 (v. 42)" from versionName and versionCode; the second plus
        // sign before versionCode is a unary plus on the int, so the code is simply appended.
        try {
            ((TextView) findViewById(R.id.version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (v. " +
                        + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")");
            // The test label is hidden only after the version text is set; if the package lookup
            // throws, the catch skips this step and the label stays as laid out.
            if (findViewById(R.id.testVersion) != null ) {
                findViewById(R.id.testVersion).setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initSocialButton() {
        findViewById(R.id.facebookMRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while the lock is held does nothing. The lock is taken before the intent
                // is built, so it stays set for the full second even when no app can handle the
                // URL.
                if (!alreadyClicked) {
                    alreadyClicked = true;
                    Uri webpage = Uri.parse(Config.getTextFromConfigForAbout("FacebookURL"));
                    Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
                    // resolveActivity returns null when no installed app handles the intent, and
                    // starting it anyway would throw ActivityNotFoundException, so in that case
                    // the tap does nothing.
                    if (browser.resolveActivity(getPackageManager()) != null) {
                        startActivity(browser);
                    }
                    // new Handler() binds to the looper of the thread running onClick, which is
                    // the main thread, so the reset also runs there after 1000 ms.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        });

        findViewById(R.id.twitterMRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alreadyClicked) {
                    alreadyClicked = true;
                    // Same pattern as the Facebook row, with the TwitterURL value parsed as-is.
                    Uri webpage = Uri.parse(Config.getTextFromConfigForAbout("TwitterURL"));
                    Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
                    if (browser.resolveActivity(getPackageManager()) != null) {
                        startActivity(browser);
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        });

        findViewById(R.id.emailMRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alreadyClicked) {
                    alreadyClicked = true;
                    // ACTION_SENDTO with a mailto: URI targets email apps; a ContactEmail value X
                    // becomes the URI mailto:X.
                    Intent i = new Intent(Intent.ACTION_SENDTO);
                    i.setType("text/plain");
                    i.setData(Uri.parse("mailto:" + Config.getTextFromConfigForAbout("ContactEmail")));
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(i);
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        });
    }

    private void setWebsite() {
        // The visible website text and the click target both come from the WebSiteURL key; the
        // text is set once here, while the URL is read again on every tap.
        TextView websiteText = ((TextView) findViewById(R.id.websiteText));
        Config.setTextFromConfigForAbout(websiteText, "WebSiteURL");
        findViewById(R.id.websiteMRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alreadyClicked) {
                    alreadyClicked = true;
                    Uri webpage;
                    if (Config.getTextFromConfigForAbout("WebSiteURL") != null) {
                        webpage = Uri.parse("http://" + Config.getTextFromConfigForAbout("WebSiteURL"));
                    } else {
                        webpage = Uri.parse("http://www.studio.example");
                    }
                    Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
                    if (browser.resolveActivity(getPackageManager()) != null) {
                        startActivity(browser);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        });
    }

    private void setCopyright() {
        TextView copyrightText = ((TextView) findViewById(R.id.copyrightText));
        Config.setTextFromConfigForAbout(copyrightText, "Copyrights");
    }

    private void setCGU() {
        findViewById(R.id.cguMRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alreadyClicked) {
                    alreadyClicked = true;
                    Uri webpage;
                    // CGUURL is parsed as-is with no prefix added; when the lookup returns null,
                    // the same fixed address as the website row is used.
                    if (Config.getTextFromConfigForAbout("CGUURL") != null) {
                        webpage = Uri.parse(Config.getTextFromConfigForAbout("CGUURL"));
                    } else {
                        webpage = Uri.parse("http://www.studio.example");
                    }
                    Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
                    if (browser.resolveActivity(getPackageManager()) != null) {
                        startActivity(browser);
                    }
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        });
    }

    private void setSolsanor() {
        String beforeSolsanor = getString(R.string.about_made_by);
        String solsanor = getString(R.string.about_solsanor);
        // The single space between the two strings is why the span below starts at
        // beforeSolsanor.length() + 1.
        SpannableString finalText = new SpannableString(beforeSolsanor + " " + solsanor);

        // Only the second string gets the typeface from Typefaces. With a 7-character first string
        // and an 8-character second one, the text has 16 characters and the span covers indexes 8
        // to 16.
        finalText.setSpan(new CustomTypefaceSpan("", Typefaces.get(this, "fonts/novaB.otf")), beforeSolsanor.length() + 1,
                beforeSolsanor.length() + 1 + solsanor.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ((TextView) findViewById(R.id.solsanorText)).setText(finalText);
        findViewById(R.id.solsanorMRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alreadyClicked) {
                    alreadyClicked = true;
                    // This row opens a fixed address rather than a config value.
                    Uri webpage = Uri.parse("http://www.studio.example");
                    Intent browser = new Intent(Intent.ACTION_VIEW, webpage);
                    if (browser.resolveActivity(getPackageManager()) != null) {
                        startActivity(browser);
                    }
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home arrow is handled, and it goes through onBackPressed so it gets the
        // same slide animation. Every item returns true, so none is passed on to other handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after super.onBackPressed() finishes the activity, so the right slide
        // replaces the default exit animation.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
