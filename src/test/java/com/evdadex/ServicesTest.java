/*
 * Calls Services directly, with no screen, except for the store test, which launches the app
 * first. Log-in replies carry the account map at index 5 of the payload list. That map and the
 * details text are saved as the session before the wallet call.
 */
package com.evdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdadex.model.Response;
import com.evdadex.model.Station;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The app's service calls, unchanged, against the stand-in server. */
public class ServicesTest extends AppTest {

	@Test
	public void loginTakesTheRightPinOnlyAndOpensTheWallet() {
		Response wrong = Services.login("5551234567", "9999");
		assertEquals(Response.ResponseStatus.ERROR, wrong.status);
		// A refused log-in still carries a message in details.
		assertFalse(wrong.getDetails().isEmpty());

		Response login = Services.login("5551234567", "1234");
		assertEquals(Response.ResponseStatus.SUCCESS, login.status);
		Map<?, ?> account = (Map<?, ?>) ((List<?>) login.payload).get(5);
		assertEquals("5551234567", account.get("id"));

		app().saveSession(login.getDetails(), new HashMap<String, Object>((Map<String, Object>) account));
		Response wallet = Services.getWallet(app());
		assertEquals(Response.ResponseStatus.SUCCESS, wallet.status);
		// A successful wallet reply holds eleven entries.
		assertEquals(11, ((List<?>) wallet.payload).size());
	}

	@Test
	public void walletNeedsTheSessionOfTheAccount() {
		storeAccount("5551234567", "not-the-session", "Dana");
		// A stored account whose session text the server does not know is refused.
		assertEquals(Response.ResponseStatus.ERROR, Services.getWallet(app()).status);
	}

	@Test
	public void storeListComesFromTheZippedStoreFile() {
		launch();
		List<Station> stations = Services.retrieveStores();
		assertTrue(stations.size() > 10);
		for (Station station : stations) {
			// Every station must have a latitude and a positive store number.
			assertTrue(station.getLatitude() != 0 && station.getStoreNumber() > 0);
		}
	}
}
