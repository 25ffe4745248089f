package com.evdadex.wallet;

import static com.evdadex.wallet.WalletTest.allText;
import static com.evdadex.wallet.WalletTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.model.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class ChallengesTest extends AppTest {

	/** A new account, signed in, its wallet on the challenges, the stores loaded and the device at the given place. */
	private MainActivity challengesAt(String phone, double latitude, double longitude) {
		Services.confirmPhoneNumber(phone);
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("phonenumber", phone);
		form.put("pin", "1234");
		form.put("confirmationcode", StandInServer.confirmationCode(phone));
		Response signUp = Services.createBasicAccount(form);
		app().saveSession(signUp.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) signUp.payload).get(5)));
		MainActivity main = launch();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		waitUntil(() -> text(main, R.id.mywallet_challenges_btn_count).length() > 0 && !app().gasPriceManager.getStations().isEmpty());
		main.findViewById(R.id.mywallet_challenges_btn).performClick();
		return main;
	}

	/** Taps the challenge's button (the challenge with that banner) and runs what it starts; gives the toast shown. */
	private static String tap(MainActivity main, String banner) {
		ViewGroup content = (ViewGroup) main.findViewById(R.id.mywallet_content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (allText(content.getChildAt(i)).startsWith(banner)) content.getChildAt(i).findViewById(R.id.mywallet_challenge_button).performClick();
		}
		return null;
	}

	private static String settled(MainActivity main) {
		int shown = ShadowToast.shownToastCount();
		waitUntil(() -> ShadowToast.shownToastCount() > shown && main.getSupportFragmentManager().findFragmentByTag("splashScreen") == null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void promoCode() {
		List<ShadowMediaPlayer> players = WalletTest.players();
		MainActivity main = challengesAt("5552460101", 40.24149, -76.970496);
		System.out.println(allText(main.findViewById(R.id.mywallet_content)));
		tap(main, "PROMO CODE");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("FUEL52");
		int shown = ShadowToast.shownToastCount();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		System.out.println(ShadowToast.getTextOfLatestToast());
		tap(main, "PROMO CODE");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("FUEL25");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		System.out.println(settled(main));
		System.out.println(players.size());
		System.out.println(allText(main.findViewById(R.id.mywallet_content)));
		System.out.println(text(main, R.id.mywallet_challenges_btn_count) + " " + text(main, R.id.mywallet_rewards_btn_count));
	}

	@Test
	public void checkIn() {
		MainActivity main = challengesAt("5552460102", 40.2418, -76.9701);
		tap(main, "CHECK IN");
		System.out.println(settled(main));
		System.out.println(allText(main.findViewById(R.id.mywallet_content)));
		tap(main, "CHECK IN");
		System.out.println(ShadowToast.getTextOfLatestToast());
	}
}
