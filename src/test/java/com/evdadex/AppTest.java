package com.evdadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdadex.model.Response;
import com.evdadex.twitter.T4JTwitterLoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the app's tests: runs the app as Android would, from the manifest's Application and launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	protected HessApplication app() {
		return (HessApplication) RuntimeEnvironment.getApplication();
	}

	/** Saves an account the way a finished log-in does. */
	protected void storeAccount(String phone, String sessionData, String firstName) {
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", phone);
		account.put("firstname", firstName);
		account.put("SocialAccounts", new ArrayList<Object>());
		app().saveSession(sessionData, account);
	}

	/** Signs up a new account for Ann Lee (it gets the new-account reward and challenges) and saves it as sign-up does. */
	@SuppressWarnings("unchecked")
	protected void signUp(String phone) {
		Services.confirmPhoneNumber(phone);
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("phonenumber", phone);
		form.put("pin", "1234");
		form.put("confirmationcode", StandInServer.confirmationCode(phone));
		form.put("first", "Ann");
		form.put("last", "Lee");
		form.put("email", "ann@example.com");
		form.put("gender", "Female");
		form.put("preferredzip", "17101");
		form.put("sendpushnotifications", "false");
		form.put("dob", "/Date(" + new GregorianCalendar(1990, 2, 7).getTimeInMillis() + ")/");
		Response reply = Services.createBasicAccount(form);
		app().saveSession(reply.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) reply.payload).get(5)));
	}

	/** Signs in to Twitter as that user through the app's sign-in activity (OAuth against the stand-in), which keeps the token. */
	protected void signInToTwitter(String screenName) throws Exception {
		Intent intent = new Intent(app(), T4JTwitterLoginActivity.class).putExtra("twitter_consumer_key", "k").putExtra("twitter_consumer_secret", "s");
		T4JTwitterLoginActivity login = Robolectric.buildActivity(T4JTwitterLoginActivity.class, intent).setup().get();
		WebView web = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl() + "&screen_name=" + screenName).openConnection();
		authorize.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location"));
		waitUntil(login::isFinishing);
	}

	/** The launcher activity's controller, to pause, stop or recreate it. */
	protected ActivityController<MainActivity> controller;

	/** Starts the launcher activity and lets the splash finish. */
	protected MainActivity launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		waitUntil(() -> activity.findViewById(R.id.tour_pager) != null || activity.findViewById(R.id.sections_pager) != null);
		return activity;
	}

	/** Starts the app and skips the tour to its last page (sign-up and log-in), once the registration reward is in. */
	protected MainActivity launchToSignUp() {
		MainActivity activity = launch();
		activity.findViewById(R.id.skiptour).performClick();
		settle((ViewPager) activity.findViewById(R.id.tour_pager));
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("rewardDelay") == null);
		return activity;
	}

	/** Ends a pager's smooth page change as the next frames would: the clock passes the scroll, which is then applied. */
	protected static void settle(ViewPager pager) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
	}

	/** Runs the main looper (and the background work it waits for) until the condition holds. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The texts of the text views shown on the activity's screen, a line each. */
	public static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
		}
	}
}
