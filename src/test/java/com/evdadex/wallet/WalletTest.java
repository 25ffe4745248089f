/*
 * Robolectric tests of the wallet: counts and lists after log-in, coupon display with its barcode
 * and countdown, and each kind of challenge. The challenges covered are promo code, check-in,
 * team-up through Facebook or Twitter, and scan on a phone without a camera. wallet, opened and
 * challengesAt bring an account up on the wallet. tap and promo press a challenge by its banner
 * and, through shown, return the toast it caused. allText flattens a view tree into lines, which
 * is how screens are compared, and ProDriversTest uses it too. Results are checked on screen and
 * against Services calls or StandInServer records.
 */
package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.model.Response;
import com.facebook.SignInUser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class WalletTest extends AppTest {

	/** Lets the host play media; gives the players the app makes. */
	private static List<ShadowMediaPlayer> players() {
		// Each MediaPlayer made after this call adds its shadow to the list, and any source gets
		// empty media info so it can be set.
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** Logs in (PIN 1234) with Services.login and starts the app on the loaded wallet. */
	private MainActivity wallet(String phone) {
		// Services.login is called directly, skipping the log-in screen.
		Response login = Services.login(phone, "1234");
		// saveSession gets the response details and a HashMap copy of payload entry 5, so the app
		// starts signed in.
		app().saveSession(login.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) login.payload).get(5)));
		return opened();
	}

	private MainActivity opened() {
		MainActivity main = launch();
		// A filled rewards count marks the wallet as loaded.
		waitUntil(() -> text(main, R.id.mywallet_rewards_btn_count).length() > 0);
		return main;
	}

	/** A new account, signed in, on its challenges, with the stores loaded and the device at the given place. */
	private MainActivity challengesAt(String phone, double latitude, double longitude) {
		signUp(phone);
		MainActivity main = opened();
		// Stations are loaded before the location is sent, and the challenges tab is opened last.
		waitUntil(() -> !app().gasPriceManager.getStations().isEmpty());
		moveTo(latitude, longitude);
		main.findViewById(R.id.mywallet_challenges_btn).performClick();
		return main;
	}

	private void moveTo(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Returns only once the gas price manager holds this location as its last one.
		waitUntil(() -> fix.equals(app().gasPriceManager.getLastLocation()));
	}

	/** Taps the button of the challenge with that banner; gives the message shown once the app has settled. */
	private static String tap(MainActivity main, String banner) {
		int shown = ShadowToast.shownToastCount();
		ViewGroup content = (ViewGroup) main.findViewById(R.id.mywallet_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			// A row matches when its text starts with the banner and a line break, so a banner
			// that merely begins with these words does not match; every matching row is tapped.
			if (allText(content.getChildAt(i)).startsWith(banner + "\n")) content.getChildAt(i).findViewById(R.id.mywallet_challenge_button).performClick();
		}
		return shown(main, shown);
	}

	/** Taps the promo code challenge with that banner and enters the code. */
	private static String promo(MainActivity main, String banner, String code) {
		tap(main, banner);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(code);
		// Counted after tap, so only toasts from entering the code are returned.
		int shown = ShadowToast.shownToastCount();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return shown(main, shown);
	}

	private static String shown(MainActivity main, int shown) {
		// Waits until no fragment tagged splashScreen remains, then returns the newest toast if
		// one appeared after shown was counted.
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("splashScreen") == null);
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}

	/** The texts of the text views under the view (shown or scrolled off), a line each. */
	public static String allText(View view) {
		// Views set to GONE add nothing, while invisible ones still add their text.
		if (view.getVisibility() == View.GONE) return "";
		// Buttons are TextViews, so labels such as Redeem appear as lines.
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder out = new StringBuilder();
		// Other views are searched child by child in order, so the lines follow the layout's
		// order.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(allText(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	private static String text(MainActivity main, int id) {
		return allText(main.findViewById(id)).trim();
	}

	/** The countdown timers' threads that are running. */
	private static long timers() {
		// java.util.Timer names its threads Timer- followed by a number, so these are counted
		// before and after the coupon.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@After
	public void signOutOfFacebook() {
		SignInUser.reset();
	}

	@Test
	public void logInShowsTheWalletItsSectionsAndBoost() {
		MainActivity main = launchToSignUp();
		main.findViewById(R.id.login_existing_button).performClick();
		waitUntil(() -> main.findViewById(R.id.login_phone) != null);
		((EditText) main.findViewById(R.id.login_phone)).setText("5551234567");
		((EditText) main.findViewById(R.id.login_pin)).setText("1234");
		main.findViewById(R.id.login_button).performClick();
		waitUntil(() -> main.findViewById(R.id.mywallet_rewards_btn_count) != null && text(main, R.id.mywallet_rewards_btn_count).length() > 0);
		// The savings counter shows the total without its point: $3.59 in the savings section
		// reads $359 here.
		assertEquals("2 3 $359", text(main, R.id.mywallet_rewards_btn_count) + " " + text(main, R.id.mywallet_challenges_btn_count) + " "
				+ text(main, R.id.mywallet_savings_btn_count));
		String rewards = text(main, R.id.mywallet_content);
		// Rows follow each other in the flattened text, each with its headline, redemptions, end
		// date and buttons; the first row has a Boost button that the second lacks.
		assertTrue(rewards, rewards.startsWith("Save $1 on any size coffee.\nRedemptions remaining: 3\nValid until 12/31/2030\nRedeem\nBoost\n"
				+ "Save $2 on any car wash, every time.\nUnlimited redemptions\nValid until 12/31/2030\nRedeem\n2 for $3 on 16 oz energy drinks"));

		main.findViewById(R.id.mywallet_savings_btn).performClick();
		String savings = text(main, R.id.mywallet_content);
		assertTrue(savings, savings.startsWith("Savings to date\n$3.59\nSavings this month\n$0.00\nCoupons redeemed\n2\nChallenges completed\n1\n"
				+ "Recent transactions\n$2 Off a Car Wash\n"));
		// A positive index means that pair of lines is present but not first.
		assertTrue(savings, savings.indexOf("$2.00\nFree 20 oz Fountain Drink\n") > 0);

		// Boost: the challenges, scrolled to the scan challenge that boosts the coffee
		main.findViewById(R.id.mywallet_rewards_btn).performClick();
		((ViewGroup) main.findViewById(R.id.mywallet_content)).getChildAt(0).findViewById(R.id.mywallet_reward_boost).performClick();
		waitUntil(() -> main.findViewById(R.id.scroller).getScrollY() > 0);
		assertTrue(main.findViewById(R.id.mywallet_challenges_btn).isSelected());
		assertTrue(text(main, R.id.mywallet_content).contains("SCAN BOOST\nScan the poster in store to boost your coffee coupon"));
	}

	@Test
	public void displayCouponRedeemsItAndShowsTheBarcodeUntilClosed() throws Exception {
		List<ShadowMediaPlayer> players = players();
		MainActivity main = wallet("5552460001");
		((ViewGroup) main.findViewById(R.id.mywallet_content)).getChildAt(0).findViewById(R.id.mywallet_reward_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().contains("you will have 5 minutes to present the coupon"));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> main.findViewById(R.id.coupon_timer) != null && text(main, R.id.coupon_timer).length() > 0);
		assertEquals("$1 Off Any Coffee", text(main, R.id.coupon_description));
		assertEquals("PLU:  012345650017", text(main, R.id.coupon_code));
		// The timer reads minutes, seconds and tenths, and is at 5:00 or just under when read.
		assertTrue(text(main, R.id.coupon_timer).matches("(5:00|4:5\\d)\\.\\d"));
		// The action bar is hidden while the coupon is up and shown again after it closes.
		assertFalse(main.getActionBar().isShowing());
		// read as a scanner does, with the screen's white around it
		Bitmap barcode = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.coupon_barcode)).getDrawable()).getBitmap();
		int width = barcode.getWidth() + 80;
		int[] pixels = new int[width * barcode.getHeight()];
		Arrays.fill(pixels, Color.WHITE);
		barcode.getPixels(pixels, 40, width, 0, 0, barcode.getWidth(), barcode.getHeight());
		Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, barcode.getHeight(), pixels))));
		// The decoder must find a UPC-A code with the same digits the PLU line shows.
		assertEquals(BarcodeFormat.UPC_A + " 012345650017", read.getBarcodeFormat() + " " + read.getText());

		main.findViewById(R.id.cancelButton).performClick();
		// Closing asks for confirmation; the wait ends once the coupon view is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> main.findViewById(R.id.coupon_code) == null);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(main.getActionBar().isShowing());
		// After the redemption the coffee coupon shows 2 redemptions left.
		assertEquals("$100", text(main, R.id.mywallet_savings_btn_count));
		assertTrue(text(main, R.id.mywallet_content).startsWith("Save $1 on any size coffee.\nRedemptions remaining: 2\n"));
	}

	@Test
	public void leavingTheCouponByBackStopsItsCountdown() {
		signUp("5552460104");
		MainActivity main = opened();
		// Baseline count of timer threads; redeeming a coupon must add one, and Back must bring
		// the count back down.
		long timers = timers();
		((ViewGroup) main.findViewById(R.id.mywallet_content)).getChildAt(0).findViewById(R.id.mywallet_reward_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> main.findViewById(R.id.coupon_timer) != null && timers() > timers);
		// Back, rather than the cancel button, is the path whose timer must stop here.
		main.onBackPressed();
		waitUntil(() -> timers() == timers);
	}

	@Test
	public void promoCodeIsCheckedAndTheServerGivesThePrize() {
		List<ShadowMediaPlayer> players = players();
		MainActivity main = challengesAt("5552460101", 40.24149, -76.970496);
		// A wrong code is refused and the right one is accepted; the prize then shows among the
		// rewards.
		assertEquals("The Promo Code was incorrect.", promo(main, "PROMO CODE", "FUEL52"));
		assertEquals("You are entered in the Fuel for a Year sweepstakes!", promo(main, "PROMO CODE", "FUEL25"));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(main.findViewById(R.id.mywallet_rewards_btn).isSelected());
		// The accepted promo adds a reward and removes a challenge: 1 and 3 become 2 and 2.
		assertEquals("2 2", text(main, R.id.mywallet_rewards_btn_count) + " " + text(main, R.id.mywallet_challenges_btn_count));
		assertTrue(text(main, R.id.mywallet_content).contains("Redeem\nYou are entered to win fuel for a year.\nValid until"));
	}

	@Test
	public void checkInNeedsAStoreNearbyAndWaitsTheHoursBetween() {
		// A spot with no store near it, where the check-in is refused.
		MainActivity main = challengesAt("5552460102", 40.3, -76.9);
		assertEquals("There are no stores near your location.  Please go to a store and try again.", tap(main, "CHECK IN CHALLENGE"));
		moveTo(40.2418, -76.9701); // 40 m from store 3000
		assertEquals("Congrats!  You have checked in successfully!", tap(main, "CHECK IN CHALLENGE"));
		// One check-in counts, so 2 of the 3 stores remain.
		assertTrue(text(main, R.id.mywallet_content).startsWith("CHECK IN CHALLENGE\nCheck in at 3 stores and win a free snack bar\nCheck ins remaining: 2\n"));
		// A second check-in straight away is refused, and the message gives the time it becomes
		// possible.
		assertTrue(tap(main, "CHECK IN CHALLENGE").startsWith("You may only check in once every 24 hours.  You may check in again at "));
	}

	@Test
	public void groupChallengePostsToFacebookAndAsksTheFriends() {
		// The Facebook user has two friend ids after the profile fields; the session gets that
		// user before the wallet opens.
		SignInUser.set("100460", "Ray", "Cole", "02/20/1984", "ray@example.com", "male", "100461", "100462");
		app().getUserSession().setFacebookUser(SignInUser.graphUser());
		MainActivity main = wallet("5552460002");
		main.findViewById(R.id.mywallet_challenges_btn).performClick();
		assertEquals("Congrats!  You have entered the correct promo code!", promo(main, "TEAM UP", "FUEL25"));
		assertEquals("Team up with me in the Fuel Rewards app and we all win a free coffee.", SignInUser.posts.get(0).getString("description"));
		// getWallet's payload entry 2 is the challenge list; its first challenge has actionCount 1
		// and requestFBCount 2.
		Map<?, ?> challenge = (Map<?, ?>) ((List<?>) ((List<?>) Services.getWallet(app()).payload).get(2)).get(0);
		assertEquals("1 2", challenge.get("actionCount") + " " + challenge.get("requestFBCount"));
		// then the challenge asks to spread the word, which posts again
		assertEquals(View.VISIBLE, main.findViewById(R.id.groupUsers).getVisibility());
		tap(main, "TEAM UP");
		assertEquals(2, SignInUser.posts.size());
	}

	@Test
	public void friendsJoinTheGroupFromTheRequestAndTheFullGroupWins() {
		SignInUser.set("100480", "Ana", "Diaz", "06/14/1992", "ana@example.com", "female", "100481", "100482");
		app().getUserSession().setFacebookUser(SignInUser.graphUser());
		MainActivity main = wallet("5552460004");
		main.findViewById(R.id.mywallet_challenges_btn).performClick();
		promo(main, "TEAM UP", "FUEL25");
		// each friend's wallet shows Ana's request; entering the code joins her group
		MainActivity ben = wallet("5552460005");
		ben.findViewById(R.id.mywallet_challenges_btn).performClick();
		assertTrue(text(ben, R.id.mywallet_content).startsWith("TEAM UP\nA friend asked you to team up: enter the code to join\n"));
		assertEquals("Congrats!  You have entered the correct promo code!", promo(ben, "TEAM UP", "FUEL25"));
		assertTrue(text(ben, R.id.mywallet_content).startsWith("TEAM UP\nYou joined the team!\n"));
		// Logging in again as the first account reads its team: slot 0 holds the joined friend's
		// social id and network.
		Map<?, ?> team = (Map<?, ?>) ((List<?>) ((List<?>) Services.login("5552460004", "1234").payload).get(2)).get(0);
		assertEquals("100481 facebook", team.get("CA_SOCIALID0") + " " + team.get("CA_SOCIALTYPE0"));
		// the third member completes the group: all three win the prize
		MainActivity cy = wallet("5552460006");
		cy.findViewById(R.id.mywallet_challenges_btn).performClick();
		promo(cy, "TEAM UP", "FUEL25");
		// The third member's challenge is done, leaving one reward and no challenges.
		assertEquals("1 0", text(cy, R.id.mywallet_rewards_btn_count) + " " + text(cy, R.id.mywallet_challenges_btn_count));
		for (String phone : new String[] { "5552460004", "5552460005" }) {
			// The first two members also end with no challenges, a Free Coffee as first reward,
			// and 1 in payload entry 8.
			List<?> wallet = (List<?>) Services.login(phone, "1234").payload;
			assertEquals("[] Free Coffee 1", wallet.get(2) + " " + ((Map<?, ?>) ((List<?>) wallet.get(3)).get(0)).get("headline") + " " + wallet.get(8));
		}
	}

	@Test
	public void groupChallengeOnBothNetworksPostsToFacebook() throws Exception {
		// Both networks are signed in; the two posts counted are Facebook posts.
		signInToTwitter("leepark");
		SignInUser.set("100470", "Lee", "Park", "05/09/1988", "lee.park@example.com", "male", "100471", "100472");
		app().getUserSession().setFacebookUser(SignInUser.graphUser());
		MainActivity main = wallet("5552460007");
		main.findViewById(R.id.mywallet_challenges_btn).performClick();
		assertEquals("Congrats!  You have entered the correct promo code!", promo(main, "TEAM UP", "FUEL25"));
		tap(main, "TEAM UP"); // spread the word
		assertEquals(2, SignInUser.posts.size());
	}

	@Test
	public void scanWithoutACameraIsRefusedEachTime() {
		MainActivity main = challengesAt("5552460103", 40.24149, -76.970496);
		String refused = "This device doesn't support scanning because it doesn't have any cameras.";
		// The refusal repeats on the second tap, so the camera is checked on every tap.
		assertEquals(refused, tap(main, "SCAN BOOST"));
		assertEquals(refused, tap(main, "SCAN BOOST"));
	}

	@Test
	public void aWholeDollarSavingsTotalIsShown() {
		MainActivity main = launch();
		Response login = Services.login("5551234567", "1234");
		app().saveSession(login.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) login.payload).get(5)));
		List<Object> payload = new ArrayList<Object>((List<?>) login.payload);
		payload.set(0, 3); // a service sends $3.00 as 3
		main.showMain(payload); // as the log-in page does
		waitUntil(() -> text(main, R.id.mywallet_rewards_btn_count).length() > 0);
		// A total of 3 reads $300: a whole-dollar total gets two zero cents.
		assertEquals("$300", text(main, R.id.mywallet_savings_btn_count));
	}

	@Test
	public void groupChallengeTweetsAndAsksTheFollowers() throws Exception {
		signInToTwitter("samortiz");
		MainActivity main = wallet("5552460003");
		main.findViewById(R.id.mywallet_challenges_btn).performClick();
		// With Twitter only, accepting the code shows no toast; it first opens a dialog holding
		// the tweet text for confirmation.
		assertEquals(null, promo(main, "TEAM UP", "FUEL25"));
		AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Team up with me in the Fuel Rewards app and we all win a free coffee.", ((EditText) shadowOf(tweet).getView()).getText().toString());
		tweet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The toast comes only after the tweet is sent.
		waitUntil(() -> "Congrats!  You have entered the correct promo code!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Team up with me in the Fuel Rewards app and we all win a free coffee.", StandInServer.tweets().get(StandInServer.tweets().size() - 1).get("text"));
		Map<?, ?> challenge = (Map<?, ?>) ((List<?>) ((List<?>) Services.getWallet(app()).payload).get(2)).get(0);
		// One action and one Twitter request are recorded.
		assertEquals("1 1", challenge.get("actionCount") + " " + challenge.get("requestTWCount"));
	}
}
