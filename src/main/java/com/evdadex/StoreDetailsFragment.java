/*
 * Shows one station's details in a fragment: onCreate takes the Station from the arguments, and
 * onCreateView fills the layout with its address, store number, distance, local update time,
 * amenities in two columns and fuel prices sorted by fuel type. Buttons open map directions, open
 * the feedback screen for the store, toggle the station as a favorite and close the fragment by
 * popping the back stack. The application's gasPriceManager supplies the current location, the
 * distance and favorite updates, and an analytics tracker obtained in onActivityCreated records
 * the screen view and direction taps.
 */
package com.evdadex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.account.AccountFeedbackActivity;
import com.evdadex.model.Amenity;
import com.evdadex.model.Price;
import com.evdadex.model.Station;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StoreDetailsFragment extends Fragment {

	TextView header;
	TextView address;
	TextView storeNumber;
	TextView distance;
	TextView amenitiesLeft;
	TextView amenitiesRight;
	TextView lastUpdatedTV;
	Button directions;
	Button feedback;
	ImageView pushPin;
	/**
	 * Receives one inflated gas_price row per price, in fuel-type order.
	 */
	LinearLayout prices;
	Station station;
	
	/**
	 * Set in onActivityCreated; onResume and the directions button use it, so both depend on that
	 * having run first.
	 */
	private Tracker tracker;
	
	Button closeButton = null;
	/**
	 * Optional; when set, closeFragment calls notifyDataSetChanged on it after popping the back
	 * stack.
	 */
	BaseAdapter adapter;
	
	/**
	 * Each entry pairs a display name with a decimal index into the station's amenity string, and
	 * a '1' at that index means the station has it. For example, "Arby's" with "1" is shown when
	 * charAt(1) is '1'.
	 */
	Amenity[] restaurants = { new Amenity("Arby's", "1"), new Amenity("Good To Go", "22"), new Amenity("Nathan's", "35"), new Amenity("Godfather's Pizza", "21"), new Amenity("Dunkin Donuts", "18"),
							 new Amenity("Burger King", "7"), new Amenity("Quiznos", "39"), new Amenity("Blimpie", "3"), new Amenity("Subway", "46"),
							 new Amenity("Mountain Top Coffee", "34"), new Amenity("Wendy's", "53"), new Amenity("Bojangles", "5"),
							 new Amenity("Dairy Queen", "16"), new Amenity("Perkins", "37"), new Amenity("Steak & Shake", "44") };
	
	/**
	 * Scanned before restaurants, so these features are listed first. The largest index in either
	 * array is 56, so the amenity string must be at least 57 characters long or charAt throws.
	 */
	Amenity[] amenities = { new Amenity("ATM", "2"), new Amenity("Restrooms", "56"), new Amenity("Car Wash", "8"), new Amenity("Diesel", "14"), new Amenity("Large Truck Fueling", "42"),
							new Amenity("Travel Plazas", "55"), new Amenity("Double Points", "15"), new Amenity("Triple Points", "51"),
							new Amenity("Driver Rewards", "17"), new Amenity("Bulk DEF", "6"), new Amenity("Open 24/7", "36"), new Amenity("Kerosene", "29"),
							new Amenity("Showers", "43")};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment must be created with an arguments bundle holding a Station under "station";
		// onCreateView and every click handler read this field.
		station = ((Station) getArguments().get("station"));
		
	}
	
	@Override
	@SuppressLint("SimpleDateFormat")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_store_details, container, false);
		header = (TextView) rootView.findViewById(R.id.header);
		address = (TextView) rootView.findViewById(R.id.address);
		distance = (TextView) rootView.findViewById(R.id.distance);
		lastUpdatedTV = (TextView) rootView.findViewById(R.id.lastUpdated);
		directions = (Button) rootView.findViewById(R.id.directions);
		feedback = (Button) rootView.findViewById(R.id.feedback);
		prices = (LinearLayout) rootView.findViewById(R.id.prices);
		closeButton = (Button)rootView.findViewById(R.id.cancelButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				closeFragment();
			}
		});

		amenitiesLeft = (TextView)rootView.findViewById(R.id.amenitiesLeft);
		amenitiesRight = (TextView)rootView.findViewById(R.id.amenitiesRight);
		
		String timestamp = station.lastUpdated();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The stored timestamp is read as UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Everything from the first '.' is cut because the parse pattern has no fractional
		// seconds; the text before it still has to match the pattern.
		if(timestamp.indexOf(".") >= 0) {
			timestamp = timestamp.substring(0, timestamp.indexOf("."));
		}
		try {
			Date d = sdf.parse(timestamp);
			sdf.setTimeZone(TimeZone.getDefault());
			// A new formatter uses the device's default time zone, so the UTC instant is shown as
			// local clock time with hours, minutes, seconds and AM/PM only.
			SimpleDateFormat outFormat = new SimpleDateFormat("h:mm:ss a");
			timestamp = outFormat.format(d);
			timestamp = "As of " + timestamp;
			
		} catch (Exception e) {
		}
		
		// If parsing failed, the label shows the raw text, trimmed at any '.', without the "As of"
		// prefix.
		lastUpdatedTV.setText(timestamp);
		String amenitiesBitmap = station.getAmenitiesString();
		
		amenitiesLeft.setText("");
		amenitiesRight.setText("");
		
		// Counts amenities shown across both loops so they alternate columns: the first goes left,
		// the second right, the third left again. Each name is appended after a newline, so both
		// columns begin with a line break.
		int i = 0;
		
		for(Amenity amenity : amenities) {
			char amenityChar = amenitiesBitmap.charAt(Integer.parseInt(amenity.prop));
			if(new String(new char[]{amenityChar}).equals("1")) {
				if(i % 2 == 0) {
					amenitiesLeft.setText(amenitiesLeft.getText() + "\n" + amenity.name);
				} else {
					amenitiesRight.setText(amenitiesRight.getText() + "\n" + amenity.name);
				}
				i++;
			}
		}
				
		// Continues the same counter, so the alternation carries on from the last feature shown.
		for(Amenity amenity : restaurants) {
			char amenityChar = amenitiesBitmap.charAt(Integer.parseInt(amenity.prop));
			if(new String(new char[]{amenityChar}).equals("1")) {
				if(i % 2 == 0) {
					amenitiesLeft.setText(amenitiesLeft.getText() + "\n" + amenity.name);
				} else {
					amenitiesRight.setText(amenitiesRight.getText() + "\n" + amenity.name);
				}
				i++;
			}
		}
		
		if(station.isWilco()) {
			header.setText("EvdaDex");
		} else {
			header.setText("HessExpress");
		}
		
		
		
		storeNumber = (TextView) rootView.findViewById(R.id.storeNumber);
		// Two lines: the street, plus address2 after a space when it is present, then city, state
		// and zip.
		final String addr = station.getAddress1() + (station.getAddress2() == null ? "" : " " + station.getAddress2()) + "\n" + station.getCity()
			+ ", " + station.getState() + " " + station.getZip();
		address.setText(addr);
		storeNumber.setText("#" + station.getStoreNumber());
		
		final HessApplication application = (HessApplication) getActivity().getApplication();
		directions.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// GA tracking 
				tracker.send(MapBuilder.createEvent("GPS", "StoreDetails", "Directions", null).build());
				
				((MainActivity)getActivity()).skipNextStart = true;
				
				// Starts at the manager's current location and ends at the URL-encoded station
				// address; a null current location makes this throw.
				String uri = "http://maps.google.com/maps?saddr=" + application.gasPriceManager.getCurrentLocation().getLatitude() + "," +  application.gasPriceManager.getCurrentLocation().getLongitude() + "&daddr=" + Uri.encode(station.getAddress1() + (station.getAddress2() == null ? "" : " " + station.getAddress2()) + ", " 
						+  station.getCity() + ", " + station.getState() + " " + station.getZip());
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
						// Pins the intent to the Google Maps activity; if that component is not
						// installed, startActivity throws ActivityNotFoundException.
						intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
						 
						startActivity(intent);
			}
		});
		
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				((MainActivity)getActivity()).skipNextStart = true;
				Intent intent = new Intent(getActivity(), AccountFeedbackActivity.class);
				// Passes the store number as text under the "store" extra.
				intent.putExtra("store", station.getStoreNumber().toString());
				startActivity(intent);
			}
		});
		
		// "#.0" keeps one decimal and allows no integer digit, so 3.46 becomes "3.5" and 0.42
		// becomes ".4"; "#.00" keeps two decimals, so 3.459 becomes "3.46".
		DecimalFormat distanceFormatter = new DecimalFormat("#.0");
		DecimalFormat priceFormatter = new DecimalFormat("#.00");
		
		String distStr = distanceFormatter.format(application.gasPriceManager.distanceMiles(station));
		distance.setText("This store is " + distStr + " mi away");
		
		List<Price> storePrices = station.getPrices();
		if(storePrices != null) {
			// Sorts the list returned by getPrices in place, by fuel type ascending; prices with
			// equal types keep their order because Collections.sort is stable.
			Collections.sort(storePrices, new Comparator() {
				@Override
				public int compare(Object left, Object right) {
					return ((Price)left).getFuelType() < ((Price)right).getFuelType() ? -1 :
					((Price)left).getFuelType() == (((Price)right).getFuelType()) ? 0 : 1;
				}
			});
			
			for(Price p :storePrices) {
				View view = inflater.inflate(R.layout.gas_price, null);
				
				prices.addView(view);
				
				TextView price = (TextView)view.findViewById(R.id.price);
				TextView price_type = (TextView)view.findViewById(R.id.price_type);
				
				Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");
				price.setTypeface(bold);
				price.setTextSize(32);
				
				price_type.setTypeface(bold);
				price_type.setTextSize(18);
				// Regular
				if(p.getFuelType() == 1) {
					price_type.setText("REGULAR");
				}
				// Non-regular
				else {
					// Any fuel type other than 1 shows the price's grade text as its label.
					price_type.setText(p.getGrade());
				}
				
				price.setText(priceFormatter.format(p.getPrice()));
				
			}
		}
		
		Typeface bold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");
		Typeface regular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf");
		header.setTypeface(bold);
		address.setTypeface(bold);
		
		distance.setTypeface(regular);
		storeNumber.setTypeface(regular);
		
		directions.setTypeface(bold);
		
		feedback.setTypeface(bold);
		
		TextView currentGasPrices = (TextView)rootView.findViewById(R.id.currentGasPrices);
		currentGasPrices.setTypeface(bold);
		
		lastUpdatedTV.setTypeface(regular);
		
		TextView storeFeaturesTitle = (TextView)rootView.findViewById(R.id.storeFeaturesTitle);
		storeFeaturesTitle.setTypeface(bold);
		
		amenitiesLeft.setTypeface(regular);
		amenitiesRight.setTypeface(regular);
		
		// Add reset for the favorites
		final HessApplication app = (HessApplication) getActivity().getApplication();
		pushPin = (ImageView) rootView.findViewById(R.id.store_details_pushpin);
		
		// Needs pushPin assigned just above, since resetPin sets its image.
		resetPin();
		
		// resetPin reads station.isFavorite(), so it runs after updateFavorite, and saveFavorites
		// stores the new state between the two.
		pushPin.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Update the favorite
				app.gasPriceManager.updateFavorite(station, !station.isFavorite());
				// Save off the favorites
				app.saveFavorites();
				// Reset pushpin
				resetPin();
			}
		});
		
		return rootView;
	}
	
	private void resetPin() {
		// Based on favorite status, swap image
		int pin = station.isFavorite() ? R.drawable.gps_faved_pushpin : R.drawable.gps_pin_unselected;
		pushPin.setImageDrawable(getResources().getDrawable(pin));
	}
	
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * Pops only when the back stack has entries, so on an empty stack the fragment stays shown;
	 * the adapter is notified in either case.
	 */
	private void closeFragment() {
		FragmentManager manager = getActivity().getSupportFragmentManager();
	    if (manager.getBackStackEntryCount() > 0) {
	      manager.popBackStack();
	    }
	    
	    if(adapter != null) {
	    	adapter.notifyDataSetChanged();
	    }
	}
	
	@Override
	public void onDetach() {
		// Shows the activity's action bar again when the fragment leaves, before the superclass
		// detaches it.
		getActivity().getActionBar().show();
		super.onDetach();
	}
	
	@Override 
    public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState);

        tracker = EasyTracker.getInstance(getActivity());
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// The screen name is set on the tracker first so that the app view sent next is recorded
		// under "Store Details".
		tracker.set("&cd", "Store Details");
		tracker.send(MapBuilder.createAppView().build());
	}
}
