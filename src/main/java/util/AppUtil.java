package util;

import android.location.Location;
import android.location.LocationManager;

public final class AppUtil {

    /** The newest last-known fix of all providers, or null when none has one. */
    public static Location getLastLocation(LocationManager locationManager) {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Nine digits become 12345-6789; anything else is returned unchanged. */
    public static String formatZip(String zip) {
        return zip != null && zip.matches("\\d{9}") ? zip.substring(0, 5) + "-" + zip.substring(5) : zip;
    }
}
