/*
 * Pager page that wraps a child fragment from getContainerFragment and places it in the layout's
 * container_view. dataObject holds the page identifier set by the pager activity, and it is saved
 * and restored across recreation under the key "dataObject". When the child is an
 * SNRecyclerFragment, its title goes to the action bar or to the page's title view, and search
 * terms are forwarded to it. configureView lets subclasses adjust the view after the child is
 * attached.
 */
package com.cydetia.sfc.Generic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cydetia.sfc.R;

public abstract class GenericViewPagerDetailFragment extends Fragment {

    public String dataObject;

    public ContainerObject containerObject;

    /**
     * Created in onCreate; it stays null if getContainerFragment throws.
     */
    private Fragment mCachedFragment;

    protected abstract Fragment getContainerFragment() throws java.lang.InstantiationException, IllegalAccessException;

    protected abstract int getLayout();

    public Fragment getCachedFragment() {
        return mCachedFragment;
    }

    /**
     * Hook that runs last in onCreateView, after the child transaction is committed; the default
     * does nothing.
     */
    protected void configureView(ViewGroup root) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page the pager restores keeps its identifier.
        if (savedInstanceState != null) {
            dataObject = savedInstanceState.getString("dataObject");
        }

        try {
            // A new child is created on every onCreate; the exceptions are only printed.
            mCachedFragment = getContainerFragment();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one read back in onCreate.
        outState.putString("dataObject", dataObject);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup root = (ViewGroup) inflater.inflate(getLayout(), container, false);

        // With an action bar, the child's title goes to the action bar, the page's title view is
        // hidden and the child is switched to black mode.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null &&
                mCachedFragment instanceof SNRecyclerFragment) {
            TextView title = (TextView) root.findViewById(R.id.title);

            if (title != null && mCachedFragment instanceof SNRecyclerFragment) {
                title.setVisibility(View.GONE);
            }


            ((AppCompatActivity) getActivity()).getSupportActionBar()
                    .setTitle(((SNRecyclerFragment) mCachedFragment).getTitle());

            ((SNRecyclerFragment) mCachedFragment).setBlackMode();

        }

        // The title view is also filled here, even when the previous block has hidden it.
        TextView title = (TextView) root.findViewById(R.id.title);

        if (title != null && mCachedFragment instanceof SNRecyclerFragment)
            title.setText(((SNRecyclerFragment) mCachedFragment).getTitle());

        FrameLayout containerView = (FrameLayout) root.findViewById(R.id.container_view);

        // The child is attached only if the layout has container_view.
        if (containerView != null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.replace(R.id.container_view, mCachedFragment);
            ft.commit();
        }

        configureView(root);

        return root;
    }

    /**
     * Ignored unless the child is an SNRecyclerFragment.
     */
    public void setSearchTerm(String searchTerm) {
        if (mCachedFragment instanceof SNRecyclerFragment) {
            ((SNRecyclerFragment) mCachedFragment).setSearchTerm(searchTerm);
        }
    }

}
