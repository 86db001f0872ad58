/*
 * Parse object subclass registered under the class name ImageLocalized; each call builds a fresh
 * list holding three image key names.
 */
package com.cydetia.sfc.ImageLocalized;

import com.parse.ParseClassName;
import com.cydetia.sfc.Generic.LBParseObject;

import java.util.ArrayList;

@ParseClassName("ImageLocalized")
public class ImageLocalized extends LBParseObject {

    public static ArrayList<String> defaultIncludeKey() {
        ArrayList<String> keys = new ArrayList<>();
        keys.add("en_US_image");
        keys.add("fr_FR_image");
        keys.add("mainPicture_image");
        return keys;
    }
}
