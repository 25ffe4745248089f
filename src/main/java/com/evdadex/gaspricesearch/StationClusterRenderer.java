/*
 * Draws the station markers on the map: groups of more than five stations become a count bubble,
 * and each single station becomes a price tag, with a separate layout for the cheapest visible
 * station. GpsSearchFragment calls setLowestPriceStation while it reclusters. Markers already on
 * the map are not redrawn by the base renderer, so the new and the previous lowest stations are
 * queued in pendingItems, and their icons are rebuilt when onClusterItemRendered reaches them.
 */
package com.evdadex.gaspricesearch;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.model.Price;
import com.evdadex.model.Station;

import java.util.ArrayList;
import java.util.Locale;

public final class StationClusterRenderer extends DefaultClusterRenderer<Station> {

    // Stations whose already rendered markers need their icon refreshed.
    private ArrayList<Station> pendingItems = new ArrayList<Station>();
    // The cluster item to be highlighted
    private Station lowestPriceStation = null;
    private Activity activity;

    private final IconGenerator iconGenerator;
    private final LayoutInflater inflater;

    public StationClusterRenderer(Activity activity, GoogleMap map, ClusterManager<Station> clusterManager) {
        super(activity, map, clusterManager);

        iconGenerator = new IconGenerator(activity);

        this.activity = activity;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Queues both the new station and the one it replaces, so the old highlight is removed and the
     * new one is drawn; a null station only unqueues nothing and clears the highlight.
     */
    public void setLowestPriceStation(Station station) {
        if (station != null) {
            pendingItems.add(station);
        }
        if (this.lowestPriceStation != null) {
            pendingItems.add(lowestPriceStation);
        }
        lowestPriceStation = station;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Station> cluster, MarkerOptions markerOptions) {
        View clusterItemView = inflater.inflate(R.layout.gps_map_cluster, null);
        iconGenerator.setContentView(clusterItemView);

        TextView clusterTextView = (TextView) clusterItemView.findViewById(R.id.cluster_count);
        // A cluster of six stations shows "6" on its bubble.
        clusterTextView.setText(""+cluster.getSize());
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
        markerOptions.position(cluster.getPosition());
    }

    @Override
    protected void onBeforeClusterItemRendered(Station station, MarkerOptions markerOptions) {
        View clusterItemView = null;
        // Compares identity, not equality, so only the exact Station object that was set is
        // highlighted.
        if (station == lowestPriceStation) {
            clusterItemView = inflater.inflate(R.layout.gps_map_cluster_item_lowest, null);
        } else {
            clusterItemView = inflater.inflate(R.layout.gps_map_cluster_item, null);
        }
        iconGenerator.setContentView(clusterItemView);

        HessApplication app = (HessApplication)activity.getApplication();
        Price price = station.getPrice(app.gasPriceManager.getPriceIndex());
        double priceValue = (price != null) ? price.getPrice() : Double.NaN;
        // Formats with two decimals in US locale, so 3.459 becomes "$3.46"; a station without a
        // price gets NaN, which prints as "$NaN".
        String priceString = "$" + String.format(Locale.US, "%1.2f", priceValue);

        TextView markerPriceTextView = (TextView) clusterItemView.findViewById(R.id.gps_map_price);
        markerPriceTextView.setText(priceString);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
        markerOptions.position(station.getPosition());
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Up to five nearby stations are drawn as separate price markers; six or more become one
        // cluster bubble.
        return cluster.getSize() > 5;
    }

    @Override
    protected void onClusterItemRendered(Station station, Marker marker) {
        // Only queued stations are redrawn, each then removed from the queue once; others keep the
        // icon set in onBeforeClusterItemRendered.
        if (pendingItems.contains(station)) {
            pendingItems.remove(station);

            View clusterItemView = null;
            if (station == lowestPriceStation) {
                clusterItemView = inflater.inflate(R.layout.gps_map_cluster_item_lowest, null);
            } else {
                clusterItemView = inflater.inflate(R.layout.gps_map_cluster_item, null);
            }
            iconGenerator.setContentView(clusterItemView);

            HessApplication app = (HessApplication)activity.getApplication();
            Price price = station.getPrice(app.gasPriceManager.getPriceIndex());
            String priceString = String.format(Locale.US, "$%1.2f", (price != null) ? price.getPrice() : Double.NaN);
            TextView markerPriceTextView = (TextView)clusterItemView.findViewById(R.id.gps_map_price);
            markerPriceTextView.setText(priceString);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
        }

        super.onClusterItemRendered(station, marker);
    }
}
