/*
 * Shows nearby gas stations either as a list or as a clustered map, and lets the user search for a
 * place by name, open a filter screen and open a station's details. onCreateView wires the buttons
 * and the list to the activity's shared price adapter and restores the list or map mode.
 * onActivityCreated attaches the child map fragment and the analytics tracker. onResume starts or
 * reattaches a retained StationDelayFragment that loads stations behind a splash, and onCompletion
 * removes both. The map is built on the first map or locate-me press; after that, refreshes and
 * camera moves rebuild the clusters from the application's stations, and location state lives in
 * the application's gasPriceManager.
 */
package com.evdadex.gaspricesearch;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.evdadex.CompletionCallback;
import com.evdadex.FilterActivity;
import com.evdadex.HessApplication;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.SplashScreenFragment;
import com.evdadex.StoreDetailsFragment;
import com.evdadex.model.Price;
import com.evdadex.model.Response;
import com.evdadex.model.Station;

import java.util.ArrayList;
import java.util.List;

public final class GpsSearchFragment extends Fragment implements View.OnClickListener, CompletionCallback {

    /**
     * The list is the switcher's first child and the map its second; ViewMode switches between
     * them and keeps the selected states of listButton and mapButton matching the shown child.
     */
    ViewSwitcher switcher;
    Button listButton;

    /**
     * Its selected state is the record of whether map mode is showing: the filter button and
     * onSaveInstanceState read it.
     */
    public Button mapButton;
    EditText searchField;

    private Button searchButton;
    private ImageButton filterButton;

    private Tracker tracker;

    /**
     * Taken from MainActivity.priceAdapter rather than created here, so the list and the details
     * screen share one adapter and its search query.
     */
    public StationAdapter adapter;

    /**
     * Non-null while this fragment still has to remove the loader and splash; onCompletion nulls
     * it so that a second completion only refreshes the adapter.
     */
    private StationDelayFragment delayFragment;
    private SplashScreenFragment splashFragment;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private ClusterManager<Station> clusterManager;
    private StationClusterRenderer renderer;

    private LatLng mapCenter;
    /**
     * Every camera snap (initMap, and refreshMap with snapToLocation) uses this zoom level.
     */
    private static int defaultZoom = 11;

    /**
     * Decides whether the map and locate-me buttons call initMap or refreshMap(true); initMap sets
     * it before doing anything else.
     */
    public boolean mapInitialized = false;

    /**
     * Ensures the location-off toast from setMenuVisibility appears at most once for this fragment
     * instance.
     */
    private boolean locationPrompted = false;

    public GpsSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_section_gps, container, false);

        final HessApplication app = (HessApplication)getActivity().getApplication();
        switcher = (ViewSwitcher)rootView.findViewById(R.id.gps_switcher);
        listButton = (Button)rootView.findViewById(R.id.gps_list_btn);
        mapButton = (Button)rootView.findViewById(R.id.gps_map_btn);
        listButton.setOnClickListener(this);
        listButton.setTypeface(HessApplication.montserratTypeface);

        mapButton.setOnClickListener(this);
        mapButton.setTypeface(HessApplication.montserratTypeface);


        // The anonymous listeners below need the fragment itself, because inside them "this" is
        // the listener.
        final GpsSearchFragment fragment = this;


        searchButton = (Button)rootView.findViewById(R.id.searchButton);
        filterButton = (ImageButton)rootView.findViewById(R.id.filterButton);

        searchField = (EditText)rootView.findViewById(R.id.search);
        searchField.setTypeface(HessApplication.montserratTypeface);

        searchButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                String query = searchField.getText().toString();

                HessApplication app = (HessApplication)getActivity().getApplication();

                // An empty query clears the search and falls back to the reset location; any other
                // text is geocoded in the background, and the list is updated in
                // GeocodeTask.onPostExecute.
                if(query.length() == 0) {
                    app.gasPriceManager.resetLocation();
                    adapter.clearSearchQuery();
                    adapter.notifyDataSetChanged();
                } else {
                    GeocodeTask task = new GeocodeTask();
                    task.execute(new String[]{query});
                }
            }
        });

        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getActionBar().hide();
                ((MainActivity)getActivity()).gpsSearchFragment = fragment;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FilterActivity filterFragment = new FilterActivity();

                Bundle data = new Bundle();
                // Tells the filter screen whether it was opened from map mode.
                data.putBoolean("inMap", mapButton.isSelected());
                filterFragment.setArguments(data);

                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Added over the whole content area with a back stack entry, so Back removes the
                // filter screen and returns here.
                ft.add(android.R.id.content, filterFragment).addToBackStack(null).commit();

                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
            }
        });

        ListView list = (ListView)rootView.findViewById(R.id.gps_stations_list);
        // Sorts the stations before the list binds to the adapter, so the first draw is already in
        // order.
        app.gasPriceManager.sortStations();
        adapter = ((MainActivity)getActivity()).priceAdapter;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Station station = (Station)adapter.getItem(position);
                showStoreDetails(station);
            }
        });
        list.setAdapter(adapter);

        // Restores the mode that onSaveInstanceState stored as a ViewMode ordinal; a fresh start
        // uses the default, which is LIST.
        if (savedInstanceState != null) {
            int subsection=savedInstanceState.getInt("subsection");
            ViewMode.values()[subsection].apply(this);
        } else {
            ViewMode.getDefault().apply(this);
        }

        ImageButton locateMeButton = (ImageButton)rootView.findViewById(R.id.gps_locate_me_btn);
        locateMeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(MapBuilder.createEvent("GPS", "Search", "Update Location", null).build());
                ((HessApplication)getActivity().getApplication()).gasPriceManager.resetLocation();
                warnIfLocationOff();
                adapter.clearSearchQuery();
                adapter.notifyDataSetChanged();

                if(!mapInitialized) {
                    initMap();
                } else {
                    refreshMap(true);
                }
            }
        });

        updateFilterIcon();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The tracker is created here, before onResume and before any click handler can send an
        // event.
        tracker = EasyTracker.getInstance(getActivity());

        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment)fm.findFragmentById(R.id.gps_map);
        // After a recreation the child manager still holds the old map fragment, so a new one is
        // created and attached only when none is found.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.gps_map, mapFragment).commit();
        }
    }

    public void warnIfLocationOff() {
        HessApplication app = (HessApplication)getActivity().getApplication();
        if (!app.gasPriceManager.hasLocation()) {
            Toast.makeText(getActivity(), "Please enable location services to compare gas stations near you.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setMenuVisibility(boolean onScreen) {
        super.setMenuVisibility(onScreen);

        // Warns only the first time the fragment is reported visible, not on every page change.
        if (onScreen && !locationPrompted) {
            warnIfLocationOff();
            locationPrompted = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        tracker.set("&cd", "Gas Price Search");
        tracker.send(MapBuilder.createAppView().build());
        // The map is fetched once and kept; initMap and refreshMap use this reference.
        if (googleMap == null) googleMap = mapFragment.getMap();
        updateFilterIcon();
        FragmentManager manager = getActivity().getSupportFragmentManager();
        delayFragment = (StationDelayFragment)manager.findFragmentByTag("stationDelay");
        // No retained loader exists, so a new one is started and added under the "stationDelay"
        // tag, which lets it be found again after a recreation.
        if (delayFragment == null) {
            delayFragment = new StationDelayFragment();
            delayFragment.setListener(this);
            delayFragment.startLoading((HessApplication)getActivity().getApplication());
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(delayFragment, "stationDelay").commit();
        } else {
            // A retained loader already exists: finish up if its load has finished, otherwise listen to it.
            if (delayFragment.isLoadFinished()) {
                onCompletion();
                return;
            } else {
                delayFragment.setListener(this);
            }
        }
        // show splash
        splashFragment = (SplashScreenFragment)manager.findFragmentByTag("stationSplash");
        if (splashFragment == null) {
            splashFragment = new SplashScreenFragment();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(android.R.id.content, splashFragment, "stationSplash").commit();
        }
    }

    public void updateFilterIcon() {
        HessApplication app = (HessApplication)getActivity().getApplication();
        // Uses the edit variant of the filter icon whenever an amenity filter is active, so the
        // user can see that the list is filtered.
        if(app.gasPriceManager.hasAmenityFilter()) {
            filterButton.setImageDrawable( app.getResources().getDrawable(R.drawable.gps_filter_btn_edit) );
        } else {
            filterButton.setImageDrawable( app.getResources().getDrawable(R.drawable.gps_filter_btn));
        }
    }

    /**
     * Each camera move, pan or zoom, reclusters the stations against the new visible region
     * without snapping back to the location.
     */
    final class MapCameraListener implements GoogleMap.OnCameraChangeListener
    {
        private GpsSearchFragment owner = GpsSearchFragment.this;

        @Override
        public void onCameraChange(CameraPosition position) {
            owner.refreshMap(false);
        }
    }

    private boolean clustering = false;

    /**
     * Rebuilds the clusters from the stations inside the visible region, and picks the cheapest of
     * them for the renderer to highlight. Ties on price go to the station nearest the map center:
     * A at $3.10 and 2000 m against B at $3.10 and 500 m picks B. Stations without a price count
     * as infinitely expensive, so if none of the visible stations has a price, the one nearest the
     * center is picked.
     */
    private void reclusterStations() {
        // Keeps a second call from rebuilding the items while a rebuild is already in progress.
        if (clustering) return;
        clustering = true;
        HessApplication app = (HessApplication)getActivity().getApplication();
        VisibleRegion region = googleMap.getProjection().getVisibleRegion();

        double widthEstimate = SphericalUtil.computeDistanceBetween(region.farLeft, region.farRight);
        double heightEstimate = SphericalUtil.computeDistanceBetween(region.nearLeft, region.nearRight);

        Math.ceil((widthEstimate + heightEstimate) * 0.5 * 0.5 * 0.000621371);

        Location mapCenterLoc = new Location("station");
        mapCenterLoc.setLatitude(mapCenter.latitude);
        mapCenterLoc.setLongitude(mapCenter.longitude);

        // Clears the old items first, so stations that have moved off screen lose their markers.
        clusterManager.clearItems();
        List<Station> filteredStations = new ArrayList<Station>();
        double lowestPrice = Double.POSITIVE_INFINITY;
        double lowestDist = Double.POSITIVE_INFINITY;
        for (Station station : app.getStations()) {
            LatLng stationLatLng = new LatLng(station.getLatitude(), station.getLongitude());
            if (region.latLngBounds.contains(stationLatLng)) {
                filteredStations.add(station);

                double dist = station.getLocation().distanceTo(mapCenterLoc);
                Price stationPrice = station.getPrice(app.gasPriceManager.getPriceIndex());
                double price = (stationPrice != null) ? stationPrice.getPrice() : Double.POSITIVE_INFINITY;

                // Each new winner is passed to the renderer at once, and the renderer queues both
                // the new and the previous station for an icon refresh.
                if (price < lowestPrice || (price == lowestPrice && dist < lowestDist)) {
                    renderer.setLowestPriceStation(station);
                    lowestPrice = price;
                    lowestDist = dist;
                }
            }
        }
        clusterManager.addItems(filteredStations);
        clusterManager.cluster();
        clustering = false;
    }

    /**
     * Clicks on a cluster return false, which leaves the click unconsumed.
     */
    final class ClusterClickListener implements ClusterManager.OnClusterClickListener<Station>, ClusterManager.OnClusterItemClickListener {

        @Override
        public boolean onClusterItemClick(ClusterItem clusterItem) {
            return true;
        }

        @Override
        public boolean onClusterClick(Cluster<Station> stationCluster) {
            return false;
        }
    }

    /**
     * The order matters: the camera is moved before mapCenter is read from the projection, and the
     * cluster manager and renderer exist before the camera listener is set and before
     * reclusterStations, which uses both.
     */
    public void initMap() {
        mapInitialized = true;
        HessApplication app = (HessApplication)getActivity().getApplication();

        Location loc = app.gasPriceManager.getCurrentLocation();
        // When the location source is 1, the GPS location is used instead of the current location;
        // refreshMap makes the same choice.
        if (app.gasPriceManager.getLocationSource() == 1) {
            loc = app.gasPriceManager.getGpsLocation();
        }

        // Initialize the google map
        LatLng startPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
        int zoomLevel = defaultZoom;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, zoomLevel));
        // The map center is the screen point at the middle of this fragment's view, converted to a
        // LatLng; the distance tie-break in reclusterStations measures from it.
        mapCenter = googleMap.getProjection().fromScreenLocation(new Point(getView().getWidth() / 2, getView().getHeight() / 2));

        clusterManager = new ClusterManager<Station>(getActivity(), googleMap);
        renderer = new StationClusterRenderer(getActivity(), googleMap, clusterManager);
        clusterManager.setRenderer(renderer);
        NonHierarchicalDistanceBasedAlgorithm algo = new NonHierarchicalDistanceBasedAlgorithm<Station>();
        clusterManager.setAlgorithm(algo);

        googleMap.setOnCameraChangeListener(new MapCameraListener());
        // Marker clicks go to the cluster manager, which passes them on to the item and cluster
        // listeners set below.
        googleMap.setOnMarkerClickListener(clusterManager);
        final GpsSearchFragment fragment = this;
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener() {
            @Override
            public boolean onClusterItemClick(ClusterItem clusterItem) {
                Station station = (Station)clusterItem;
                fragment.showStoreDetails(station);
                // Returns false after opening the details, so the marker click is not consumed.
                return false;
            }
        });
        clusterManager.setOnClusterClickListener(new ClusterClickListener());

        reclusterStations();


        MarkerOptions startMarkerOptions = new MarkerOptions().
                position(startPosition);
        // A plain marker that is not a cluster item, left at the start position;
        // clusterManager.clearItems does not remove it.
        googleMap.addMarker(startMarkerOptions);
    }

    /**
     * With snapToLocation the camera first jumps back to the location at the default zoom; in both
     * cases the center is recomputed and the stations are reclustered.
     */
    public void refreshMap(boolean snapToLocation) {
        if (snapToLocation) {
            HessApplication app = (HessApplication)getActivity().getApplication();

            Location loc = app.gasPriceManager.getCurrentLocation();
            if (app.gasPriceManager.getLocationSource() == 1) {
                loc = app.gasPriceManager.getGpsLocation();
            }

            LatLng startPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
            int zoomLevel = defaultZoom;
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, zoomLevel));
        }
        mapCenter = googleMap.getProjection().fromScreenLocation(new Point(getView().getWidth() / 2, getView().getHeight() / 2));

        reclusterStations();

        // The map's camera listener is MapCameraListener, so the cluster manager receives the
        // camera position only through this call.
        clusterManager.onCameraChange(googleMap.getCameraPosition());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the ordinal of the selected mode; onCreateView reads it back under "subsection".
        int section = -1;
        if (listButton.isSelected()) section = ViewMode.LIST.ordinal();
        else if (mapButton.isSelected()) section = ViewMode.MAP.ordinal();
        bundle.putInt("subsection", section);
    }

    @Override
    public void onClick(View btn) {
        if (btn == listButton) {
            tracker.send(MapBuilder.createEvent("GPS", "View", "List", null).build());
            ViewMode.LIST.apply(this);
        } else if (btn == mapButton) {

            // The map is built or snapped to the location before the switch to map mode, so it is
            // ready when it appears.
            if (!mapInitialized) {
                initMap();
            } else {
                refreshMap(true);
            }

            tracker.send(MapBuilder.createEvent("GPS", "View", "Map", null).build());
            ViewMode.MAP.apply(this);
        }

    }

    @Override
    public void onCompletion(Response response) {

    }

    /**
     * Removes the splash and the loader, then refreshes the list. Also called from onResume when a
     * retained load has already finished.
     */
    @Override
    public void onCompletion() {
        // Only the first completion removes the fragments; the tag lookup finds the splash even
        // when this instance did not add it itself.
        if (delayFragment != null) {
            // Uses the activity's static instance rather than getActivity(), because this callback
            // can come from the loader after this fragment has been detached.
            FragmentManager fm = MainActivity.instance.getSupportFragmentManager();
            splashFragment = (SplashScreenFragment)fm.findFragmentByTag("stationSplash");
            if (splashFragment != null) {
                if (splashFragment != null && splashFragment.isAdded()) {
                    // The loader's callback can arrive after the state has been saved;
                    // commitAllowingStateLoss avoids the exception a plain commit would throw in
                    // that case.
                    fm.beginTransaction().remove(splashFragment).commitAllowingStateLoss();
                }
                splashFragment = null;
            }
            if (delayFragment != null && delayFragment.isAdded()) {
                fm.beginTransaction().remove(delayFragment).commitAllowingStateLoss();
            }
            delayFragment = null;
        }
        // Runs on every completion, so the list shows the stations the loader has just refreshed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the details over the whole content area with a back stack entry, and hides the action
     * bar while they are shown.
     */
    public void showStoreDetails(Station station) {
        getActivity().getActionBar().hide();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        StoreDetailsFragment detailFragment = new StoreDetailsFragment();
        detailFragment.setAdapter(adapter);
        Bundle bundle = new Bundle();
        // The station is passed as a Serializable argument, so the details screen receives it in
        // its arguments bundle.
        bundle.putSerializable("station", station);
        detailFragment.setArguments(bundle);

        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, detailFragment).addToBackStack(null).commit();
    }

    /**
     * Geocodes the query off the main thread and applies the first match as the search location.
     */
    final class GeocodeTask extends AsyncTask {
        private GpsSearchFragment fragment = GpsSearchFragment.this;

        @Override
        protected Object doInBackground(Object[] params) {
            return geocode((String[])params);
        }

        private Address geocode(String ... queries) {
            try {
                Geocoder geocoder = new Geocoder(fragment.getActivity());
                // Asks for up to five matches but uses only the first; an empty result list
                // throws, and the catch below turns that into null.
                List<Address> foundAddresses = geocoder.getFromLocationName(queries[0], 5);
                if (foundAddresses != null) {
                    return foundAddresses.get(0);
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Address address = (Address)result;
            // Skips the result if the fragment was removed while the lookup was running, since
            // getActivity() would then be unusable.
            if (fragment.isAdded()) {
                if (address == null) {
                    Toast.makeText(fragment.getActivity(), "We were unable to identify the location provided.", Toast.LENGTH_SHORT).show();
                } else {
                    HessApplication app = (HessApplication) fragment.getActivity().getApplication();
                    Location loc = new Location("station");
                    loc.setLatitude(address.getLatitude());
                    loc.setLongitude(address.getLongitude());
                    // The found place is stored as the GPS location, and the address's first line
                    // becomes the adapter's search query.
                    app.gasPriceManager.setGpsLocation(loc);
                    adapter.setSearchQuery(address.getAddressLine(0));
                    adapter.notifyDataSetChanged();

                    // The map is refreshed only if it has already been built; otherwise initMap
                    // will read the new location later.
                    if(mapInitialized) {
                        refreshMap(true);
                    }
                }
            }
        }
    }


}
