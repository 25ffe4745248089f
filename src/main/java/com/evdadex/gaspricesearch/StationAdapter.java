/*
 * Feeds a list with two sections built from a StationSearch: favorite stations first, then nearby
 * ones, each under its own header. getRowType and getStationIndex turn a flat list position into a
 * row kind and an index within favoriteStations or nearbyStations. getCount, getItem, isEnabled
 * and getView all rely on that same layout staying in step. Rows are recycled by tagging each
 * inflated view with its RowType. Pushpin taps flip a station's favorite flag, save favorites and
 * call notifyDataSetChanged, which re-pulls both lists from the StationSearch before the list
 * redraws.
 */
package com.evdadex.gaspricesearch;

import util.AppUtil;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.model.Station;

import java.util.List;
import java.util.Locale;

/**
 * STATION ADAPTER
 *
 * hosts personalized list rendering logic
 */
public final class StationAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Snapshots taken by reloadStations and replaced only through it, so a change inside the
     * StationSearch shows up here only after notifyDataSetChanged.
     */
    private List<Station> nearbyStations;
    private List<Station> favoriteStations;

    /**
     * Source of both station lists and of the distance shown on every station row.
     */
    private StationSearch locationModel;
    private Activity activity;

    /**
     * Null makes the nearby header show the stock string; otherwise the header quotes this text.
     */
    private String searchQuery;

    public StationAdapter(Activity activity, StationSearch locationModel) {
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.locationModel = locationModel;
        this.activity = activity;

        // Both lists must exist before getCount or getRowType runs, as both call isEmpty on them.
        reloadStations();
    }

    /**
     * Each call fetches freshly filtered copies, so the current radius, amenity filter and
     * favorite flags decide which section a station lands in.
     */
    private void reloadStations() {
        nearbyStations = locationModel.getNearbyStations();
        favoriteStations = locationModel.getFavoriteStations();
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list consult isEnabled per row, so headers, the instruction
        // row and the placeholder cannot be clicked.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getRowType(position) == RowType.FAVORITE_ITEM || getRowType(position) == RowType.NEARBY_ITEM;
    }

    @Override
    public int getCount() {
        // With no favorites there are three fixed rows (favorites header, instruction row, nearby
        // header) plus either the nearby stations or one placeholder: 0 and 0 gives 4, 0 favorites
        // and 5 nearby gives 8. With favorites only the two headers are extra: 2 favorites and 3
        // nearby gives 7. Favorites with no nearby stations get no placeholder row.
        if (favoriteStations.isEmpty()) {
            return nearbyStations.isEmpty() ? 4 : nearbyStations.size() + 3;
        }
        else {
            return favoriteStations.size() + nearbyStations.size() + 2;
        }
    }

    @Override
    public Object getItem(int position) {
        // Header, instruction and placeholder rows yield null.
        if (getRowType(position) == RowType.FAVORITE_ITEM) {
            return favoriteStations.get(getStationIndex(position));
        } else if (getRowType(position) == RowType.NEARBY_ITEM) {
            return nearbyStations.get(getStationIndex(position));
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a station gets a different id after it moves between
        // sections.
        return position;
    }

    /**
     * helper method to share code between the different set of List items, with pushpins and stuff
     */
    private void bindStationView(View v, Station station) {
        // update proper fields
        final double distance = locationModel.distanceMiles(station);
        // Fewer decimals are shown as the distance grows: 0.50 becomes "0.5", 0.05 stays "0.05",
        // 3.456 gives "3.46", 45.67 gives "45.7" and 1234.5 gives "1235".
        String formattedDist;

        if (distance < 1) {
            formattedDist = String.format(Locale.US, "%.2f", distance);

            // Below 1 the text is "0." plus two digits, so index 3 is the second decimal and a
            // trailing zero is dropped; 0.996 rounds to "1.00" and is cut to "1.0".
            if (formattedDist.charAt(3) == '0') {
                formattedDist = formattedDist.substring(0, 3);
            }
        } else if (distance < 10) {
            formattedDist = String.format(Locale.US, "%1.2f", distance);
        } else if (distance < 100) {
            formattedDist = String.format(Locale.US, "%2.1f", distance);
        } else if (distance < 1000) {
            formattedDist = String.format(Locale.US, "%3.1f", distance);
        } else {
            formattedDist = String.format(Locale.US, "%4.0f", distance);
        }

        // Sort mode and fuel type come from the application's gasPriceManager, while the distance
        // above comes from locationModel.
        HessApplication app = (HessApplication) activity.getApplication();

        // manage price/distance layouts
        RelativeLayout domPriceLO = (RelativeLayout) v.findViewById(R.id.dominantPrice);
        RelativeLayout subPriceLO = (RelativeLayout) v.findViewById(R.id.subPrice);
        LinearLayout domDistLO = (LinearLayout) v.findViewById(R.id.dominantDistance);
        LinearLayout subDistLO = (LinearLayout) v.findViewById(R.id.subDistance);

        // sort by distance vs sort by price
        boolean sortByDistance = app.gasPriceManager.isSortByDistance();

        // The row layout has a dominant and a subordinate slot for both price and distance; one of
        // each pair is shown. Each branch sets all four visibilities because a recycled row may
        // carry the other mode's settings.
        if (sortByDistance)
        {
            // sorting by distance, so display standard distance display
            domDistLO.setVisibility(View.VISIBLE);
            subPriceLO.setVisibility(View.VISIBLE);

            domPriceLO.setVisibility(View.GONE);
            subDistLO.setVisibility(View.GONE);

            TextView distanceTextView = (TextView) v.findViewById(R.id.gps_nearbystations_item_distance);
            TextView priceTextView = (TextView) v.findViewById(R.id.gps_nearbystations_item_price);

            distanceTextView.setText(formattedDist);
            // The price uses the fuel type from getPriceIndex and always has two decimals, e.g.
            // 3.459 shows as "3.46".
            priceTextView.setText(String.format(Locale.US, "%1.2f", station.getPrice(app.gasPriceManager.getPriceIndex()).getPrice()));

            Typeface boldTypeface = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Montserrat-Bold.ttf");
            Typeface regularTypeface = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Montserrat-Regular.ttf");

            // Bold and the larger size mark whichever value the list is sorted by; the other value
            // is regular and smaller.
            distanceTextView.setTypeface(boldTypeface);
            distanceTextView.setTextSize(19);

            priceTextView.setTypeface(regularTypeface);
            priceTextView.setTextSize(13);
        }
        else
        {
            // sorting by price, so display price prominently
            domDistLO.setVisibility(View.GONE);
            subPriceLO.setVisibility(View.GONE);

            domPriceLO.setVisibility(View.VISIBLE);
            subDistLO.setVisibility(View.VISIBLE);

            // These text views differ from the distance-sort branch's; the hidden pair keeps
            // whatever text it last had.
            TextView subDistance = (TextView) v.findViewById(R.id.gps_nearbystations_item_distance_sub);
            TextView domPrice = (TextView) v.findViewById(R.id.gps_nearbystations_item_price_dom);

            subDistance.setText(formattedDist);
            domPrice.setText(String.format(Locale.US, "%1.2f", station.getPrice(app.gasPriceManager.getPriceIndex()).getPrice()));

            Typeface boldTypeface = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Montserrat-Bold.ttf");
            Typeface regularTypeface = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Montserrat-Regular.ttf");

            subDistance.setTypeface(regularTypeface);
            subDistance.setTextSize(13);

            domPrice.setTypeface(boldTypeface);
            domPrice.setTextSize(19);
        }

        // set up default state (store number, address)
        TextView storenumberTextView = (TextView) v.findViewById(R.id.gps_nearbystations_item_storenumber);

        storenumberTextView.setText("Store #" + station.getStoreNumber());

        TextView addressTextView = (TextView) v.findViewById(R.id.gps_nearbystations_item_address1);

        addressTextView.setText(station.getAddress1());

        TextView cityTextView = (TextView) v.findViewById(R.id.gps_nearbystations_item_citystatezip);

        cityTextView.setText(station.getCity() + ", " + station.getState() + " " + AppUtil.formatZip(station.getZip()));

        Typeface regularTypeface = Typeface.createFromAsset(v.getContext().getAssets(), "fonts/Montserrat-Regular.ttf");

        storenumberTextView.setTypeface(regularTypeface);
        storenumberTextView.setTextSize(10);

        addressTextView.setTypeface(regularTypeface);
        addressTextView.setTextSize(10);

        cityTextView.setTypeface(regularTypeface);
        cityTextView.setTextSize(10);

        TextView address2 = (TextView) v.findViewById(R.id.gps_nearbystations_item_address2);

        // A null or empty second address line hides the view. The visible case sets VISIBLE again
        // because a recycled row may have hidden it.
        if (station.getAddress2() != null && station.getAddress2().length() > 0) {
            address2.setText(station.getAddress2());
            address2.setVisibility(View.VISIBLE);
        }
        else {
            address2.setVisibility(View.GONE);
        }

        address2.setTypeface(regularTypeface);
    }

    /**
     * One value per kind of row. Each value also serves as the view tag that tells getView whether
     * a recycled view has the right layout.
     */
    enum RowType {
        FAVORITE_HEADER,
        FAVORITE_INSTRUCTIONS,

        FAVORITE_ITEM,

        NEARBY_HEADER,

        NEARBY_ITEM,

        PLACEHOLDER
    }

    /**
     * Walks the sections in order, shifting position by the rows each one uses: the header, then
     * either the instruction row or the favorite rows, then the nearby header. With 2 favorites
     * and 3 nearby, positions 1 and 2 are favorites, 3 shifts to 0 and is the nearby header, and 4
     * to 6 are nearby items. With both lists empty, position 3 is the placeholder.
     */
    private RowType getRowType(int position) {
        RowType type = null;

        if (position <= 0) {
            type = RowType.FAVORITE_HEADER;
        } else {
            position--;

            if (favoriteStations.isEmpty()) {
                if (position <= 0) {
                    return RowType.FAVORITE_INSTRUCTIONS;
                } else {
                    position--;
                }
            } else if (position < favoriteStations.size()) {
                return RowType.FAVORITE_ITEM;
            } else {
                position -= favoriteStations.size();
            }

            if (position <= 0) {
                type = RowType.NEARBY_HEADER;
            } else if (nearbyStations.isEmpty() && favoriteStations.isEmpty()) {
                return RowType.PLACEHOLDER;
            } else {
                type = RowType.NEARBY_ITEM;
            }
        }

        return type;
    }

    /**
     * Repeats getRowType's shifts and also steps past the nearby header, giving the index within
     * whichever list the row belongs to. With 2 favorites, position 4 shifts to 3, then to 1 past
     * the favorites, then to 0 past the header: the first nearby station.
     */
    private int getStationIndex(int position) {
        // skip the header and instruction rows to get the index within the station list
        if (position > 0) {
            position--;

            if (favoriteStations.isEmpty()) {
                if (position <= 0) {
                    // On this path position 0 is the instruction row; getItem and getView call
                    // this only for station rows.
                    return position;
                } else {
                    position--;
                }
            } else if (position < favoriteStations.size()) {
                return position;
            } else {
                position -= favoriteStations.size();
            }

            if (position > 0) {
                position--;
            }
        }

        return position;
    }

    /**
     * Each branch reuses convertView only when its tag is the row's RowType and otherwise inflates
     * the matching layout. Enum constants are single instances, so comparing tags with != is
     * exact.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        switch (getRowType(position)) {
            case FAVORITE_HEADER:
                if (convertView == null || convertView.getTag() != RowType.FAVORITE_HEADER) {
                    v = inflater.inflate(R.layout.gps_list_fav_header, parent, false);
                    v.setTag(RowType.FAVORITE_HEADER);

                    TextView headerTextView = (TextView) v.findViewById(R.id.favorite_stores_text);
                    headerTextView.setTypeface(HessApplication.montserratTypeface, Typeface.BOLD);
                } else {
                    v = convertView;
                }

                break;
            case FAVORITE_ITEM:
                if (convertView == null || convertView.getTag() != RowType.FAVORITE_ITEM) {
                    v = inflater.inflate(R.layout.gps_favstations_item, parent, false);
                    v.setTag(RowType.FAVORITE_ITEM);
                } else {
                    v = convertView;
                }

                // Station rows are bound on every call, reused or not, because a recycled view
                // still shows an earlier station.
                final Station station = favoriteStations.get(getStationIndex(position));

                bindStationView(v, station);

                // make pushpins work
                ImageView pushpinButton = (ImageView) v.findViewById(R.id.gps_nearbystations_item_pushpin);

                // A new listener replaces the old one on each bind, so the closure always refers
                // to the station this row now shows.
                pushpinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the flag is what moves the station: getFavoriteStations keeps
                        // only flagged stations and getNearbyStations drops them.
                        // notifyDataSetChanged reloads both lists again, so the reassigned lists
                        // below are replaced before the redraw.
                        station.setFavorite(false);

                        HessApplication app = (HessApplication) activity.getApplication();
                        app.saveFavorites();

                        nearbyStations.add(station);
                        favoriteStations.remove(station);

                        favoriteStations = locationModel.getFavoriteStations();
                        nearbyStations = locationModel.getNearbyStations();

                        notifyDataSetChanged();
                    }
                });

                break;
            case FAVORITE_INSTRUCTIONS:
                if (convertView == null || convertView.getTag() != RowType.FAVORITE_INSTRUCTIONS) {
                    v = inflater.inflate(R.layout.gps_list_instructions, parent, false);

                    TextView instructionsTextView = (TextView) v.findViewById(R.id.gps_list_instructions);
                    instructionsTextView.setTypeface(HessApplication.montserratTypeface, Typeface.BOLD);

                    v.setTag(RowType.FAVORITE_INSTRUCTIONS);
                } else {
                    v = convertView;
                }
                break;
            case NEARBY_HEADER:
                if (convertView == null || convertView.getTag() != RowType.NEARBY_HEADER) {
                    v = inflater.inflate(R.layout.gps_list_nearby_header, parent, false);
                    v.setTag(RowType.NEARBY_HEADER);

                    TextView headerTextView = (TextView) v.findViewById(R.id.nearest_stores_text);
                    headerTextView.setTypeface(HessApplication.montserratTypeface, Typeface.BOLD);
                } else {
                    v = convertView;
                }

                // Text is set on every bind, outside the inflate branch, so a query set or cleared
                // since the view was made still shows.
                TextView nearestStoresText = (TextView) v.findViewById(R.id.nearest_stores_text);
                if (searchQuery == null)
                    nearestStoresText.setText(activity.getResources().getString(R.string.gps_nearest_stores));
                else
                    nearestStoresText.setText(String.format("Stores near \"%s\"", searchQuery));
                break;
            case NEARBY_ITEM:
                if (convertView == null || convertView.getTag() != RowType.NEARBY_ITEM) {
                    v = inflater.inflate(R.layout.gps_nearbystations_item, parent, false);
                    v.setTag(RowType.NEARBY_ITEM);
                } else {
                    v = convertView;
                }

                final Station nearbyStation = nearbyStations.get(getStationIndex(position));

                bindStationView(v, nearbyStation);

                // make pushpins work
                ImageView nearbyPushpin = (ImageView) v.findViewById(R.id.gps_nearbystations_item_pushpin);

                nearbyPushpin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // track favorite addition
                        EasyTracker tracker = EasyTracker.getInstance(activity);
                        // Sends an analytics event with category "GPS", action "Favorite" and
                        // label "Add", and no value.
                        tracker.send(MapBuilder.createEvent("GPS",
                                "Favorite",
                                "Add",
                                null).
                                build()
                        );

                        // After reload the station passes getFavoriteStations' flag test, but it
                        // only appears there if it also meets that method's radius and amenity
                        // filters.
                        nearbyStation.setFavorite(true);

                        HessApplication app = (HessApplication) activity.getApplication();
                        app.saveFavorites();

                        nearbyStations.remove(nearbyStation);
                        favoriteStations = locationModel.getFavoriteStations();

                        notifyDataSetChanged();
                    }
                });
                break;
            case PLACEHOLDER:
                if (convertView == null || convertView.getTag() != RowType.PLACEHOLDER) {
                    v = inflater.inflate(R.layout.gps_list_placeholder, parent, false);

                    TextView placeholderTV = (TextView) v.findViewById(R.id.gps_item_placeholder_text);
                    placeholderTV.setTypeface(HessApplication.montserratTypeface, Typeface.BOLD);

                    v.setTag(RowType.PLACEHOLDER);
                } else {
                    v = convertView;
                }
                break;
        }

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloading first means getCount and getView already see the new lists when the list
        // reacts to the notification.
        reloadStations();
        super.notifyDataSetChanged();
    }

    /**
     * Sets a location query string that changes the nearby header text
     *
     * @param searchQuery the query used to do location based lookups
     */
    public void setSearchQuery(String searchQuery) {
        // Only stores the text; the nearby header changes on its next getView, e.g. after
        // notifyDataSetChanged.
        this.searchQuery = searchQuery;
    }

    /**
     * Explicitly clears out search query
     */
    public void clearSearchQuery() {
        // Back to null, so the header returns to the gps_nearest_stores string.
        this.searchQuery = null;
    }
}
