// Stand-in for the Maps Android utils' Cluster: items grouped at one position.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class Cluster<T extends ClusterItem> {
    private final LatLng position;
    private final List<T> items = new ArrayList<T>();

    public Cluster(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public List<T> getItems() {
        return items;
    }

    public int getSize() {
        return items.size();
    }
}
