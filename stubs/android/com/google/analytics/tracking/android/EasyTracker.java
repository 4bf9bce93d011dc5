/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry here serves: it counts the
 * activities it is told of and sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker instance;
    private int startedActivities;

    public static EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        startedActivities++;
    }

    public void activityStop(Activity activity) {
        startedActivities--;
    }
}
