package com.cydetia.sfc.Utils.OverrideBehavior;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * A map fragment that tells its listener when a finger goes down on the map and when it lifts, so a
 * scroll view around it can stop scrolling while the map is touched.
 */
public class WorkaroundMapFragment extends SupportMapFragment {

    public interface OnTouchListener {
        void onTouch(Boolean touching);
    }

    private OnTouchListener mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View map = super.onCreateView(inflater, parent, savedInstanceState);
        FrameLayout wrapper = new FrameLayout(getActivity()) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                if (mListener != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mListener.onTouch(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            mListener.onTouch(false);
                            break;
                    }
                }
                return super.dispatchTouchEvent(event);
            }
        };
        wrapper.addView(map);
        return wrapper;
    }

    public void setListener(OnTouchListener listener) {
        mListener = listener;
    }
}
