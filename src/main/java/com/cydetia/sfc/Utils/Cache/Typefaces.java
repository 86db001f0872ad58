package com.cydetia.sfc.Utils.Cache;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces loaded from the assets, one per path for the life of the process. A path with no asset
 * gives null, which every caller checks.
 */
public class Typefaces {

    private static final HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface get(Context context, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                Typeface typeface = null;
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                } catch (Exception e) {
                    // no such asset: null is cached too, so the asset is not looked up again
                }
                cache.put(assetPath, typeface);
            }
            return cache.get(assetPath);
        }
    }
}
