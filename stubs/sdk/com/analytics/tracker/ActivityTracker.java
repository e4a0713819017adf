/*
 * Stand-in for a third-party analytics tracker SDK, which no package registry serves:
 * every call is a no-op so the screens run.
 */
package com.analytics.tracker;

import android.content.Context;

public class ActivityTracker {

    public static void setDebugMode(boolean debug) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
