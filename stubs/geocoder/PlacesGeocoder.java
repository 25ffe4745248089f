// Stand-in for the device's geocoding service behind android.location.Geocoder (a Robolectric shadow, named in
// robolectric.properties): getFromLocationName looks the name up in the places of stubs/geocoder/places.csv
// (town, state, zip code, latitude, longitude), as a town, "town, ST" or a zip code, case and spaces aside.
package geocoder;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class PlacesGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        String wanted = key(locationName);
        List<Address> found = new ArrayList<Address>();
        List<String> lines = Files.readAllLines(Paths.get("stubs/geocoder/places.csv"));
        for (String line : lines.subList(1, lines.size())) {
            String[] place = line.split(",");
            if (found.size() < maxResults && (wanted.equals(key(place[0])) || wanted.equals(key(place[0] + "," + place[1])) || wanted.equals(place[2]))) {
                Address address = new Address(Locale.getDefault());
                address.setAddressLine(0, place[0] + ", " + place[1] + " " + place[2]);
                address.setLatitude(Double.parseDouble(place[3]));
                address.setLongitude(Double.parseDouble(place[4]));
                found.add(address);
            }
        }
        return found;
    }

    private static String key(String name) {
        return name.replaceAll("\\s", "").toLowerCase(Locale.US);
    }
}
