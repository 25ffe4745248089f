// Stand-in for Google Analytics v3 EasyTracker: the one tracker of the app.
package com.google.analytics.tracking.android;

import android.content.Context;

public final class EasyTracker extends Tracker {
    private static final EasyTracker instance = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return instance;
    }
}
