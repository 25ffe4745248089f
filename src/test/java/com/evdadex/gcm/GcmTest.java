/*
 * Robolectric tests of push messages and push registration. push sends the receive broadcast with
 * the given extras, idles the main looper so the receiver starts the intent service, handles that
 * intent directly and returns the single notification posted; the tests then check where its
 * content intent leads. Two more tests cover the registration id kept in preferences: one saved
 * for another app version is replaced, and a fresh start's id reaches StandInServer when manage
 * account is updated after a sign-up and a restart.
 */
package com.evdadex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.NavigationTab;
import com.evdadex.R;
import com.evdadex.WebViewActivity;
import com.evdadex.account.AccountManageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

public class GcmTest extends AppTest {

	@Test
	public void pushPostsANotificationThatOpensTheWebViewOnItsUrl() {
		launch();
		String url = "http://deals.example/coffee";
		// The activity extra names the class to open and webViewURL the page to load; title and
		// text become the notification's content.
		Notification notification = push(new Intent().putExtra("activity", WebViewActivity.class.getName())
				.putExtra("webViewURL", url).putExtra("title", "Coffee deal").putExtra("text", "Half price today"));
		assertEquals("Coffee deal", shadowOf(notification).getContentTitle());
		// The content intent's saved intent builds the web view activity, which must load the
		// pushed URL.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.pushWebView)).getLastLoadedUrl());
	}

	@Test
	public void pushNamingNoActivityOpensTheAppInPlaceOfTheLastOne() {
		launch();
		// Both calls to push require exactly one notification, so the second replaces the first,
		// and it must open MainActivity rather than repeat the first push's activity.
		push(new Intent().putExtra("activity", WebViewActivity.class.getName()).putExtra("webViewURL", "http://deals.example/"));
		Notification notification = push(new Intent().putExtra("text", "New rewards"));
		assertEquals("New rewards", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Sends a push broadcast with these extras, runs the service it starts and returns the one notification shown. */
	private Notification push(Intent extras) {
		// The broadcast carries the push receive action and the app's package as category, along
		// with the caller's extras.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.evdadex").putExtras(extras));
		// Idling the main looper delivers the broadcast; the service start it causes is then read
		// back.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		// Calling onHandleIntent directly runs the service's work on the test thread before the
		// notification is read.
		Robolectric.buildIntentService(GcmIntentService.class, started).get().onHandleIntent(started);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// More or fewer than one notification fails the test.
		assertEquals(1, shadowOf(manager).size());
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void idOfAnotherAppVersionIsRenewed() {
		// An id saved under app version 0 makes the launch register again.
		app().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putString("registration_id", "old-id").putInt("appVersion", 0).commit();
		MainActivity activity = launch();
		// Waits for a non-empty id, then checks that it differs from the seeded one.
		waitUntil(() -> !activity.getRegistrationId(activity).isEmpty());
		assertNotEquals("old-id", activity.getRegistrationId(activity));
	}

	@Test
	public void freshStartRegistersAndTheNextStartSendsTheIdFromManageAccount() {
		// A start with nothing stored registers; the id is captured before the sign-up.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = first.get();
		waitUntil(() -> !activity.getRegistrationId(activity).isEmpty());
		String id = activity.getRegistrationId(activity);
		String phone = "5557654321";
		signUp(phone);

		// The next start puts the stored id in the session, which manage account sends.
		first.pause().stop().destroy();
		MainActivity next = launch();
		// The account tab is picked by its ordinal, and the manage button is clicked once it has
		// been drawn.
		next.getActionBar().setSelectedNavigationItem(NavigationTab.ACCOUNT.ordinal());
		waitUntil(() -> next.findViewById(R.id.account_manage_btn) != null);
		next.findViewById(R.id.account_manage_btn).performClick();
		// The intent started by manage account builds that activity.
		AccountManageActivity manage = Robolectric.buildActivity(AccountManageActivity.class,
				shadowOf(next).getNextStartedActivity()).setup().get();
		manage.findViewById(R.id.account_manage_update_button).performClick();
		// The wait ends when the update finishes the activity; by then the server's push token for
		// this phone must equal the id from the first start.
		waitUntil(manage::isFinishing);
		assertEquals(id, StandInServer.pushToken(phone));
	}
}
