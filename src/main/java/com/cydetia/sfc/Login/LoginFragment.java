/*
 * Login pager page that gives the generic detail fragment its layout and a LoginCredentialFragment
 * as the content it hosts.
 */
package com.cydetia.sfc.Login;

import android.support.v4.app.Fragment;

import com.cydetia.sfc.Generic.GenericViewPagerDetailFragment;
import com.cydetia.sfc.R;

public class LoginFragment extends GenericViewPagerDetailFragment {

    @Override
    protected int getLayout() {
        return R.layout.fragment_suggestion_no_title;
    }

    @Override
    protected Fragment getContainerFragment() throws InstantiationException, IllegalAccessException {
        return new LoginCredentialFragment();
    }
}
