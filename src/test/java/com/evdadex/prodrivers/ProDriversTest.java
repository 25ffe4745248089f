/*
 * Tests the pro-driver page. Its amenity buttons must switch to the gas price list, filtered to
 * stations whose amenity flag is set. The account lookup must show a message for a blank or
 * unknown number, and balances with a transaction history for a known one.
 */
package com.evdadex.prodrivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.model.Station;
import com.evdadex.wallet.WalletTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProDriversTest extends AppTest {

	/**
	 * Gives the newest toast only if the lookup showed one, else null; the wait on the progress
	 * view covers the server call.
	 */
	private static String lookUp(MainActivity main, String account) {
		((EditText) main.findViewById(R.id.prodriver_account_number)).setText(account);
		int shown = ShadowToast.shownToastCount();
		main.findViewById(R.id.prodriver_submit_button).performClick();
		waitUntil(() -> !main.findViewById(R.id.drivers_loading_progress).isShown());
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** Taps the search button and gives the amenities searched once the gas price search shows only stations with them. */
	private String search(MainActivity main, int button) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.sections_pager);
		pager.setCurrentItem(2);
		waitUntil(() -> !app().gasPriceManager.getStations().isEmpty());
		main.findViewById(button).performClick();
		settle(pager);
		assertEquals(1, main.getActionBar().getSelectedNavigationIndex());
		// The first amenity code is a position in each station's amenities string; for
		// largeTruckFueling it is 42, so every listed station must have '1' at index 42.
		int code = Integer.parseInt(app().gasPriceManager.getAmenityCodes().get(0));
		// Null entries are allowed but not counted, and at least one station must remain, so the
		// check is never vacuous.
		int shown = 0;
		for (int i = 0; i < main.priceAdapter.getCount(); i++) {
			Station station = (Station) main.priceAdapter.getItem(i);
			if (station != null) shown++;
			assertTrue(station == null || station.getAmenitiesString().charAt(code) == '1');
		}
		assertTrue(shown > 0);
		return app().gasPriceManager.getAmenityCodes().toString();
	}

	@Test
	public void searchesByAmenityAndLooksUpTheDriverRewards() {
		storeAccount("5551234567", "session-1", "Dana");
		MainActivity main = launch();
		assertEquals("[42]", search(main, R.id.largeTruckFueling));
		assertEquals("[55]", search(main, R.id.travelPlaza));

		((ViewPager) main.findViewById(R.id.sections_pager)).setCurrentItem(2);
		assertEquals("Account Number is not valid.", lookUp(main, " "));
		assertEquals("No results found for this account.", lookUp(main, "880000000"));
		assertEquals(null, lookUp(main, "880012345"));
		assertEquals("490 2", WalletTest.allText(main.findViewById(R.id.drivers_points_balance)).trim() + " "
				+ WalletTest.allText(main.findViewById(R.id.drivers_showers_balance)).trim());
		String rows = WalletTest.allText(main.findViewById(R.id.drivers_transaction_history));
		// Each transaction fills four lines (date and type, gallons and showers, points, value),
		// so 20 lines make five transactions.
		assertTrue(rows, rows.startsWith("04/02/2024-Fuel Purchase\nGallons:106.0  Showers:1\nPoints: 212\nValue: $0.00\n"));
		assertEquals(5, rows.split("\n").length / 4);
		// A failed lookup after a good one hides the balances and the history header again.
		assertEquals("No results found for this account.", lookUp(main, "880000000"));
		assertFalse(main.findViewById(R.id.drivers_balances).isShown() || main.findViewById(R.id.recentTxHeader).isShown());
	}
}
