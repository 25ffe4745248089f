/*
 * Shows a filter screen for the gas-price search and writes the choices back to the application's
 * gasPriceManager. When the view is created, initParams reads the manager's current fuel grade,
 * radii, sort mode and amenity codes into the radio buttons and into the selected flags of the
 * amenities and restaurants arrays. The list adapter shows those flags as checkboxes. Checkbox
 * clicks, clearFilters and applyFilter all read or change the same Amenity objects. On submit,
 * applyFilter collects the widget state, calls configureFilters and closes the fragment through
 * closeFragment, which calls MainActivity.resetSearch with the inMap argument.
 */
package com.evdadex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.model.Amenity;

import java.util.ArrayList;
import java.util.List;

public class FilterActivity extends Fragment {

	/**
	 * Visible only while at least one amenity or restaurant entry is selected, as decided by
	 * updateClearFiltersVisibility.
	 */
	Button clearFilters;

	RadioGroup fuelGroup;
	RadioButton fuelRegular;
	RadioButton fuelMidGrade;
	RadioButton fuelPremium;
	RadioButton fuelDiesel;

	RadioGroup searchType;
	RadioButton searchNearest;
	RadioButton searchPrice;
	RadioButton searchFeatures;

	TextView radiusTitle;
	RadioGroup nearestRadius;
	RadioButton nearest25;
	RadioButton nearest50;
	RadioButton nearest100;
	RadioButton nearest200;
	RadioButton nearestALL;

	RadioGroup priceRadius;
	RadioButton price25;
	RadioButton price50;
	RadioButton price100;
	RadioButton price200;

	ListView listView;

	private ArrayList<Amenity> amenityList;
	AmenityAdapter dataAdapter = null;

	private Tracker tracker;

	/**
	 * Each entry pairs a display name with the code string (prop) that applyFilter sends as a
	 * feature and that initParams matches against getAmenityCodes. The selection state lives on
	 * these objects, not in the list rows.
	 */
	Amenity restaurants[] = new Amenity[] { new Amenity("Arby's", "1"),
			new Amenity("Good To Go", "22"), new Amenity("Nathan's", "35"),
			new Amenity("Godfather's Pizza", "21"),
			new Amenity("Dunkin Donuts", "18"),
			new Amenity("Burger King", "7"), new Amenity("Quiznos", "39"),
			new Amenity("Blimpie", "3"), new Amenity("Subway", "46"),
			new Amenity("Mountain Top Coffee", "34"),
			new Amenity("Wendy's", "53"), new Amenity("Bojangles", "5"),
			new Amenity("Dairy Queen", "16"), new Amenity("Perkins", "37"),
			new Amenity("Steak & Shake", "44"),

	};

	Amenity amenities[] = new Amenity[] { new Amenity("ATM", "2"),
			new Amenity("Restrooms", "56"), new Amenity("Car Wash", "8"),
			new Amenity("Diesel", "14"), new Amenity("Large Truck Fueling", "42"),
			new Amenity("Travel Plazas", "55"), new Amenity("Double Points", "15"),
			new Amenity("Triple Points", "51"), new Amenity("Driver Rewards", "17"),
			new Amenity("Bulk DEF", "6"), new Amenity("Open 24/7", "36"),
			new Amenity("Kerosene", "29"), new Amenity("Showers", "43"),

	};

	/**
	 * Read from the fragment arguments and handed unchanged to MainActivity.resetSearch when the
	 * screen closes.
	 */
	boolean inMap = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs an arguments Bundle; creating the fragment without one makes getArguments() return
		// null here.
		inMap = getArguments().getBoolean("inMap");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_filter, container, false);

		final FilterActivity fragment = this;

		view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.closeFragment();
			}
		});

		view.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.applyFilter();
			}
		});

		fuelGroup = (RadioGroup) view.findViewById(R.id.fuelGroup);
		fuelRegular = (RadioButton) view.findViewById(R.id.fuel_regular);
		fuelMidGrade = (RadioButton) view.findViewById(R.id.fuel_mid);
		fuelPremium = (RadioButton) view.findViewById(R.id.fuel_premium);
		fuelDiesel = (RadioButton) view.findViewById(R.id.fuel_diesel);

		searchType = (RadioGroup) view.findViewById(R.id.searchType);
		searchNearest = (RadioButton) view.findViewById(R.id.search_nearest);
		searchPrice = (RadioButton) view.findViewById(R.id.search_price);
		searchFeatures = (RadioButton) view.findViewById(R.id.search_features);

		// All three sort buttons share one handler, and changeSortBy reads whichever button is
		// checked after the click.
		searchNearest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.changeSortBy();
			}
		});
		searchPrice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.changeSortBy();
			}
		});
		searchFeatures.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				fragment.changeSortBy();
			}
		});

		radiusTitle = (TextView) view.findViewById(R.id.radiusTitle);

		nearestRadius = (RadioGroup) view.findViewById(R.id.nearestRadius);
		nearest25 = (RadioButton) view.findViewById(R.id.nearest_25);
		nearest50 = (RadioButton) view.findViewById(R.id.nearest_50);
		nearest100 = (RadioButton) view.findViewById(R.id.nearest_100);
		nearest200 = (RadioButton) view.findViewById(R.id.nearest_200);
		nearestALL = (RadioButton) view.findViewById(R.id.nearest_ALL);

		priceRadius = (RadioGroup) view.findViewById(R.id.priceRadius);
		price25 = (RadioButton) view.findViewById(R.id.price_25);
		price50 = (RadioButton) view.findViewById(R.id.price_50);
		price100 = (RadioButton) view.findViewById(R.id.price_100);
		price200 = (RadioButton) view.findViewById(R.id.price_200);

		listView = (ListView) view.findViewById(R.id.amenitiesList);

		// Runs before the list is built, so the selected flags it sets are already on the Amenity
		// objects when the adapter first binds rows.
		initParams();

		amenityList = new ArrayList<Amenity>();

		// Header rows use the codes -1 and -2, which getView uses to draw them as section titles.
		// They are not in either array, so applyFilter never sends them.
		Amenity place = new Amenity("Amenities", "-1");
		amenityList.add(place);

		for (int i = 0; i < amenities.length; i++) {
			amenityList.add(amenities[i]);
		}

		place = new Amenity("Restaurants", "-2");
		amenityList.add(place);

		for (int i = 0; i < restaurants.length; i++) {
			amenityList.add(restaurants[i]);
		}

		dataAdapter = new AmenityAdapter(this.getActivity(),
				R.layout.amenity_layout, amenityList);
		listView.setAdapter(dataAdapter);

		clearFilters = (Button) view.findViewById(R.id.clear_filters_button);
		clearFilters.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearFilters();
			}
		});

		// Sets the button's starting visibility from the flags that initParams restored.
		updateClearFiltersVisibility();

		return view;

	}

	private void updateClearFiltersVisibility() {
		boolean checked = false;

		for (Amenity place : amenities) {
			if (place.isSelected()) {
				checked = true;
			}
		}

		for (Amenity place : restaurants) {
			if (place.isSelected()) {
				checked = true;
			}
		}

		if (checked) {
			clearFilters.setVisibility(View.VISIBLE);
		} else {
			clearFilters.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the flags and then notifies the adapter, so visible checkboxes rebind from the flags
	 * in getView.
	 */
	protected void clearFilters() {

		for (Amenity place : amenities) {
			place.setSelected(false);
		}

		for (Amenity place : restaurants) {
			place.setSelected(false);
		}

		dataAdapter.notifyDataSetChanged();
		updateClearFiltersVisibility();
	}

	void applyFilter() {

		// Analytics
		tracker.send(MapBuilder.createEvent("GPS", "Search", "Apply Filter",
				null).build());

		HessApplication app = (HessApplication) getActivity().getApplication();

		// Defaults to 1 when no other grade is checked. The 1 to 4 mapping matches the switch on
		// getPriceIndex in initParams.
		int fuelType = 1;

		if (fuelMidGrade.isChecked())
			fuelType = 2;
		else if (fuelPremium.isChecked())
			fuelType = 3;
		else if (fuelDiesel.isChecked())
			fuelType = 4;

		// Only the price mode turns this off. The features mode also counts as distance sorting,
		// and initParams tells it apart by the non-empty amenity codes.
		boolean sortNearest = true;
		if (searchPrice.isChecked()) {
			sortNearest = false;
		}

		List<String> features = new ArrayList<String>();

		// 0 means no distance limit, which initParams shows as nearestALL. The price radius falls
		// back to 25 if no price button is checked. For example, with nearest100 checked,
		// nearbyRadius becomes 100.
		double nearbyRadius = 0;
		double defaultRadius = 25;

		if (nearest25.isChecked())
			nearbyRadius = 25;
		else if (nearest50.isChecked())
			nearbyRadius = 50;
		else if (nearest100.isChecked())
			nearbyRadius = 100;
		else if (nearest200.isChecked())
			nearbyRadius = 200;
		else if (nearestALL.isChecked())
			nearbyRadius = 0;

		if (price25.isChecked())
			defaultRadius = 25;
		else if (price50.isChecked())
			defaultRadius = 50;
		else if (price100.isChecked())
			defaultRadius = 100;
		else if (price200.isChecked())
			defaultRadius = 200;
	
		// In features mode the distance limit is dropped, and the codes of every selected entry
		// are collected, amenities first and then restaurants. In the other modes features stays
		// empty, even if entries are still checked.
		if (searchFeatures.isChecked()) {
			nearbyRadius = 0;
			for (Amenity place : amenities) {
				if (place.isSelected()) {
					features.add(place.prop);
				}
			}

			for (Amenity place : restaurants) {
				if (place.isSelected()) {
					features.add(place.prop);
				}
			}
		}
	
		// The manager is updated before closeFragment triggers resetSearch, so the new search sees
		// these settings.
		app.gasPriceManager.configureFilters(features, nearbyRadius, defaultRadius, fuelType,
				sortNearest);
		closeFragment();
	}

	/**
	 * Shows the panel for the checked mode. Nearest shows the distance radii, price shows the
	 * price radii, and features hides both radius groups and their title and shows the amenity
	 * list.
	 */
	void changeSortBy() {
		if (searchNearest.isChecked()) {
			searchNearest.setChecked(true);
			nearestRadius.setVisibility(View.VISIBLE);
			priceRadius.setVisibility(View.GONE);
			radiusTitle.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else if (searchPrice.isChecked()) {
			searchPrice.setChecked(true);
			nearestRadius.setVisibility(View.GONE);
			priceRadius.setVisibility(View.VISIBLE);
			radiusTitle.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else if (searchFeatures.isChecked()) {
			searchFeatures.setChecked(true);
			nearestRadius.setVisibility(View.GONE);
			priceRadius.setVisibility(View.GONE);
			radiusTitle.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does the reverse of applyFilter. A manager value that matches no case leaves that radio
	 * group without a checked button, except that a default radius of 0 is shown as price25.
	 */
	void initParams() {
		HessApplication app = (HessApplication) getActivity().getApplication();

		switch (app.gasPriceManager.getPriceIndex()) {
		case 1:
			fuelRegular.setChecked(true);
			break;
		case 2:
			fuelMidGrade.setChecked(true);
			break;
		case 3:
			fuelPremium.setChecked(true);
			break;
		case 4:
			fuelDiesel.setChecked(true);
			break;
		}

		if (app.gasPriceManager.getNearbyRadius() == 0) {
			nearestALL.setChecked(true);
		} else if (app.gasPriceManager.getNearbyRadius() == 25) {
			nearest25.setChecked(true);
		} else if (app.gasPriceManager.getNearbyRadius() == 50) {
			nearest50.setChecked(true);
		} else if (app.gasPriceManager.getNearbyRadius() == 100) {
			nearest100.setChecked(true);
		} else if (app.gasPriceManager.getNearbyRadius() == 200) {
			nearest200.setChecked(true);
		}

		if (app.gasPriceManager.getDefaultRadius() == 0) {
			price25.setChecked(true);
		} else if (app.gasPriceManager.getDefaultRadius() == 25) {
			price25.setChecked(true);
		} else if (app.gasPriceManager.getDefaultRadius() == 50) {
			price50.setChecked(true);
		} else if (app.gasPriceManager.getDefaultRadius() == 100) {
			price100.setChecked(true);
		} else if (app.gasPriceManager.getDefaultRadius() == 200) {
			price200.setChecked(true);
		}

		// The mode comes from two manager values. Distance sorting with stored codes selects
		// features, distance sorting without codes selects nearest, and any other case selects
		// price. For example, sortByDistance true with codes ["36"] opens the amenity list.
		if (app.gasPriceManager.isSortByDistance()) {
			if (app.gasPriceManager.getAmenityCodes().size() > 0) {
				searchFeatures.setChecked(true);
				nearestRadius.setVisibility(View.GONE);
				priceRadius.setVisibility(View.GONE);
				radiusTitle.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			} else {
				searchNearest.setChecked(true);
				nearestRadius.setVisibility(View.VISIBLE);
				priceRadius.setVisibility(View.GONE);
				radiusTitle.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}

		} else {
			searchPrice.setChecked(true);
			nearestRadius.setVisibility(View.GONE);
			priceRadius.setVisibility(View.VISIBLE);
			radiusTitle.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

		// Marks every entry whose code matches a stored code. It only sets flags to true, so
		// entries already selected on these arrays stay selected.
		for (Amenity place : amenities) {
			for (String amen : app.gasPriceManager.getAmenityCodes()) {
				if (place.prop.equals(amen)) {
					place.setSelected(true);
				}
			}
		}

		for (Amenity place : restaurants) {
			for (String amen : app.gasPriceManager.getAmenityCodes()) {
				if (place.prop.equals(amen)) {
					place.setSelected(true);
				}
			}
		}
	}
	
	 /**
	  * Pops the back stack only when it has entries, but always calls resetSearch, so the host
	  * activity must be a MainActivity.
	  */
	 private void closeFragment() {
		 
		FragmentManager fm = getActivity().getSupportFragmentManager();
		 if (fm.getBackStackEntryCount() > 0) {
		 fm.popBackStack();
		 }
		 
		 ((MainActivity)getActivity()).resetSearch(inMap);
	}

	@Override
	public void onDetach() {
		// Shows the action bar again while getActivity() is still available, before the detach
		// completes.
		getActivity().getActionBar().show();
		super.onDetach();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// applyFilter and onResume use the tracker, so both depend on this step having run first.
		tracker = EasyTracker.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sets the screen name before sending the app-view hit, so the hit is recorded under
		// "Filter".
		tracker.set("&cd", "Filter");
		tracker.send(MapBuilder.createAppView().build());
	}

	/**
	 * Draws section-header rows and checkable rows from the same list, choosing the row type by
	 * the code of each entry.
	 */
	final class AmenityAdapter extends ArrayAdapter<Amenity> {

		private ArrayList<Amenity> items;

		public AmenityAdapter(Context context, int textViewResourceId,
				ArrayList<Amenity> items) {
			super(context, R.layout.amenity_layout, items);
			this.items = items;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			final class ViewHolder {
				TextView category;
				TextView itemName;
				CheckBox toggle;
			}

			ViewHolder holder;

			// A holder and a click listener are made only when a row view is first inflated. The
			// listener finds its Amenity through the checkbox tag, which is rebound on every call,
			// so a recycled row always edits the entry it currently shows.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.amenity_layout, null);
				holder = new ViewHolder();
				holder.itemName = (TextView) v.findViewById(R.id.tv_item);
				holder.category = (TextView) v.findViewById(R.id.tv_cat);
				holder.toggle = (CheckBox) v.findViewById(R.id.tgl_status);
				v.setTag(holder);

				holder.toggle.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						Amenity place = (Amenity) cb.getTag();

						place.setSelected(cb.isChecked());
						updateClearFiltersVisibility();

					}
				});
			} else {
				holder = (ViewHolder) v.getTag();
			}

			Amenity place = items.get(position);
			// Header rows show only the category text and hide the checkbox and item name. The
			// else branch reverses all three visibilities, because a recycled view may have been a
			// header before.
			if (place.prop.equals("-1") || place.prop.equals("-2")) {

				holder.category.setVisibility(View.VISIBLE);
				holder.toggle.setVisibility(View.GONE);
				holder.itemName.setVisibility(View.GONE);
				holder.category.setText(place.name);

			} else {
				holder.itemName.setText(place.name);
				holder.toggle.setVisibility(View.VISIBLE);
				holder.itemName.setVisibility(View.VISIBLE);
				// setChecked does not fire the OnClickListener, so binding a row never changes the
				// selected flags. Only a user click does.
				holder.toggle.setChecked(place.isSelected());
				holder.category.setVisibility(View.GONE);
			}
			holder.toggle.setTag(place);
			return v;

		}

	}
}
