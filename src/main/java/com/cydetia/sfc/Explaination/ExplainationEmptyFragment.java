/*
 * An empty Fragment that ExplainationFragment returns as its container fragment.
 */
package com.cydetia.sfc.Explaination;

import android.support.v4.app.Fragment;

public class ExplainationEmptyFragment extends Fragment {
    public ExplainationEmptyFragment() {
        // Required empty public constructor
    }

}
