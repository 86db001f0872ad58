/*
 * An ImageView that notifies a caller once, right after its size has been measured, so the caller
 * can use the measured dimensions.
 */
package com.cydetia.sfc.Utils.CustomView;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LBImageView extends ImageView {

    /**
     * Callback interface for that notification; it runs on whatever thread performs the measure.
     */
    public static interface ImageMeasured{
        public void imageMeasured();
    }

    public LBImageView(Context context) {
        super(context);
    }

    public LBImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LBImageView(Context context, AttributeSet attrs,
                       int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public LBImageView(Context context, AttributeSet attrs,
                       int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
    /**
     * Set before layout to receive the callback; it fires after super.onMeasure has stored the
     * size, then it is cleared. Later measures therefore stay silent until it is assigned again.
     */
    public ImageMeasured imageMeasured;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //now the image has been measured
        if (imageMeasured != null){
            imageMeasured.imageMeasured();
            imageMeasured = null;
        }

    }

}
