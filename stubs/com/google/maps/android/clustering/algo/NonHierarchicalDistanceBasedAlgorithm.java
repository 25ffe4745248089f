// Stand-in for the Maps Android utils' NonHierarchicalDistanceBasedAlgorithm: at a zoom, each item not yet taken
// starts a cluster at its position and takes every other free item within 100dp of it on the Web-Mercator screen.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> {
    private static final double MAX_DISTANCE_DP = 100;
    private final List<T> items = new ArrayList<T>();

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public List<Cluster<T>> getClusters(double zoom) {
        // World coordinates in dp at this zoom (256dp tiles).
        double worldSize = 256 * Math.pow(2, zoom);
        double[] x = new double[items.size()], y = new double[items.size()];
        for (int i = 0; i < items.size(); i++) {
            double sin = Math.sin(Math.toRadians(items.get(i).getPosition().latitude));
            x[i] = (items.get(i).getPosition().longitude / 360 + 0.5) * worldSize;
            y[i] = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        }
        List<Cluster<T>> clusters = new ArrayList<Cluster<T>>();
        boolean[] taken = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if (taken[i]) continue;
            Cluster<T> cluster = new Cluster<T>(items.get(i).getPosition());
            for (int j = i; j < items.size(); j++) {
                if (!taken[j] && Math.hypot(x[j] - x[i], y[j] - y[i]) <= MAX_DISTANCE_DP) {
                    taken[j] = true;
                    cluster.getItems().add(items.get(j));
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }
}
