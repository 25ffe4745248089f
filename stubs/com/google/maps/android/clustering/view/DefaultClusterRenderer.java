// Stand-in for the Maps Android utils' DefaultClusterRenderer: replaces the markers of the last clustering with one
// marker per cluster (when shouldRenderAsCluster) or per item, calling the hooks subclasses override, and keeps
// which marker shows which cluster or item for taps.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, T> markerToItem = new HashMap<Marker, T>();
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<Marker, Cluster<T>>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        // Every old marker is removed and new ones are added at once, without the library's
        // animated transition.
        for (Marker marker : markerToItem.keySet()) marker.remove();
        for (Marker marker : markerToCluster.keySet()) marker.remove();
        markerToItem.clear();
        markerToCluster.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                markerToCluster.put(map.addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                onBeforeClusterItemRendered(item, options);
                Marker marker = map.addMarker(options);
                markerToItem.put(marker, item);
                onClusterItemRendered(item, marker);
            }
        }
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Two or more items make a cluster marker here; the library's default needs more than
        // four.
        return cluster.getSize() > 1;
    }

    /**
     * Empty here; the library's default gives the marker an icon showing the cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }
}
