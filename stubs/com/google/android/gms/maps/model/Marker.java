// Stand-in for the Maps API Marker: a marker shown on a map, with its position and image.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> shown;
    private final LatLng position;
    private BitmapDescriptor icon;

    public Marker(List<Marker> shown, MarkerOptions options) {
        this.shown = shown;
        position = options.position;
        icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void remove() {
        shown.remove(this);
    }
}
