/*
 * Process-wide singleton that holds two things. The first is ParseObjects stored by objectId, so
 * one screen can hand an object to another. The second is a list of AddActivity instances that can
 * all be finished in one call.
 */
package com.cydetia.sfc.Utils.Cache;

import com.parse.ParseObject;
import com.cydetia.sfc.Add.AddActivity;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityObjectPasserManager {

    private static ActivityObjectPasserManager ourInstance = new ActivityObjectPasserManager();

    private ConcurrentHashMap<String, ParseObject> mParseObjects = new ConcurrentHashMap<>();
    private ArrayList<AddActivity> mAddActivities = new ArrayList<>();

    private ActivityObjectPasserManager() {
    }

    public static ActivityObjectPasserManager getInstance() {
        return ourInstance;
    }

    public ParseObject getParseObject(String objectId) {
        // A null id returns null without a lookup, because ConcurrentHashMap rejects null keys.
        return objectId != null ? mParseObjects.get(objectId) : null;
    }

    public void setParseObject(ParseObject parseObject) {
        // Objects without an objectId are skipped, and a repeated id replaces the earlier entry;
        // nothing here ever removes entries.
        if (parseObject != null && parseObject.getObjectId() != null) {
            mParseObjects.put(parseObject.getObjectId(), parseObject);
        }
    }


    public void addActivityToFinish(AddActivity addActivity) {
        mAddActivities.add(addActivity);
    }

    public void removeActivityToFinish(AddActivity addActivity) {
        mAddActivities.remove(addActivity);
    }

    /**
     * Finishes each registered activity and then empties the list, so a second call does nothing.
     */
    public void finishAllActivities() {
        for (AddActivity addActivity : mAddActivities) {
            addActivity.finish();
        }
        mAddActivities.clear();
    }
}
