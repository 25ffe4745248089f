/*
 * Holds the station list for a search, with its filter settings and the user's location, and hands
 * out filtered copies of it. refreshStations takes a new list, marks favorites from the stored
 * favorite IDs and sorts it. getNearbyStations and getFavoriteStations each copy the priced
 * stations, then drop those beyond the radius, those on the wrong side of the favorite flag and
 * those lacking every chosen amenity. Distances use the last known system location, or an
 * explicitly set location once setGpsLocation switches the source. Setters that change sort order
 * or location re-sort the held list in place.
 */
package com.evdadex.gaspricesearch;

import util.AppUtil;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.evdadex.model.Amenity;
import com.evdadex.model.Favorite;
import com.evdadex.model.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Search and Filter model for Stations including price, distance, and amenities filters.
 */
public final class StationSearch {

    /**
     * Non-null after construction or refreshStations. It is sorted in place, so the list passed to
     * refreshStations is reordered too.
     */
    private List<Station> stations;
    /**
     * IDs are strings matched against store numbers after parsing; updateFavorite edits this list
     * in place.
     */
    private List<Favorite> favorites;
    private Location lastLocation;
    /**
     * Ignores the location it is handed and re-reads the last known one through AppUtil.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(); // just re-pull the last known location
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { /* no-op */ }

        @Override
        public void onProviderEnabled(String provider) { /* no-op */ }

        @Override
        public void onProviderDisabled(String provider) { /* no-op */ }
    };
    private LocationManager locationManager;

    private int locationSource = 0; // 0 = SYSTEM DEFAULT, 1 = GPS
    private Location gpsLocation = null; // explicitly set location, stored separately

    /**
     * Zero means no limit, except that with source 1 the first filter call turns it into 25.
     */
    private double nearbyRadius = 0;
    /**
     * Used instead of nearbyRadius when sorting by price.
     */
    private double defaultRadius = 25;
    private List<String> amenityCodes = new ArrayList<>();
    private boolean sortByDistance = true;
    /**
     * Fuel type of the price (Station.getPrice). The same type drives price sorting, the price
     * filter and the displayed price.
     */
    private int priceIndex = 1;

    public StationSearch(Context context, List<Favorite> favorites) {
        final Amenity[] amenities = {
                new Amenity("ATM", "2"),                    // convenience
                new Amenity("Restrooms", "56"),             // convenience

                new Amenity("Car Wash", "8"),               // car
                new Amenity("Diesel", "14"),                // car

                new Amenity("Large Truck Fueling", "42"),   // truck
                new Amenity("Travel Plazas", "55"),         // truck

                new Amenity("Double Points", "15"),         // rewards
                new Amenity("Triple Points", "51"),         // rewards
                new Amenity("Driver Rewards", "17"),        // rewards

                new Amenity("Bulk DEF", "6"),               // other
                new Amenity("Open 24/7", "36"),             // other
                new Amenity("Kerosene", "29"),              // other
                new Amenity("Showers", "43"),               // other

                // food places
                new Amenity("Arby's", "1"),
                new Amenity("Good To Go", "22"),
                new Amenity("Nathan's", "35"),
                new Amenity("Godfather's Pizza", "21"),
                new Amenity("Dunkin Donuts", "18"),
                new Amenity("Burger King", "7"),
                new Amenity("Quiznos", "39"),
                new Amenity("Blimpie", "3"),
                new Amenity("Subway", "46"),
                new Amenity("Mountain Top Coffee", "34"),
                new Amenity("Wendy's", "53"),
                new Amenity("Bojangles", "5"),
                new Amenity("Dairy Queen", "16"),
                new Amenity("Perkins", "37"),
                new Amenity("Steak & Shake", "44")
        };

        stations = Collections.emptyList(); // all stations available

        this.favorites = favorites;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Takes an initial reading so hasLocation and distances work before any updates are
        // requested.
        updateLocation();
    }

    public boolean hasLocation() {
        return lastLocation != null;
    }

    public Location getLastLocation() { return lastLocation; }

    public List<Station> getStations() { return stations; }

    public void setFavorites(List<Favorite> favorites) {
        this.favorites = favorites;
    }

    public void updateLocation() {
        // If this yields null, getCurrentLocation falls back to a fixed point.
        lastLocation = AppUtil.getLastLocation(locationManager);
    }

    /**
     * Zero minimum time and distance ask for every fix from both providers. Both registrations
     * share one listener, so the single removeUpdates in stopLocationUpdates ends both.
     */
    public void startLocationUpdates() {
        // using NETWORK_PROVIDER
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);

        // using GPS_PROVIDER
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    public void refreshStations(List<Station> stations) {
        this.stations = stations;

        if (this.stations == null)
            this.stations = Collections.emptyList();

        // copy over favorites status from external source
        for (final Station station : this.stations) {
            // Only sets the flag; a station matching no favorite keeps the flag it arrived with. A
            // non-numeric ID throws in parseInt and is skipped.
            for (final Favorite fav : favorites) {
                try {
                    final int favID = Integer.parseInt(fav.getFavoriteID());

                    if (station.getStoreNumber() == favID) {
                        station.setFavorite(true);
                    }
                }
                catch (Exception e) {
                }
            }
        }

        sortStations();
    }

    /**
     * The filter methods copy the held list in order, so their results follow the last sort.
     */
    public void sortStations() {
        if (sortByDistance) {
            Collections.sort(stations, new Comparator<Station>() {
                @Override
                public int compare(Station lhs, Station rhs) {
                    // signum turns the double gap into -1, 0 or 1 before the cast, so 2.4 against
                    // 2.1 miles gives 1 instead of a truncated 0.
                    return (int) Math.signum(distanceMiles(lhs) - distanceMiles(rhs));
                }
            });
        } else {
            Collections.sort(stations, new Comparator<Station>() {
                @Override
                public int compare(Station lhs, Station rhs) {
                    // A missing price for the chosen fuel counts as 0, so such stations sort first
                    // in ascending price order.
                    return (int) Math.signum(
                            (lhs.getPrice(priceIndex) != null ? lhs.getPrice(priceIndex).getPrice() : 0) -
                            (rhs.getPrice(priceIndex) != null ? rhs.getPrice(priceIndex).getPrice() : 0));
                }
            });
        }
    }

    public void setGpsLocation(android.location.Location gpsLocation) {
        // A null location leaves the source unchanged. Otherwise distances now use this location,
        // so the list is re-sorted.
        if (gpsLocation != null) {
            locationSource = 1;
            this.gpsLocation = gpsLocation;
            sortStations();
        }
    }

    /**
     * Replaces every filter at once and re-sorts, since the sort key and the fuel type used for
     * price order may both have changed. The amenity list is kept by reference.
     */
    public void configureFilters(List<String> amenityCodes, double nearbyRadius, double defaultRadius, int priceIndex, boolean sortByDistance) {
        this.priceIndex = priceIndex;
        this.sortByDistance = sortByDistance;
        this.nearbyRadius = nearbyRadius;
        this.defaultRadius = defaultRadius;
        this.amenityCodes = amenityCodes;
        sortStations();
    }

    public int getPriceIndex() {
        return priceIndex;
    }

    public boolean isSortByDistance() {
        return sortByDistance;
    }

    public double getNearbyRadius() {
        return nearbyRadius;
    }

    public double getDefaultRadius() {
        return defaultRadius;
    }

    public List<String> getAmenityCodes() {
        return amenityCodes;
    }

    public int getLocationSource() {
        return locationSource;
    }

    public Location getGpsLocation() {
        return gpsLocation;
    }

    /**
     * Returns to the system location and clears the nearby radius; gpsLocation itself is kept, so
     * getGpsLocation still returns it.
     */
    public void resetLocation() {
        locationSource = 0;
        nearbyRadius = 0;
        sortStations();
    }

    /**
     * Returns a new list in the held order, so callers may remove items freely. A station is
     * dropped when it has no price data, no price for priceIndex, or a price of exactly 0.
     */
    public List<Station> getStationsWithPrice() {
        List<Station> stations;

        if (this.stations == null) {
            stations = Collections.emptyList();
        }
        else
        {
            stations = new ArrayList<>(this.stations);

            for (Iterator<Station> it = stations.iterator(); it.hasNext();) {
                final Station station = it.next();
                if (station.getPrices() == null || station.getPrice(priceIndex) == null || station.getPrice(priceIndex).getPrice() == 0) {
                    it.remove();
                    continue;
                }
            }
        }

        return stations;
    }

    public List<Station> getNearbyStations() {
        // filter out by price
        final List<Station> stations = getStationsWithPrice();

        // This write persists: with source 1, the first call leaves nearbyRadius at 25 for later
        // calls too.
        if (nearbyRadius == 0 && locationSource == 1) {
            nearbyRadius = 25;
        }

        // filter out by location
        double actualRadius = (sortByDistance ? nearbyRadius : defaultRadius);

        // A zero radius is treated as 10000 miles, letting through every station within that
        // distance.
        if (actualRadius == 0)
            actualRadius = 10000;

        for (Iterator<Station> it = stations.iterator(); it.hasNext();) {
            final Station station = it.next();
            // Favorites belong to the other section, so they are excluded here whatever their
            // distance.
            if (station.isFavorite())
            {
                it.remove();
                continue;
            }
            if (distanceMiles(station) > actualRadius) {
                it.remove();
                continue;
            }
        }

        // filter out by amenities
        if (amenityCodes.size() > 0) {
            // Amenities are combined with OR: a station stays if it has any one of the chosen
            // codes.
            for (Iterator<Station> it = stations.iterator(); it.hasNext();) {
                final Station station = it.next();
                if (!matchesAmenities(station)) {
                    it.remove();
                }
            }
        }

        return stations;
    }

    /**
     * Reads element 15 of the station's raw array as a string of '0' and '1' flags and uses each
     * code, parsed as a number, as an index into it; code "8" matches when the character at index
     * 8 is '1'. When element 15 is absent, the fallback string holds no '1', so the station
     * matches no code.
     */
    private boolean matchesAmenities(Station station)
    {
        String originalString = null;

        if (station.getOriginalArray().size() > 15 && station.getOriginalArray().get(15) != null)
            originalString = (String) station.getOriginalArray().get(15);
        else
            originalString = "000000000000000000000000000000000000000000000000000000000";

        boolean foundMatch = false;

        for (String code : amenityCodes) {
            // find all stations that have at least one of the matching wildcards in the right positions
            if (originalString.charAt(Integer.parseInt(code)) == '1') {
                foundMatch = true;
                break;
            }
        }

        return foundMatch;
    }

    /**
     * Mirrors getNearbyStations with the favorite test inverted, sharing its radius rule and its
     * write to nearbyRadius.
     */
    public List<Station> getFavoriteStations() {
        // filter out by price
        final List<Station> stations = getStationsWithPrice();

        if (nearbyRadius == 0 && locationSource == 1) {
            nearbyRadius = 25;
        }

        // filter out by location
        double actualRadius = (sortByDistance ? nearbyRadius : defaultRadius);

        if (actualRadius == 0)
            actualRadius = 10000;

        for (Iterator<Station> it = stations.iterator(); it.hasNext();) {
            final Station station = it.next();
            if (!station.isFavorite())
            {
                it.remove();
                continue;
            }
            if (distanceMiles(station) > actualRadius) {
                it.remove();
                continue;
            }
        }

        // filter out by amenities
        if (amenityCodes.size() > 0) {
            for (Iterator<Station> it = stations.iterator(); it.hasNext();) {
                Station station = it.next();
                if (!matchesAmenities(station)) {
                    it.remove();
                }
            }
        }

        return stations;
    }

    /**
     * Used for distances when the source is 0; it never returns null.
     */
    public Location getCurrentLocation() {
        if (lastLocation == null) {
            // fixed fallback position, not stored as the last known location
            Location location = new Location("default");
            location.setLatitude(40.5608);
            location.setLongitude(-74.2926);
            return location;
        }
        return lastLocation;
    }

    /**
     * Location.distanceTo gives meters and the factor turns them into miles, so 1609.344 meters
     * gives about 1.0. With source 0 and no fix, distances are measured from the fixed fallback
     * point.
     */
    public double distanceMiles(Station station) {
        if (locationSource == 0) {
            return getCurrentLocation().distanceTo(station.getLocation()) * 0.000621371192;
        }
        else
        {
            // TODO: is this the best thing to do absent a source location?
            if (gpsLocation != null) {
                return gpsLocation.distanceTo(station.getLocation()) * 0.000621371192;
            }
            else {
                return 0.0f;
            }
        }
    }

    /**
     * First removes every entry for this store number, then adds one back only when favorite is
     * true. That leaves exactly one entry for the store when favorite is true and none when it is
     * false.
     */
    public void updateFavorite(Station station, boolean favorite) {
        // remove from our list of favorites (IDs)
        for (Iterator<Favorite> it = favorites.iterator(); it.hasNext();) {
            try {
                // A favorite ID that is not numeric is skipped, as in refreshStations.
                if (Integer.parseInt(it.next().getFavoriteID()) == station.getStoreNumber()) {
                    it.remove();
                }
            }
            catch (NumberFormatException e) {
            }
        }

        // set station state as well
        station.setFavorite(favorite);

        // if it's a favorite now, add to our list of favorites
        if (favorite) {
            Favorite fav = new Favorite();
            fav.setFavoriteID(station.getStoreNumber().toString());
            favorites.add(fav);
        }
    }

    /**
     * Do we have an amenity filter set up?
     * @return true if we have at least one amenity configured, false otherwise
     */
    public boolean hasAmenityFilter() {
        // Checks for null as well as for an empty list.
        return  amenityCodes != null && !amenityCodes.isEmpty();
    }
}
