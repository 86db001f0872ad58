/*
 * A TextView that reads a custom "fontName" attribute from its layout XML and applies the typeface
 * that Typefaces returns for "fonts/" plus that name.
 */
package com.cydetia.sfc.Utils.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cydetia.sfc.Utils.Cache.Typefaces;

public class LBTextView extends TextView {

    Context context;

    public LBTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        String fontName = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto","fontName");
        Typeface font = Typefaces.get(this.context, "fonts/" + fontName);

        // When no typeface is returned, the text keeps the default font set by its style.
        if (font != null) {
            this.setTypeface(font);
        }
    }

}
