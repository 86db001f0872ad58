/*
 * Builds the venue information screen for either a venue page or an event page, filling each row
 * from the host activity's venue and hiding rows whose data is missing or that the user may not
 * see. onCreateView reads the venue once into mVenue, then checks canShowAddress for each row.
 * Tapped rows open maps, the dialer or a browser through intents started only when some app
 * resolves them, and one shared alreadyClicked flag, cleared by a Handler after 1000 ms, blocks
 * repeat taps on every row. The Facebook row instead runs RetrieveFacebookTask, which works out
 * the page URL off the main thread.
 */
package com.cydetia.sfc.Event;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Activity.WebViewActivity;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.OverrideBehavior.CustomTypefaceSpan;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;
import com.cydetia.sfc.Venue.Venue;
import com.cydetia.sfc.Venue.VenueActivity;

import java.net.URLEncoder;

public class InformationsFragment extends Fragment {

    private View mLoadingLayout;
    /**
     * Shared by every row's click listener, so a tap on any row blocks taps on all rows until its
     * 1000 ms reset runs.
     */
    private Boolean alreadyClicked = false;
    /**
     * Set once in onCreateView from the host activity and read later by the click listeners and
     * RetrieveFacebookTask.
     */
    private Venue mVenue;

    protected int getLayout() {
        return R.layout.informations_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final ViewGroup rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);

        MaterialRippleLayout addressMRL = (MaterialRippleLayout) rootView.findViewById(R.id.addressMRL);
        View hoursMRL = rootView.findViewById(R.id.hours);
        MaterialRippleLayout phoneMRL = (MaterialRippleLayout) rootView.findViewById(R.id.phone);
        MaterialRippleLayout websiteMRL = (MaterialRippleLayout) rootView.findViewById(R.id.website);
        MaterialRippleLayout facebookMRL = (MaterialRippleLayout) rootView.findViewById(R.id.facebook);
        MaterialRippleLayout twitterMRL = (MaterialRippleLayout) rootView.findViewById(R.id.twitter);
        MaterialRippleLayout instagramMRL = (MaterialRippleLayout) rootView.findViewById(R.id.instagram);
        View wifiMRL = rootView.findViewById(R.id.wifi);
        View nbOfScreensMRL = rootView.findViewById(R.id.nbOfScreens);
        View capacityMRL = rootView.findViewById(R.id.capacity);
        View disableMRL = rootView.findViewById(R.id.disable);
        View goThere = rootView.findViewById(R.id.goThere);

        View equipmentTitle = rootView.findViewById(R.id.equipmentTitle);
        View socialTitle = rootView.findViewById(R.id.socialTitle);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.image);

        mLoadingLayout = rootView.findViewById(R.id.loading_layout);

        // The venue comes from the host activity's dataObject, which for an event is its venue;
        // under any other activity mVenue stays null and the inflated layout is returned unfilled.
        if(getActivity() instanceof VenueActivity)
            mVenue = ((VenueActivity)getActivity()).dataObject;
        else if(getActivity() instanceof EventActivity)
            mVenue = ((EventActivity)getActivity()).dataObject.venue();

        if(mVenue != null) {

            // Hosted venues get the host icon, all others the venue icon, whether or not the
            // details below may be shown.
            if (mVenue.isHosted())
                imageView.setImageResource(R.mipmap.at_host);
            else imageView.setImageResource(R.mipmap.at_venue);

            if(mVenue != null ) {

                if (mVenue.address() != null && !mVenue.address().isEmpty()) {
                    // When the address may not be shown, the row still appears but its text names
                    // the host through User.pseudo and the goThere view is hidden.
                    if (canShowAddress()) {
                        ((TextView) rootView.findViewById(R.id.addressText)).setText(mVenue.address());
                        goThere.setVisibility(View.VISIBLE);
                    } else {
                        ((TextView) rootView.findViewById(R.id.addressText)).setText(getString(R.string.event_detail_address_not_visible, User.pseudo(((EventActivity)getActivity()).dataObject.host())));
                        goThere.setVisibility(View.GONE);
                    }
                    addressMRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // canShowAddress is checked again at tap time, so a row shown earlier
                            // does nothing if the registration state has since changed.
                            if (canShowAddress()) {

                                if (!alreadyClicked) {

                                    alreadyClicked = true;

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    String str = "";
                                    try {
                                        // A hosted venue is searched in the map app by its
                                        // address, any other venue by its name; both are
                                        // URL-encoded so spaces become '+'.
                                        if (mVenue.isHosted())
                                            str = URLEncoder.encode(mVenue.address(), "UTF-8");
                                        else
                                            str = URLEncoder.encode(mVenue.name(), "UTF-8");
                                    } catch (Exception e) {
                                        // If encoding fails the query is left empty and the map
                                        // still opens at the venue's coordinates.
                                        str = "";
                                        e.printStackTrace();
                                    }
                                    // For example latitude 48.85, longitude 2.35 and address "1
                                    // Main St" give "geo:48.85,2.35?q=1+Main+St".
                                    intent.setData(Uri.parse("geo:" + mVenue.location().getLatitude() + "," + mVenue.location().getLongitude() + "?q=" + str));

                                    // Start an activity only if it resolves
                                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                        startActivity(intent);
                                    }

                                    // Allow clicks again after a short delay
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            alreadyClicked = false;
                                        }
                                    }, 1000);
                                }
                            }
                        }
                    });
                } else addressMRL.setVisibility(View.GONE);

                // This row and every row below need canShowAddress to hold; opening hours and the
                // other text rows are also hidden when their value is null or empty.
                if (!canShowAddress() || mVenue.openingHours() == null || mVenue.openingHours().isEmpty())
                    hoursMRL.setVisibility(View.GONE);
                else
                    ((TextView) rootView.findViewById(R.id.hoursText)).setText(mVenue.openingHours());

                if (!canShowAddress() || mVenue.phone() == null || mVenue.phone().isEmpty())
                    phoneMRL.setVisibility(View.GONE);
                else {
                    ((TextView) rootView.findViewById(R.id.phoneText)).setText(mVenue.phone());

                    phoneMRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!alreadyClicked) {

                                alreadyClicked = true;

                                // ACTION_DIAL only fills the dialer with the number and needs the
                                // user to place the call.
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + mVenue.phone()));

                                // Start an activity only if it resolves
                                if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(callIntent);
                                }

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

                if (!canShowAddress() || mVenue.website() == null || mVenue.website().isEmpty())
                    websiteMRL.setVisibility(View.GONE);
                else {
                    ((TextView) rootView.findViewById(R.id.websiteText)).setText(mVenue.website());
                    websiteMRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!alreadyClicked) {

                                alreadyClicked = true;

                                // The stored website string is parsed as is, so it has to carry
                                // its own scheme for a browser to resolve it.
                                Uri webpage = Uri.parse(mVenue.website());

                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                                // Start an activity only if it resolves
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }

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

                if (!canShowAddress() || mVenue.facebook() == null || mVenue.facebook().isEmpty())
                    facebookMRL.setVisibility(View.GONE);
                else {
                    ((TextView) rootView.findViewById(R.id.facebookText)).setText(R.string.facebook);
                    facebookMRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!alreadyClicked) {

                                alreadyClicked = true;

                                // The loading overlay stays up until
                                // RetrieveFacebookTask.onPostExecute hides it; the click flag
                                // itself resets on its own timer, independently of the task.
                                mLoadingLayout.setVisibility(View.VISIBLE);

                                new RetrieveFacebookTask().execute();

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

                if (!canShowAddress() || mVenue.twitter() == null || mVenue.twitter().isEmpty())
                    twitterMRL.setVisibility(View.GONE);
                else {
                    ((TextView) rootView.findViewById(R.id.twitterText)).setText(R.string.twitter);
                    twitterMRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!alreadyClicked) {

                                alreadyClicked = true;

                                // The handle is inserted into the twitter_url format string to
                                // build the page address; the Instagram row below does the same
                                // with instagram_url.
                                Uri webpage = Uri.parse(getString(R.string.twitter_url, mVenue.twitter()));

                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                                // Start an activity only if it resolves
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }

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

                if (!canShowAddress() || mVenue.instagram() == null || mVenue.instagram().isEmpty())
                    instagramMRL.setVisibility(View.GONE);
                else {
                    ((TextView) rootView.findViewById(R.id.instagramText)).setText(R.string.instagram);
                    instagramMRL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!alreadyClicked) {

                                alreadyClicked = true;

                                Uri webpage = Uri.parse(getString(R.string.instagram_url, mVenue.instagram()));

                                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                                // Start an activity only if it resolves
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }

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

                // The social heading is shown when the address may be shown and at least one of
                // the three link values is non-null.
                if ((canShowAddress() && mVenue.instagram() != null) || (canShowAddress() && mVenue.twitter() != null) || (canShowAddress() && mVenue.facebook() != null))
                    socialTitle.setVisibility(View.VISIBLE);
                else socialTitle.setVisibility(View.GONE);

                // The equipment rows check the raw key through get, so a row is hidden only when
                // that key has no value, not when it holds false or zero.
                if (!canShowAddress() || mVenue.get("hasWifi") == null) {
                    wifiMRL.setVisibility(View.GONE);
                } else {
                    String actual = getString(R.string.venue_detail_wifi_);
                    String add;
                    if (mVenue.hasWifi())
                        add = getString(R.string.common_yes);
                    else add = getString(R.string.common_no);
                    SpannableString spannedString = new SpannableString(actual + " " + add);
                    // The span starts after the label and the space, so only the answer is set in
                    // the bold typeface; with a 5-character label and "Yes", the text is 9
                    // characters and the span covers 6 to 9.
                    spannedString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getActivity(), "fonts/novaB.otf")), actual.length() + 1, actual.length() + 1 + add.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    ((TextView) rootView.findViewById(R.id.wifiText)).setText(spannedString);
                }

                if (!canShowAddress() || mVenue.get("nbOfScreens") == null) {
                    nbOfScreensMRL.setVisibility(View.GONE);
                } else {
                    String actual = getString(R.string.venue_detail_nb_of_screen_);
                    String add;
                    // The number of screens is shown after an "x", for example "x 3".
                    add = "x " + mVenue.getInt("nbOfScreens");
                    SpannableString spannedString = new SpannableString(actual + " " + add);
                    spannedString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getActivity(), "fonts/novaB.otf")), actual.length() + 1, actual.length() + 1 + add.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    ((TextView) rootView.findViewById(R.id.nbOfScreensText)).setText(spannedString);
                }

                if (!canShowAddress() || mVenue.get("capacity") == null) {
                    capacityMRL.setVisibility(View.GONE);
                } else {
                    String actual = getString(R.string.venue_detail_capacity_);
                    String add;
                    // Capacity is turned into text by string concatenation of whatever value get
                    // returns.
                    add = "" + mVenue.get("capacity");
                    SpannableString spannedString = new SpannableString(actual + " " + add);
                    spannedString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getActivity(), "fonts/novaB.otf")), actual.length() + 1, actual.length() + 1 + add.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    ((TextView) rootView.findViewById(R.id.capacityText)).setText(spannedString);
                }

                if (!canShowAddress() || mVenue.get("isHandicapAccessible") == null) {
                    disableMRL.setVisibility(View.GONE);
                } else {
                    String actual = getString(R.string.venue_detail_handicap_access_);
                    String add;
                    if (mVenue.isHandicapAccessible())
                        add = getString(R.string.common_yes);
                    else add = getString(R.string.common_no);
                    SpannableString spannedString = new SpannableString(actual + " " + add);
                    spannedString.setSpan(new CustomTypefaceSpan("", Typefaces.get(getActivity(), "fonts/novaB.otf")), actual.length() + 1, actual.length() + 1 + add.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    ((TextView) rootView.findViewById(R.id.disableText)).setText(spannedString);
                }

                // The equipment heading is shown when the address may be shown and any of the four
                // equipment keys has a value, matching the tests that keep those rows visible.
                if ((canShowAddress() && mVenue.get("hasWifi") != null) || (canShowAddress() && mVenue.get("isHandicapAccessible") != null) || (canShowAddress() && mVenue.get("capacity") != null) || (canShowAddress() && mVenue.get("nbOfScreens") != null))
                    equipmentTitle.setVisibility(View.VISIBLE);
                else equipmentTitle.setVisibility(View.GONE);
            }
            else {
                hoursMRL.setVisibility(View.GONE);
                phoneMRL.setVisibility(View.GONE);
                facebookMRL.setVisibility(View.GONE);
                twitterMRL.setVisibility(View.GONE);
                instagramMRL.setVisibility(View.GONE);
                wifiMRL.setVisibility(View.GONE);
                disableMRL.setVisibility(View.GONE);
                equipmentTitle.setVisibility(View.GONE);
                socialTitle.setVisibility(View.GONE);

                ((TextView) rootView.findViewById(R.id.addressText)).setText(getString(R.string.event_detail_address_not_visible, User.pseudo(((EventActivity)getActivity()).dataObject.host())));
            }
        }

        return rootView;
    }

    // For events with a host, venue details are only shown to registered users
    private Boolean canShowAddress() {
        // Read fresh on each call from the current host activity; under any activity other than
        // EventActivity, or for an event without a host, the details are always shown.
        if(getActivity() instanceof EventActivity) {
            if (((EventActivity) getActivity()).dataObject.hasHost()) {
                return ((EventActivity) getActivity()).dataObject.amIRegistered();
            } else return true;
        }
        else return true;
    }

    /**
     * Turns the stored Facebook value into a URL in doInBackground, off the main thread, then
     * opens it from onPostExecute on the main thread; the fragment's getContext and mVenue are
     * read from the background thread.
     */
    class RetrieveFacebookTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            return LBStringUtils.formatFacebookPageURLIfPossible(getContext(), mVenue.facebook());
        }

        @Override
        protected void onPostExecute(String facebookUrl) {

            // Hidden before the null check, so the overlay also clears when no URL comes back.
            // Nothing opens once the screen has been left.
            mLoadingLayout.setVisibility(View.GONE);

            if (facebookUrl != null && getActivity() != null) {
                Uri webpage = Uri.parse(facebookUrl);

                if (facebookUrl.startsWith("fb://")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

                    // Start an activity only if it resolves
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
                else {
                    Intent intent = new Intent(getContext(), WebViewActivity.class);
                    // WebViewActivity receives the title and the URL through these two extra keys.
                    intent.putExtra("SETTINGS_TITLE_EXTRA", getString(R.string.facebook));
                    intent.putExtra("SETTINGS_ROOT_KEY_EXTRA", facebookUrl);
                    startActivity(intent);
                }
            }
        }
    }
}
