// Stand-in for the Facebook SDK 3.x internal Utility: the application id from the manifest's meta-data.
package com.facebook.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class Utility {
    public static String getMetadataApplicationId(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
