/*
 * A Button that reads a custom "fontName" attribute from its layout XML and applies the typeface
 * that Typefaces returns for "fonts/" plus that name.
 */
package com.cydetia.sfc.Utils.CustomView;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.cydetia.sfc.Utils.Cache.Typefaces;

public class LBButton extends Button {

    Context context;

    public LBButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        String fontName = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "fontName");
        Typeface font = Typefaces.get(this.context, "fonts/" + fontName);

        // When no typeface is returned, the button keeps its default font.
        if (font != null) {
            this.setTypeface(font);
        }
    }
}
