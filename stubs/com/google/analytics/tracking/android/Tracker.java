// Stand-in for Google Analytics v3 Tracker: nothing leaves the device; each hit sent, with the fields set on the
// tracker (such as the screen name), is logged and kept in the list sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    private final Map<String, String> fields = new HashMap<String, String>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(fields);
        hit.putAll(params);
        sent.add(hit);
        Log.i("Analytics", "hit " + hit);
    }
}
