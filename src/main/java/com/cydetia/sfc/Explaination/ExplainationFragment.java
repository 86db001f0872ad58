/*
 * Renders one onboarding page, choosing both layout and content from dataObject, which is compared
 * against three identifier strings. configureView fills the title and description and loads the
 * image with Glide. On the third page, the image depends on Config.showLogo(). A null dataObject
 * closes the screen through the activity's back handling.
 */
package com.cydetia.sfc.Explaination;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cydetia.sfc.Generic.GenericViewPagerDetailFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Parse.Config;

public class ExplainationFragment extends GenericViewPagerDetailFragment {

     @Override
    protected int getLayout() {
        // Null and the three known identifiers use fragment_explaination. Any other value falls
        // back to fragment_suggestion, and configureView then fills nothing, because no branch
        // matches it.
        if (dataObject == null || dataObject.equals("explainationWelcome") || dataObject.equals("explainationAway") || dataObject.equals("explainationHome")) {
            return R.layout.fragment_explaination;
        } else return R.layout.fragment_suggestion ;
    }

    @Override
    protected Fragment getContainerFragment() {
        return new ExplainationEmptyFragment();
    }

    @Override
    protected void configureView(ViewGroup rootView) {
        if (dataObject == null) {
            // A page with no data cannot be shown, so the activity is closed instead.
            getActivity().onBackPressed();
        } else {
            TextView titleTV = (TextView) rootView.findViewById(R.id.title);
            TextView descriptionTV = (TextView) rootView.findViewById(R.id.description);
            ImageView image = (ImageView) rootView.findViewById(R.id.image);
            if (dataObject.equals("explainationWelcome")) {
                titleTV.setText(R.string.onboarding_welcome_title);
                descriptionTV.setText(R.string.onboarding_welcome_description);
                Glide.with(this).load(R.drawable.on_boarding_1).into(image);
            } else if (dataObject.equals("explainationAway")) {
                titleTV.setText(R.string.onboarding_venues_title);
                descriptionTV.setText(R.string.onboarding_venues_description);
                Glide.with(this).load(R.drawable.on_boarding_2).into(image);
            } else if (dataObject.equals("explainationHome")) {
                titleTV.setText(R.string.onboarding_invite_title);
                descriptionTV.setText(R.string.onboarding_invite_description);
                // When showLogo() returns false, the variant image without the team artwork is
                // loaded instead.
                if (Config.showLogo()) {
                    Glide.with(this).load(R.drawable.on_boarding_3).into(image);
                } else {
                    Glide.with(this).load(R.drawable.on_boarding_3_no_team).into(image);
                }
            }
        }
    }


}
