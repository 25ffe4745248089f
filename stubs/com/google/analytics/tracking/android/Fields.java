// Stand-in for Google Analytics v3 Fields: the parameter name of the screen name.
package com.google.analytics.tracking.android;

public final class Fields {
    public static final String SCREEN_NAME = "&cd";
}
