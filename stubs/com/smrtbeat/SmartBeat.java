package com.smrtbeat;

import android.util.Log;

/**
 * Stand-in for the SmartBeat crash reporting service: log lines and breadcrumbs go to
 * android.util.Log under the tag "SmartBeat". The frame hooks, which let the service capture the
 * GL screen for a crash report, do nothing here: no report is ever sent.
 */
public class SmartBeat {
    private static final String TAG = "SmartBeat";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void leaveBreadcrumbs(String breadcrumb) {
        Log.i(TAG, "breadcrumb: " + breadcrumb);
    }

    public static void onSurfaceCreated(int glVersion, boolean captureScreen) {
    }

    public static void beginOnDrawFrame() {
    }

    public static void endOnDrawFrame() {
    }
}
