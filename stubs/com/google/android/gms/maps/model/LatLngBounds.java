// Stand-in for the Maps API LatLngBounds: a box, which may cross the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // The library throws when southwest latitude exceeds northeast; no such check here.
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        double lng = point.longitude;
        boolean inLng = southwest.longitude <= northeast.longitude
                ? southwest.longitude <= lng && lng <= northeast.longitude
                : lng >= southwest.longitude || lng <= northeast.longitude;
        return inLng && southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
    }
}
