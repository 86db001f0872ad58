/*
 * Compares and edits lists of ParseObjects by their objectId rather than by object identity or
 * equals.
 */
package com.cydetia.sfc.Utils.Parse;

import com.parse.ParseObject;

import java.util.List;

public class LBParseObjectUtils {

    /**
     * Treats the lists as sets of objectIds checked in both directions, ignoring order and
     * repeats. [A, A, B] against [B, A] returns true, and two empty lists return true. The nested
     * scans cost about n×m comparisons.
     */
    public static boolean areTwoArrayTheSame(List<ParseObject> source, List<ParseObject> target) {
        if ((source == null && target != null) || (source != null && target == null)) {
            return false;
        }

        // both lists are null
        if (source == null) {
            return true;
        }

        for (ParseObject parseObjectItem1 : source) {
            boolean existInTwo = false;
            for (ParseObject parseObjectItem2 : target) {
                if (parseObjectItem1.getObjectId().equals(parseObjectItem2.getObjectId())) {
                    existInTwo = true;
                    break;
                }
            }

            if (!existInTwo) {
                return false;
            }
        }

        for (ParseObject parseObjectItem1 : target) {
            boolean existInTwo = false;
            for (ParseObject parseObjectItem2 : source) {
                if (parseObjectItem1.getObjectId().equals(parseObjectItem2.getObjectId())) {
                    existInTwo = true;
                    break;
                }
            }

            if (!existInTwo) {
                return false;
            }
        }

        return true;
    }

    /**
     * The loop keeps the last matching element, so only that one occurrence is removed. Other
     * elements with the same objectId stay in the list.
     */
    public static void removeObjectFromArray(List<ParseObject> array, ParseObject object) {
        if (array == null) {
            return;
        }

        ParseObject foundParseObject = null;
        for (ParseObject parseObjectItem : array) {
            if (object.getObjectId().equals(parseObjectItem.getObjectId())) {
                foundParseObject = parseObjectItem;
            }
        }

        if (foundParseObject != null) {
            array.remove(foundParseObject);
        }
    }
}
