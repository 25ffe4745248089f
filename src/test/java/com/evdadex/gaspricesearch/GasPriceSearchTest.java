/*
 * Robolectric tests of the stations tab. stationsNearby logs in through Services, saves the
 * session, sets a simulated GPS fix and restarts the app on tab 1 once the list holds more than
 * four rows. rows flattens each list row into the visible texts of its views, so assertions
 * compare whole rows as distance, price, store and address, below header rows at positions 0 and
 * 2. The tests cover distance order and pinned favourites kept in shared preferences across
 * restarts, a recreate while the store download is held back, address searches, map markers, the
 * filter dialog, and store details with their directions and feedback intents. tapRow, search and
 * filter drive the views as a user would, and cheapest picks out markers by icon size.
 */
package com.evdadex.gaspricesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.account.AccountFeedbackActivity;
import com.evdadex.model.Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The gas price search tab: list, search, map, filter, store details and favourites, against the stand-in's stations. */
public class GasPriceSearchTest extends AppTest {

	/** Logs in, then the app starts on a device whose last fix is in Harrisburg PA, on the stations tab. */
	private MainActivity stationsNearby() {
		// The login payload is a list; its item 5 is copied into a new map and saved with the
		// response details as the session.
		Response login = Services.login("5551234567", "1234");
		app().saveSession(login.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) login.payload).get(5)));
		// Every expected distance below is measured from this simulated fix.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(place(40.2732, -76.8867));
		return restart();
	}

	/** The app's process starts again (as after a reboot) and the launcher opens the stations tab once the stores are in. */
	private MainActivity restart() {
		// onCreate runs again on the current application object before a new activity is launched,
		// as on a fresh process start.
		app().onCreate();
		MainActivity activity = launch();
		// More than four rows means stations have been listed below the header rows.
		activity.getActionBar().getTabAt(1).select();
		waitUntil(() -> rows(activity).size() > 4);
		return activity;
	}

	private static Location place(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	/**
	 * Returns the first GpsSearchFragment among the activity's fragments, or null if none is
	 * attached.
	 */
	private static GpsSearchFragment tab(MainActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof GpsSearchFragment) return (GpsSearchFragment) fragment;
		}
		return null;
	}

	/** The rows of the stations list as it draws them, the texts of each row on a line. */
	private static List<String> rows(MainActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.gps_stations_list);
		List<String> rows = new ArrayList<String>();
		// getView is called with no view to recycle, so each row is built afresh from the adapter;
		// rows scrolled out of sight are included too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list), new StringBuilder()).trim());
		return rows;
	}

	/**
	 * Walks the tree depth first, appending each visible TextView's text and a space; a view that
	 * isn't visible is skipped along with all its children, and a Button counts as a TextView.
	 */
	private static String texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return out.toString();
		if (view instanceof TextView) out.append(((TextView) view).getText()).append(' ');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		return out.toString();
	}

	/**
	 * Scrolls to position, waits until that row is laid out, then clicks either the whole row when
	 * id is -1 or the child view with that id.
	 */
	private static void tapRow(MainActivity activity, int position, int id) {
		ListView list = (ListView) activity.findViewById(R.id.gps_stations_list);
		list.setSelection(position);
		waitUntil(() -> list.getLastVisiblePosition() >= position);
		// getChildAt counts only laid-out children, so the adapter position is offset by the first
		// visible one: with first visible 2 and position 5, the row is child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// performItemClick hands the row, its position and the position again as the row id to the
		// list's item click listener.
		if (id == -1) list.performItemClick(row, position, position);
		else row.findViewById(id).performClick();
	}

	private static void search(MainActivity activity, String text) {
		((EditText) activity.findViewById(R.id.search)).setText(text);
		activity.findViewById(R.id.searchButton).performClick();
	}

	@Test
	public void listsPricedStationsNearestFirstAndKeepsFavouritesOnTopAcrossRestarts() {
		MainActivity activity = stationsNearby();
		List<String> rows = rows(activity);
		// Row 0 is the favourites header and row 2 the nearest-stores header; the favourites
		// section sits between them.
		assertEquals("Favorite stores", rows.get(0));
		assertEquals("Nearest stores", rows.get(2));
		// 185 Jonestown Rd (0.4 mi) has no prices; distance, regular price, store, address
		assertEquals("1.28 3.18 Store #3016 372 Colonial Rd Harrisburg, PA 17109-1016", rows.get(3));
		assertEquals("2.93 3.50 Store #3023 491 Valley Rd Hershey, PA 17033", rows.get(4));
		// 23 stations follow the first three rows.
		assertEquals(23 + 3, rows.size());
		// Each row's leading distance is compared with the row above, starting with rows 3 and 4,
		// so the whole list is nearest first.
		for (int i = 4; i < rows.size(); i++) {
			assertTrue(rows.get(i), Double.parseDouble(rows.get(i - 1).split(" ")[0]) <= Double.parseDouble(rows.get(i).split(" ")[0]));
		}

		// Pinning the first station puts it in the favourites section at row 1, and the nearest
		// header stays at row 2.
		tapRow(activity, 3, R.id.gps_nearbystations_item_pushpin);
		assertEquals("1.28 3.18 Store #3016 372 Colonial Rd Harrisburg, PA 17109-1016", rows(activity).get(1));
		assertEquals("Nearest stores", rows(activity).get(2));
		// a station pinned while the list shows diesel, which the first favourite does not sell
		filter(activity, R.id.fuel_diesel, R.id.submitButton);
		// With diesel selected the price column shows diesel, so this station reads 3.75.
		assertEquals("3.07 3.75 Store #912 304 Trindle Rd Camp Hill, PA 17011-1012", rows(activity).get(3));
		tapRow(activity, 3, R.id.gps_nearbystations_item_pushpin);

		// After the restart the list shows regular again, so the same station reads 3.15; both
		// pins are kept, in the order they were pinned.
		activity = restart();
		assertEquals("1.28 3.18 Store #3016 372 Colonial Rd Harrisburg, PA 17109-1016", rows(activity).get(1));
		assertEquals("3.07 3.15 Store #912 304 Trindle Rd Camp Hill, PA 17011-1012", rows(activity).get(2));
		assertEquals("Nearest stores", rows(activity).get(3));
		// Unpinning the first favourite leaves one favourite row, and the stored list keeps only
		// the remaining store's id.
		tapRow(activity, 1, R.id.gps_nearbystations_item_pushpin);
		assertEquals("Nearest stores", rows(activity).get(2));
		assertEquals("[{\"favoriteID\":\"912\"}]", app().getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE).getString("favorites", null));
	}

	@Test
	public void aRotationWhileTheStoresLoadWaitsForThemAndListsThem() {
		// The latch holds the store download inside the cache lookup, which the URL connection
		// consults before fetching, until the test releases it.
		CountDownLatch network = new CountDownLatch(1);
		ResponseCache.setDefault(new ResponseCache() { // a slow network: the store download waits for the latch
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				// Only the store archive is held; returning null lets every request fetch
				// normally, and an interrupt ends the wait early.
				if (uri.getPath().endsWith("AllStores.json.zip")) try { network.await(); } catch (InterruptedException e) { }
				return null;
			}
			public CacheRequest put(URI uri, URLConnection connection) { return null; }
		});
		try {
			Response login = Services.login("5551234567", "1234");
			app().saveSession(login.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) login.payload).get(5)));
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			// The wait ends once the fragment tagged stationDelay exists and reports its load
			// started, so the recreate below falls mid-download.
			waitUntil(() -> controller.get().getSupportFragmentManager().findFragmentByTag("stationDelay") != null
					&& ((StationDelayFragment) controller.get().getSupportFragmentManager().findFragmentByTag("stationDelay")).isLoadStarted());
			// The activity is recreated while the download is blocked and only then released, so
			// the new activity must get the stores from a load the old one started.
			controller.recreate();
			network.countDown();
			waitUntil(() -> rows(controller.get()).size() > 4);
		} finally {
			// The default cache is process-wide, so it is cleared even when the test fails.
			ResponseCache.setDefault(null);
		}
	}

	@Test
	public void searchRecentresOnTheAddressUntilTheDeviceLocationIsAskedForAgain() {
		MainActivity activity = stationsNearby();
		// A ZIP code search recentres on the located address, whose label replaces the nearest
		// header, and distances are then measured from it.
		search(activity, "17033");
		waitUntil(() -> rows(activity).get(2).equals("Stores near \"Hershey, PA 17033\""));
		assertEquals("6.77 3.34 Store #918 406 Herr St Hershey, PA 17033", rows(activity).get(3));

		search(activity, "Atlantis");
		// An address that can't be located shows a toast and keeps the previous centre, so the
		// first row still starts with 6.77.
		waitUntil(() -> "We were unable to identify the location provided.".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(rows(activity).get(3).startsWith("6.77 "));

		// An empty search goes back to the device location, with no wait needed.
		search(activity, "");
		assertEquals("Nearest stores", rows(activity).get(2));
		assertTrue(rows(activity).get(3).startsWith("1.28 "));

		search(activity, "hershey, pa");
		waitUntil(() -> rows(activity).get(2).equals("Stores near \"Hershey, PA 17033\""));
		assertTrue(rows(activity).get(3).startsWith("6.77 "));
		// The locate-me button returns to the device location after a text search too.
		activity.findViewById(R.id.gps_locate_me_btn).performClick();
		assertEquals("Nearest stores", rows(activity).get(2));
		assertTrue(rows(activity).get(3).startsWith("1.28 "));
	}

	@Test
	public void mapClustersThePricedStationsInViewMarksTheCheapestAndOpensATappedOne() {
		MainActivity activity = stationsNearby();
		activity.findViewById(R.id.gps_map_btn).performClick();
		GoogleMap map = ((SupportMapFragment) tab(activity).getChildFragmentManager().findFragmentById(R.id.gps_map)).getMap();
		waitUntil(() -> map.markers.size() > 1);
		// The first marker sits at the latitude of the simulated fix.
		assertEquals(40.2732, map.markers.get(0).getPosition().latitude, 1e-9);
		List<Marker> cheapest = cheapest(map);
		// Exactly one marker is drawn larger; tapping it opens details for #3019 at 3.14, and
		// cancel closes them.
		assertEquals(1, cheapest.size());
		map.performMarkerClick(cheapest.get(0));
		waitUntil(() -> screenText(activity).contains("#3019"));
		assertTrue(screenText(activity).contains("3.14"));
		activity.findViewById(R.id.cancelButton).performClick();
		waitUntil(() -> !screenText(activity).contains("#3019"));

		// Zoomed out to level 9 around the fix, two markers remain, and tapping the second opens
		// no store details.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.2732, -76.8867), 9));
		waitUntil(() -> map.markers.size() == 2);
		map.performMarkerClick(map.markers.get(1));
		waitUntil(() -> true);
		assertFalse(screenText(activity).contains("This store is"));
	}

	/** The markers drawn larger than the others (gps_map_cluster_item_lowest), i.e. marked as the cheapest. */
	private static List<Marker> cheapest(GoogleMap map) {
		// The first pass finds the smallest icon height, the second keeps each marker taller than
		// that; if all icons share one height the result is empty, and markers without an icon are
		// ignored in both passes.
		int height = Integer.MAX_VALUE;
		for (Marker marker : map.markers) if (marker.getIcon() != null) height = Math.min(height, marker.getIcon().bitmap.getHeight());
		List<Marker> cheapest = new ArrayList<Marker>();
		for (Marker marker : map.markers) if (marker.getIcon() != null && marker.getIcon().bitmap.getHeight() > height) cheapest.add(marker);
		return cheapest;
	}

	@Test
	public void filterNarrowsAndResortsTheMapAndListAndCancelLeavesThem() {
		MainActivity activity = stationsNearby();
		activity.findViewById(R.id.gps_map_btn).performClick();
		GoogleMap map = ((SupportMapFragment) tab(activity).getChildFragmentManager().findFragmentById(R.id.gps_map)).getMap();
		waitUntil(() -> map.markers.size() > 1);
		// Taps diesel, search_price and price_25 in turn, then submits.
		filter(activity, R.id.fuel_diesel, R.id.search_price, R.id.price_25, R.id.submitButton);
		// only stations selling diesel, the cheapest of them marked
		waitUntil(() -> map.markers.size() == 7);
		map.performMarkerClick(cheapest(map).get(0));
		waitUntil(() -> screenText(activity).contains("#912"));
		activity.findViewById(R.id.cancelButton).performClick();

		activity.findViewById(R.id.gps_list_btn).performClick();
		List<String> rows = rows(activity);
		// Eight stations follow the three leading rows, and now the price leads each row and the
		// distance follows, so 3.75 comes before 3.80.
		assertEquals(8 + 3, rows.size());
		assertEquals("3.75 3.07 Store #912 304 Trindle Rd Camp Hill, PA 17011-1012", rows.get(3));
		assertEquals("3.80 4.44 Store #906 202 Linglestown Rd Harrisburg, PA 17109", rows.get(4));
		// With only fuel and price chosen the filter button keeps its plain drawable; the amenity
		// filter below switches it to the edit one.
		assertEquals(R.drawable.gps_filter_btn, drawable(activity, R.id.filterButton));

		// Choosing regular and then cancelling leaves the list exactly as it was, row for row.
		filter(activity, R.id.fuel_regular, R.id.cancelButton);
		assertEquals(rows, rows(activity));

		filter(activity, R.id.search_features);
		ListView amenities = (ListView) activity.findViewById(R.id.amenitiesList);
		// At least three amenity rows are needed, since row 2 is tapped next.
		waitUntil(() -> amenities.getChildCount() > 2);
		amenities.getChildAt(2).findViewById(R.id.tgl_status).performClick(); // Restrooms
		activity.findViewById(R.id.submitButton).performClick();
		// The submit button vanishing means the filter has closed.
		waitUntil(() -> activity.findViewById(R.id.submitButton) == null);
		rows = rows(activity);
		// Restrooms leaves four stations, and the rows lead with distance again.
		assertEquals(4 + 3, rows.size());
		assertEquals("3.07 3.75 Store #912 304 Trindle Rd Camp Hill, PA 17011-1012", rows.get(3));
		assertEquals("6.01 3.94 Store #918 406 Herr St Hershey, PA 17033", rows.get(6));
		assertEquals(R.drawable.gps_filter_btn_edit, drawable(activity, R.id.filterButton));
	}

	/** Opens the filter over the tab and taps the given buttons in turn. */
	private static void filter(MainActivity activity, int... buttons) {
		// The dialog counts as open once submitButton is found; each id is then looked up afresh,
		// so its button must be on screen when its turn comes.
		activity.findViewById(R.id.filterButton).performClick();
		waitUntil(() -> activity.findViewById(R.id.submitButton) != null);
		for (int button : buttons) activity.findViewById(button).performClick();
		waitUntil(() -> true);
	}

	private static int drawable(MainActivity activity, int id) {
		// Reads back which drawable resource the image was created from.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void storeDetailsShowTheStoreAndLeadToDirectionsFeedbackAndTheFavouritePin() {
		// a stored favourite without an id, which the list skips
		app().getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE).edit().putString("favorites", "[{\"favoriteID\":\"\"}]").commit();
		MainActivity activity = stationsNearby();
		// Tapping the whole of row 5 opens the details of store #912, 3.1 mi away.
		tapRow(activity, 5, -1);
		waitUntil(() -> screenText(activity).contains("This store is"));
		String shown = screenText(activity);
		// The postal code is shown without its hyphen, and the distance to one decimal place.
		assertTrue(shown, shown.contains("#912\n304 Trindle Rd\nCamp Hill, PA 170111012\nThis store is 3.1 mi away\n"));
		assertEquals("REGULAR 3.15 Plus 3.35 Premium 3.55 Diesel 3.75 ", texts(activity.findViewById(R.id.prices), new StringBuilder()));
		assertTrue(text(activity, R.id.lastUpdated).startsWith("As of "));
		// Amenities are split over two columns, each text starting with a newline.
		assertEquals("\nRestrooms\nTravel Plazas\nGood To Go", text(activity, R.id.amenitiesLeft));
		assertEquals("\nLarge Truck Fueling\nDriver Rewards\nNathan's", text(activity, R.id.amenitiesRight));

		activity.findViewById(R.id.directions).performClick();
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
		// Directions open the maps app with the fix as the start and the URL-encoded store address
		// as the destination.
		assertEquals("http://maps.google.com/maps?saddr=40.2732,-76.8867&daddr=304%20Trindle%20Rd%2C%20Camp%20Hill%2C%20PA%20170111012", directions.getDataString());
		activity.findViewById(R.id.feedback).performClick();
		Intent feedback = shadowOf(activity).getNextStartedActivity();
		assertEquals(AccountFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
		// Feedback opens AccountFeedbackActivity with the store id as an extra.
		assertEquals("912", feedback.getStringExtra("store"));

		// The pin on the details screen favourites the store at once, and after cancelling, the
		// list shows it in the favourites row.
		activity.findViewById(R.id.store_details_pushpin).performClick();
		assertEquals(R.drawable.gps_faved_pushpin, drawable(activity, R.id.store_details_pushpin));
		activity.findViewById(R.id.cancelButton).performClick();
		waitUntil(() -> rows(activity).get(1).contains("Store #912"));
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
