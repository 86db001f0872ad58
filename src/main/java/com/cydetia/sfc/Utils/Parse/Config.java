/*
 * Static helpers that read text, flags, locations, numbers and files from a single cached
 * ParseConfig. Callers can install a config with setParseConfig. Otherwise every getter falls back
 * to ParseConfig.getCurrentConfig() the first time it finds the cache empty, and every later call
 * reuses that object. The two setText helpers take a field name, build the key through the
 * matching getter, and write the text into a TextView.
 */
package com.cydetia.sfc.Utils.Parse;

import android.widget.TextView;

import com.parse.ParseConfig;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

import java.util.Locale;

public class Config {
    /**
     * Shared by every getter. It stays null until setParseConfig is called or a getter loads the
     * current config.
     */
    private static ParseConfig mParseConfig = null;

    public static void setParseConfig(ParseConfig parseConfig) {
        mParseConfig = parseConfig;
    }

    /**
     * Leaves the TextView unchanged when the looked-up text is null or empty, so any text already
     * in the layout stays visible.
     */
    public static void setTextFromConfig(TextView textView, String fieldName) {

        String text = getTextFromConfig(fieldName);

        if (text != null && text.length() > 0 && textView != null) {
            textView.setText(text);
        }
    }

    public static void setTextFromConfigForAbout(TextView textView, String fieldName) {

        String text = Config.getTextFromConfigForAbout(fieldName);

        if (text != null && text.length() > 0 && textView != null) {
            textView.setText(text);
        }
    }

    public static String getTextFromConfig(String fieldName) {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        // The key combines the field name with the device language in upper case. For example,
        // field "Title" on a French locale reads key "CTitle_FR".
        return Config.mParseConfig.getString("C" + fieldName + "_" + Locale.getDefault().getLanguage().toUpperCase());
    }

    public static String getTextFromConfigForAbout(String fieldName) {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        // Unlike getTextFromConfig, this key has no language suffix, so every locale reads the
        // same value.
        return Config.mParseConfig.getString("LBAbout" + fieldName);
    }

    public static boolean showLogo() {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        return Config.mParseConfig.getBoolean("showLogo");
    }

    public static ParseGeoPoint getDefaultParseGeoPointFromConfig() {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        // The supplied point is returned when the config has no usable "DefaultGeoPoint" entry.
        return Config.mParseConfig.getParseGeoPoint("DefaultGeoPoint", new ParseGeoPoint(48.87200164794922, 2.345599889755249));
    }

    public static float getDefaultLongRadiusFromConfig() {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        // Falls back to 20000 km when the key is absent, and is read as a Number so integer or
        // decimal config values both work.
        return Config.mParseConfig.getNumber("DefaultSearchRadiusKm", 20000).floatValue();
    }

    public static ParseFile getDefaultBannerFromConfig() {

        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        return Config.mParseConfig.getParseFile("TeamDefaultBanner");
    }

    public static int getDefaultSuggestionWithinDays() {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        // Falls back to 8 days when the key is absent.
        return Config.mParseConfig.getInt("DefaultSearchWithinDays", 8);
    }

    public static float getDefaultShortRadiusFromConfig() {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        return Config.mParseConfig.getNumber("DefaultSearchWithinRadiusKm", 50).floatValue();
    }

    public static int getDefaultMaxFavoriteNb() {
        if (Config.mParseConfig == null) {
            Config.mParseConfig = ParseConfig.getCurrentConfig();
        }

        return Config.mParseConfig.getInt("DefaultSearchMaxResults", 10);
    }
}
