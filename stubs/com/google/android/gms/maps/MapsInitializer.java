// Stand-in for the Maps API MapsInitializer: nothing to prepare here.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public static int initialize(Context context) {
        return 0;
    }
}
