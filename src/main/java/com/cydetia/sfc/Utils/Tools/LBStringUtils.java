package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.text.TextUtils;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LBStringUtils {

    private static final Pattern BB_TAG = Pattern.compile("\\[(/?)(b|i|u|s|color|url|size)(=([^\\]]*))?\\]", Pattern.CASE_INSENSITIVE);

    /** Text with its BBCode tags ([b], [i], [u], [s], [color=..], [size=..], [url=..]) taken out; null stays null. */
    public static String bbCodeToString(String bbCode) {
        if (bbCode == null) return null;
        return BB_TAG.matcher(bbCode).replaceAll("");
    }

    /** BBCode turned into the HTML that Html.fromHtml reads; line breaks become &lt;br&gt;. */
    public static String bbCodeToHTML(String bbCode) {
        if (bbCode == null) return null;
        String text = TextUtils.htmlEncode(bbCode);
        // htmlEncode leaves brackets alone, so the tags are still there to convert
        text = text.replaceAll("(?i)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>");
        Matcher m = BB_TAG.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            boolean close = !m.group(1).isEmpty();
            String tag = m.group(2).toLowerCase(Locale.US);
            String value = m.group(4);
            String html;
            switch (tag) {
                case "color":
                    html = close ? "</font>" : "<font color=\"" + value + "\">";
                    break;
                case "size":
                    html = close ? "</big>" : "<big>";
                    break;
                case "url":
                    html = close ? "</a>" : "<a href=\"" + value + "\">";
                    break;
                default:
                    html = "<" + (close ? "/" : "") + tag + ">";
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(html));
        }
        m.appendTail(sb);
        return sb.toString().replace("\n", "<br>");
    }

    /** Each word starts with an upper-case letter: "mardi 12 mars" gives "Mardi 12 Mars". */
    public static String toTitleCase(String input) {
        if (input == null) return null;
        StringBuilder sb = new StringBuilder(input.length());
        boolean next = true;
        for (char c : input.toCharArray()) {
            if (Character.isWhitespace(c) || c == '-' || c == '\'') {
                next = true;
                sb.append(c);
            } else if (next) {
                sb.append(Character.toTitleCase(c));
                next = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The form searched in the "searchString" columns: lower case, accents removed, trimmed.
     * "  Paris Saint-Germain Élite " gives "paris saint-germain elite".
     */
    public static String stringForSearch(String input) {
        if (input == null) return null;
        String noAccents = Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return noAccents.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }

    /** Each [[Tag]] of the template replaced by its value; tags with no value stay as they are. */
    public static String stringWithTag(String template, Map<String, String> tags) {
        if (template == null || tags == null) return template;
        String result = template;
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            if (tag.getValue() != null) result = result.replace(tag.getKey(), tag.getValue());
        }
        return result;
    }

    /**
     * The web address of a Facebook page given as a name, an id or an address; the fb:// form when
     * the Facebook app can open it. Null or empty gives null.
     */
    public static String formatFacebookPageURLIfPossible(Context context, String facebook) {
        if (facebook == null || facebook.trim().isEmpty()) return null;
        String page = facebook.trim();
        String url;
        if (page.startsWith("http://") || page.startsWith("https://")) {
            url = page.replaceFirst("^http://", "https://");
        } else {
            page = page.replaceFirst("^(www\\.)?(m\\.)?facebook\\.com/", "").replaceFirst("^/", "");
            url = "https://www.facebook.com/" + page;
        }
        if (context != null && ConnectionUtils.hasFacebookApp(context)) {
            return "fb://facewebmodal/f?href=" + url;
        }
        return url;
    }
}
