package com.evdadex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.NavigationTab;
import com.evdadex.R;
import com.evdadex.WebViewActivity;
import com.evdadex.account.AccountManageActivity;
import com.evdadex.register.RegisterPage1Fragment;
import com.evdadex.register.RegisterPage2Fragment;
import com.evdadex.register.RegisterPage3Fragment;
import com.evdadex.register.RegisterPage4Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

public class GcmTest extends AppTest {

	@Test
	public void pushPostsANotificationThatOpensTheWebViewOnItsUrl() {
		launch();
		String url = "http://deals.example/coffee";
		Notification notification = push(new Intent().putExtra("activity", WebViewActivity.class.getName())
				.putExtra("webViewURL", url).putExtra("title", "Coffee deal").putExtra("text", "Half price today"));
		assertEquals("Coffee deal", shadowOf(notification).getContentTitle());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
		assertEquals(url, shadowOf((WebView) web.findViewById(R.id.pushWebView)).getLastLoadedUrl());
	}

	@Test
	public void pushNamingNoActivityOpensTheAppInPlaceOfTheLastOne() {
		launch();
		push(new Intent().putExtra("activity", WebViewActivity.class.getName()).putExtra("webViewURL", "http://deals.example/"));
		Notification notification = push(new Intent().putExtra("text", "New rewards"));
		assertEquals("New rewards", shadowOf(notification).getContentText());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Sends a push broadcast with these extras, runs the service it starts and returns the one notification shown. */
	private Notification push(Intent extras) {
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.evdadex").putExtras(extras));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, started).get().onHandleIntent(started);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		return shadowOf(manager).getNotification(0);
	}

	@Test
	public void idOfAnotherAppVersionIsRenewed() {
		app().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putString("registration_id", "old-id").putInt("appVersion", 0).commit();
		MainActivity activity = launch();
		waitUntil(() -> !activity.getRegistrationId(activity).isEmpty());
		assertNotEquals("old-id", activity.getRegistrationId(activity));
	}

	@Test
	public void freshStartRegistersAndSignUpSendsTheId() {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = first.get();
		waitUntil(() -> !activity.getRegistrationId(activity).isEmpty());
		String id = activity.getRegistrationId(activity);

		((ViewPager) activity.findViewById(R.id.tour_pager)).setCurrentItem(5);
		waitUntil(() -> activity.findViewById(R.id.tour_register_btn) != null);
		activity.findViewById(R.id.tour_register_btn).performClick();
		String phone = "5557654321";
		View p1 = page(activity, RegisterPage1Fragment.class);
		type(p1, R.id.register_phone, phone);
		type(p1, R.id.register_pin, "2468");
		type(p1, R.id.register_confirm_pin, "2468");
		p1.findViewById(R.id.register_next).performClick();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.register_pager);
		waitUntil(() -> pager.getCurrentItem() == 1);

		View p2 = page(activity, RegisterPage2Fragment.class);
		p2.findViewById(R.id.register_birthday).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(1990, 6, 4);
		picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		p2.findViewById(R.id.register_next).performClick();
		waitUntil(() -> pager.getCurrentItem() == 2);

		View p3 = page(activity, RegisterPage3Fragment.class);
		type(p3, R.id.register_first, "Ada");
		type(p3, R.id.register_last, "Lane");
		p3.findViewById(R.id.register_next).performClick();
		waitUntil(() -> pager.getCurrentItem() == 3);

		View p4 = page(activity, RegisterPage4Fragment.class);
		p4.findViewById(R.id.view_terms).performClick();
		p4.findViewById(R.id.register_receive_pushes).performClick();
		type(p4, R.id.register_confirmation_code, StandInServer.confirmationCode(phone));
		p4.findViewById(R.id.register_finish).performClick();
		waitUntil(() -> activity.findViewById(R.id.sections_pager) != null);
		assertEquals(id, StandInServer.pushToken(phone));

		// The next start puts the stored id in the session, which manage account sends.
		first.pause().stop().destroy();
		MainActivity next = launch();
		next.getActionBar().setSelectedNavigationItem(NavigationTab.ACCOUNT.ordinal());
		waitUntil(() -> next.findViewById(R.id.account_manage_btn) != null);
		next.findViewById(R.id.account_manage_btn).performClick();
		AccountManageActivity manage = Robolectric.buildActivity(AccountManageActivity.class,
				shadowOf(next).getNextStartedActivity()).setup().get();
		manage.findViewById(R.id.account_manage_update_button).performClick();
		waitUntil(manage::isFinishing);
		assertEquals(id, StandInServer.pushToken(phone));
	}

	private static View page(MainActivity activity, Class<? extends Fragment> type) {
		View[] view = new View[1];
		waitUntil(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f)) view[0] = f.getView();
			}
			return view[0] != null;
		});
		return view[0];
	}

	private static void type(View page, int id, String text) {
		((TextView) page.findViewById(id)).setText(text);
	}
}
