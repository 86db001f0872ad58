/*
 * Parse object base that adds adaptive image selection and localized text lookup. bestParseFile
 * reads a "<key>_image" object that holds parallel heights, widths and availableScales arrays, and
 * picks the narrowest file that covers the view, using 10% of its size for blur. Without a match
 * it falls back to the plain file column. Text lookups read locale-suffixed columns or a
 * "<key>_label" dictionary keyed by locale, falling back to English and then to the plain column.
 * A static helper lists array entries whose data is not fetched yet.
 */
package com.cydetia.sfc.Generic;

import android.view.View;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public abstract class LBParseObject<T extends ParseObject> extends ParseObject {

    /**
     * For a key of "cover", the variants are read from "cover_image"; without them or a view, the
     * "cover" file column is returned.
     */
    public ParseFile bestParseFile(String forKey, View forView, Boolean forBlur){
        ParseObject adaptiveImages = getParseObject(forKey + "_image");

        if (adaptiveImages != null && forView != null) {
            ParseFile file = bestImageFile(adaptiveImages, forView, forBlur);
            if (file != null) {
                return file;
            }
        }

        return getParseFile(forKey);
    }

    private ParseFile bestImageFile(ParseObject adaptiveObject, View forView, Boolean forBlur) {

        // For blur only a tenth of the size is needed, so a 1080x600 view needs a file of at least
        // 108x60.
        float mult = forBlur?0.1f:1.0f;

        float expectedHeight = mult * forView.getMeasuredHeight();
        float expectedWidth = mult * forView.getMeasuredWidth();

        ArrayList<LBImageInfo> imageInfos = imageInfos(adaptiveObject);

        // The list is sorted by width in ascending order, so the first match is the narrowest file
        // that covers both sides; with no match the result is null.
        for (LBImageInfo imageInfo:imageInfos) {
            if (expectedHeight <= imageInfo.getHeight() && expectedWidth <= imageInfo.getWidth()) {
                return imageInfo.getFile();
            }
        }

        return null;
    }

    public ArrayList<LBImageInfo> imageInfos(ParseObject adaptiveObject) {
        ArrayList<LBImageInfo> result = new ArrayList<>();

        // If any of the three arrays is missing, the result is empty.
        if (!adaptiveObject.has("heights") || !adaptiveObject.has("widths") || !adaptiveObject.has("availableScales")) {
            return result;
        }

        int index = 0;

        List<Integer> widths = adaptiveObject.getList("widths");
        List<String> keys = adaptiveObject.getList("availableScales");
        List<Integer> heights = adaptiveObject.getList("heights");

        // The heights list drives the loop, and it stops at the shortest of the three lists.
        for (int height:heights) {
            if (keys.size() <= index || widths.size() <= index) {
                break;
            }
            int width = widths.get(index);
            String key = keys.get(index);

            // Each availableScales entry names the column that holds that variant's file; variants
            // whose file is absent are skipped, but the index still advances.
            ParseFile file = adaptiveObject.getParseFile(key);

            if (file != null) {
                result.add(new LBImageInfo(height, width, key, file));
            }
            index++;
        }

        Collections.sort(result, new Comparator<LBImageInfo>() {
            @Override
            public int compare(LBImageInfo lhs, LBImageInfo rhs) {
                // Equal widths compare as 0, and the list sort is stable, so such entries keep
                // their array order.
                return lhs.getWidth() == rhs.getWidth() ? 0 : lhs.getWidth() < rhs.getWidth() ? -1 : 1;
            }
        });

        return result;
    }

    //LOCALIZATION
    private static HashMap<String, String> getSupportedLanguages() {
        HashMap<String, String> languages = new HashMap<String, String>();
        languages.put("en", "en_US");
        languages.put("fr", "fr_FR");
        // The "*" entry is the fallback for any language not listed.
        languages.put("*", "en_US");
        return languages;
    }

    public static String selectedKeyForCurrentLocal() {
        HashMap<String, String> map = getSupportedLanguages();
        // For example, language "fr" maps to "fr_FR", while "de" is not listed and falls back to
        // "en_US".
        return map.get(Locale.getDefault().getLanguage()) != null ? map.get(Locale.getDefault().getLanguage()) : map.get("*");
    }

    /**
     * For a column "title" under a French locale this reads "title_fr_FR"; it returns null if that
     * column is absent, with no English fallback.
     */
    public String bestValueForString(String column){

        String selectedKey = selectedKeyForCurrentLocal();
        if(has(column + "_" + selectedKey)) {
            return super.getString(column + "_" + selectedKey);
        }

        return null;
    }

    public String localizedTextForKey(String key){

        try {

            ParseObject dictionary = this.getParseObject(key + "_label");

            if(dictionary != null) {

                // Tries language_country first (for example "fr_CA"), then the language with its
                // own code in upper case ("fr_FR"), then "en_US".
                if (dictionary.has(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry())) {
                    return dictionary.getString(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
                }
                else if (dictionary.has(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getLanguage().toUpperCase())) {
                    return dictionary.getString(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getLanguage().toUpperCase());
                }
                else if (dictionary.has("en_US")) {
                    return dictionary.getString("en_US");
                }
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

        // The plain column is the last fallback, or null if it is absent.
        return has(key)?super.getString(key):null;
    }

    public String localizedLongTextForKey(String key){

        // For example, "body" becomes "body_en_US", and the text is the "content" field of that
        // JSON column.
        key = key + "_" + selectedKeyForCurrentLocal();

        try {
            return has(key)?getJSONObject(key).getString("content"):null;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Reads only "fr_FR" from the label dictionary, with no fallback; the result is null when
     * there is no label object.
     */
    public String frTextForKey(String key){

        try {

            ParseObject dictionary = this.getParseObject(key + "_label");

            if(dictionary != null) {
                return dictionary.getString("fr_FR");
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Same as frTextForKey, but reads "en_US".
     */
    public String enTextForKey(String key){

        try {

            ParseObject dictionary = this.getParseObject(key + "_label");

            if(dictionary != null) {
                return dictionary.getString("en_US");
            }

        }catch (IllegalStateException e){
            e.printStackTrace();
        }

        return null;

    }

    /**
     * One image variant: its pixel size, its column name and its file.
     */
    private class LBImageInfo {
        private int height;
        private int width;
        private String key;
        private ParseFile file;

        public LBImageInfo(int height, int width, String key, ParseFile file) {
            this.height = height;
            this.width = width;
            this.key = key;
            this.file = file;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public ParseFile getFile() {
            return file;
        }

        public void setFile(ParseFile file) {
            this.file = file;
        }
    }

    /**
     * Returns the array entries whose data is not yet fetched, or an empty list when the array is
     * missing. Every element is taken to be a ParseObject.
     */
    public static ArrayList<ParseObject> notAvailableDataInArray(ParseObject parseObject, String arrayName) {

        // Each element is cast to ParseObject.
        List<ParseObject> objects = parseObject.<ParseObject>getList(arrayName);

        ArrayList<ParseObject> missingObjects = new ArrayList<>();

        if (objects == null)
            return missingObjects;

        for (ParseObject object : objects) {
            // Entries that are unfetched pointers report no available data and are collected.
            if (!object.isDataAvailable()) {
                missingObjects.add(object);
            }
        }

        return missingObjects;
    }

}
