package com.evdadex.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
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

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class WalletTest extends AppTest {

	/** Lets the host play media and keeps the players the app makes. */
	static List<ShadowMediaPlayer> players() {
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** The texts of the text views under the view (shown or scrolled off), a line each. */
	static String allText(View view) {
		if (view.getVisibility() == View.GONE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + "\n";
		StringBuilder out = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(allText(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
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
		System.out.println(allText(main.findViewById(R.id.mywallet_content)));
		assertEquals("2", text(main, R.id.mywallet_rewards_btn_count));
		assertEquals("3", text(main, R.id.mywallet_challenges_btn_count));
		assertEquals("$359", text(main, R.id.mywallet_savings_btn_count));
		View content = main.findViewById(R.id.mywallet_content);
		main.findViewById(R.id.mywallet_savings_btn).performClick();
		System.out.println(allText(content));
		main.findViewById(R.id.mywallet_rewards_btn).performClick();
		((ViewGroup) content).getChildAt(0).findViewById(R.id.mywallet_reward_boost).performClick();
		waitUntil(() -> true);
		System.out.println(allText(content));
		System.out.println(main.findViewById(R.id.scroller).getScrollY());
	}

	@Test
	public void displayCouponRedeemsItAndShowsTheBarcodeUntilClosed() throws Exception {
		List<ShadowMediaPlayer> players = players();
		Response login = Services.login("5552460001", "1234");
		app().saveSession(login.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) login.payload).get(5)));
		MainActivity main = launch();
		waitUntil(() -> text(main, R.id.mywallet_rewards_btn_count).length() > 0);
		ViewGroup content = (ViewGroup) main.findViewById(R.id.mywallet_content);
		System.out.println(allText(content));
		content.getChildAt(0).findViewById(R.id.mywallet_reward_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println(shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> main.findViewById(R.id.coupon_code) != null);
		waitUntil(() -> text(main, R.id.coupon_timer).length() > 0);
		System.out.println(screenText(main));
		Bitmap barcode = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.coupon_barcode)).getDrawable()).getBitmap();
		// read as a scanner does, with the screen's white around it
		int width = barcode.getWidth() + 80;
		int[] pixels = new int[width * barcode.getHeight()];
		Arrays.fill(pixels, Color.WHITE);
		barcode.getPixels(pixels, 40, width, 0, 0, barcode.getWidth(), barcode.getHeight());
		Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, barcode.getHeight(), pixels))));
		System.out.println(read.getText() + " " + read.getBarcodeFormat());
		main.findViewById(R.id.cancelButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> main.findViewById(R.id.coupon_code) == null);
		System.out.println(players.size() + " " + (players.isEmpty() ? "" : players.get(0).getState()));
		System.out.println(main.getActionBar().isShowing());
		System.out.println(allText(content));
		System.out.println(text(main, R.id.mywallet_savings_btn_count));
	}
}
