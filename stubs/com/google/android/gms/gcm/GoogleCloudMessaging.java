// Stand-in for Google Cloud Messaging's client: register hands out a new unique registration id.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging {
    private static final GoogleCloudMessaging instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return instance;
    }

    public String register(String senderId) throws IOException {
        return UUID.randomUUID().toString();
    }
}
