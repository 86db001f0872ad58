package com.parse.ui;

import android.widget.TextView;

import com.parse.ParseConfig;

import java.util.Locale;

/**
 * Reads UI texts from the current Parse config; keys it lacks give null.
 */
public class Config {

    /**
     * @param textView               text view to display text from config on
     * @param strStringNameInLocales name of string in locals array like 'profileFragmentParameterTitle'
     */
    public static void setTextFromConfig(TextView textView, String strStringNameInLocales) {
        // Missing or empty text leaves the view's current text as it is.
        String text = getTextFromConfig(strStringNameInLocales);
        if (text != null && text.length() > 0 && textView != null) {
            textView.setText(text);
        }
    }

    /**
     * @param textView               text view to display text from config on
     * @param strStringNameInLocales name of string in locals array like 'profileFragmentParameterTitle'
     */
    public static void setTextFromConfigForAbout(TextView textView, String strStringNameInLocales) {
        String text = getTextFromConfigForAbout(strStringNameInLocales);
        if (text != null && text.length() > 0 && textView != null) {
            textView.setText(text);
        }
    }

    /**
     * @param strStringNameInLocales name of string in locals array like 'profileFragmentParameterTitle'
     * @return text from config or null if text is not present
     */
    public static String getTextFromConfig(String strStringNameInLocales) {
        // The key is "C" + name + "_" + upper-cased device language. For example,
        // "profileFragmentParameterTitle" on a French device reads
        // "CprofileFragmentParameterTitle_FR".
        return ParseConfig.getCurrentConfig()
                .getString("C" + strStringNameInLocales + "_" + Locale.getDefault().getLanguage()
                        .toUpperCase());
    }

    /**
     * @param strStringNameInLocales name of string in locals array like 'profileFragmentParameterTitle'
     * @return text from config or null if text is not present
     */
    public static String getTextFromConfigForAbout(String strStringNameInLocales) {
        // About keys carry no language suffix: "LBAbout" + name.
        return ParseConfig.getCurrentConfig().getString("LBAbout" + strStringNameInLocales);
    }
}
