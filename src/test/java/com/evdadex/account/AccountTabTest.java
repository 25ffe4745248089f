/*
 * Each test first puts an account in place: by signUp, by a log-in reply saved through store, or
 * by a social account created on the server. It then opens the fourth tab and waits for the
 * friends tray to finish loading. Screens that the tab opens are reached by clicking a view and
 * building the activity from the intent it started. Effects on the server are checked by logging
 * in again or by reading the feedback StandInServer keeps. Toasts that follow server replies are
 * awaited by their text.
 */
package com.evdadex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.WebViewActivity;
import com.evdadex.model.Response;
import com.facebook.SignInUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The account tab and the screens it opens, against the stand-in server. */
public class AccountTabTest extends AppTest {

	/**
	 * The reply holds the session text in details and the account map at index 5 of its payload;
	 * both are saved as a log-in would save them.
	 */
	@SuppressWarnings("unchecked")
	private void store(Response signedIn) {
		app().saveSession(signedIn.getDetails(), new HashMap<String, Object>((Map<String, Object>) ((List<?>) signedIn.payload).get(5)));
	}

	/** Starts the app and opens the account tab once its friends and messages have loaded. */
	private MainActivity accountTab() {
		MainActivity main = launch();
		// Index 3 is the fourth tab, the account tab.
		main.getActionBar().getTabAt(3).select();
		// Selecting a tab starts a smooth page change, and settle finishes it so the account page
		// is laid out.
		settle((ViewPager) main.findViewById(R.id.sections_pager));
		// The progress view goes GONE once friends have loaded, so the greeting and tray are only
		// checked after that.
		waitUntil(() -> main.findViewById(R.id.account_friends_view_progress).getVisibility() == View.GONE);
		return main;
	}

	/** Clicks the view and builds the activity it starts. */
	private static <T extends Activity> T open(Activity from, int viewId, Class<T> type) {
		from.findViewById(viewId).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Fails at once if the click started some other activity.
		assertEquals(type.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume, so the built screen can be used straight away.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	private static void waitForToast(String text) {
		// Polls, because toasts that follow server replies come only after background work.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String badge(Activity main) {
		TextView badge = (TextView) main.findViewById(R.id.account_messages_notification);
		// A hidden badge reads as an empty string, which is how the tests assert that nothing is
		// unread.
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	@After
	public void signOutOfFacebook() {
		// Facebook sign-in state set by one test would otherwise carry over into the next.
		SignInUser.reset();
	}

	@Test
	public void accountTabGreetsCountsUnreadMessagesAndOpensTheLottery() throws Exception {
		signUp("5550001000");
		MainActivity main = accountTab();
		String screen = screenText(main);
		assertTrue(screen, screen.contains("Hello Ann!"));
		assertTrue(screen, screen.contains(main.getString(R.string.account_no_friends)));
		assertEquals("2", badge(main)); // the welcome message and the one for everyone

		WebViewActivity web = open(main, R.id.account_lottery_layout, WebViewActivity.class);
		// The lottery row opens WebViewActivity, and its web view loads this address.
		assertEquals("http://prizeclub.example/station", shadowOf((WebView) web.findViewById(R.id.pushWebView)).getLastLoadedUrl());
	}

	@Test
	public void facebookFriendsWhoUseTheAppFillTheTray() {
		HashMap<String, Object> friend = new HashMap<String, Object>();
		// The friend's account is created on the server first, so the app can find it among the
		// signed-in user's friends.
		friend.put("phonenumber", "0");
		friend.put("pin", "0");
		friend.put("socialtype", "facebook");
		friend.put("social_id", "700002");
		friend.put("first", "Lee");
		Services.createSocialAccount(friend);
		// Of the two friend ids passed here, only 700002 gets an account, which is why the tray
		// below holds one picture.
		SignInUser.set("700001", "Sam", "Ortiz", "01/02/1985", "sam@example.com", "male", "700002", "700003");
		app().getUserSession().setFacebookUser(SignInUser.graphUser());
		// The user's own account reuses the friend's form, with its own social id and first name.
		HashMap<String, Object> me = new HashMap<String, Object>(friend);
		me.put("social_id", "700001");
		me.put("first", "Sam");
		store(Services.createSocialAccount(me));

		MainActivity main = accountTab();
		assertTrue(screenText(main).contains("Hello Sam!"));
		// the friend who has an account here, with the picture the image host serves (48 px) over the 24 px icon
		ViewGroup tray = (ViewGroup) main.findViewById(R.id.account_friends_view);
		assertEquals(1, tray.getChildCount());
		// The icon is replaced only once the downloaded picture decodes, so the width is polled
		// instead of checked once.
		waitUntil(() -> ((ImageView) tray.getChildAt(0)).getDrawable().getIntrinsicWidth() == 48);
	}

	@Test
	public void twitterAccountShowsItsPictureAndFollowersTray() throws Exception {
		signInToTwitter("leepark"); // no followers
		HashMap<String, Object> me = new HashMap<String, Object>();
		me.put("phonenumber", "0");
		me.put("pin", "0");
		me.put("socialtype", "twitter");
		me.put("social_id", "6253282");
		me.put("first", "Lee");
		store(Services.createSocialAccount(me));

		MainActivity main = accountTab();
		// With no followers, the active-friends heading is still shown.
		assertTrue(screenText(main).contains(main.getString(R.string.account_active_friends)));
		// the picture the image host serves (48 px)
		waitUntil(() -> ((ImageView) main.findViewById(R.id.account_user_image)).getDrawable() != null);
		// A width of 48 shows the downloaded picture is in place rather than anything smaller.
		assertEquals(48, ((ImageView) main.findViewById(R.id.account_user_image)).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void messagesAreReadAndDeletedAndStaySoAfterARestart() throws Exception {
		signUp("5550001001");
		MainActivity main = accountTab();

		AccountMessagesActivity messages = open(main, R.id.account_messages_layout, AccountMessagesActivity.class);
		ListView list = (ListView) messages.findViewById(R.id.account_message_list);
		// The shadow list creates no rows until populateItems runs, so screenText and getChildAt
		// need it first.
		shadowOf(list).populateItems();
		String shown = screenText(messages);
		assertTrue(shown, shown.contains("Welcome! Your registration reward is waiting in your wallet."));
		// The message date is shown as MM/dd/yyyy.
		assertTrue(shown, shown.contains("05/10/2024"));
		// Deleting the first row leaves one of the two messages; its text is saved to compare
		// after the restart.
		list.getChildAt(0).findViewById(R.id.account_message_delete_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		String kept = (String) ((Map<?, ?>) list.getAdapter().getItem(0)).get("message");

		// a new start of the app: the profile comes back from the stored lists
		app().onCreate();
		// The tab is opened again on the restarted application, with the same stored session.
		main = accountTab();
		// No badge shows, because opening the list marked the messages read and that survives the
		// restart.
		assertEquals("", badge(main));
		messages = open(main, R.id.account_messages_layout, AccountMessagesActivity.class);
		list = (ListView) messages.findViewById(R.id.account_message_list);
		assertEquals(1, list.getAdapter().getCount());
		// The same message must survive, not just the same count.
		assertEquals(kept, ((Map<?, ?>) list.getAdapter().getItem(0)).get("message"));
	}

	@Test
	public void manageAccountUpdatesTheServerAndLogsOut() throws Exception {
		signUp("5550001002");
		MainActivity main = accountTab();
		AccountManageActivity manage = open(main, R.id.account_manage_btn, AccountManageActivity.class);
		assertEquals("Ann", manage.firstNameField.getText().toString());
		// signUp's birthday, GregorianCalendar(1990, 2, 7), is 7 March because months count from
		// 0, so it shows as 03/07/1990.
		assertEquals("03/07/1990", manage.birthdateField.getText().toString());
		assertEquals("17101", ((TextView) manage.findViewById(R.id.account_manage_zip)).getText().toString());
		assertTrue(manage.femaleButton.isChecked());

		// A first name of only a space is refused before any server call, so the toast is checked
		// without waiting.
		manage.firstNameField.setText(" ");
		manage.findViewById(R.id.account_manage_update_button).performClick();
		assertEquals("First Name is required.", ShadowToast.getTextOfLatestToast());
		manage.firstNameField.setText("Anna");
		manage.maleButton.setChecked(true);
		manage.pushYesButton.setChecked(true);
		manage.findViewById(R.id.account_manage_update_button).performClick();
		waitForToast("Your account is updated.");
		// The screen closes itself after a successful update.
		assertTrue(manage.isFinishing());
		// A fresh log-in returns the account as the server now holds it.
		Map<?, ?> account = (Map<?, ?>) ((List<?>) Services.login("5550001002", "1234").payload).get(5);
		assertEquals("Anna", account.get("firstname"));
		assertEquals("Male", account.get("gender"));
		// The push choice is stored as the number 1, and the birthday as a date-time at midnight.
		assertEquals(1, account.get("sendpushnotifications"));
		assertEquals("1990-03-07T00:00:00", account.get("birthdate"));

		manage = open(main, R.id.account_manage_btn, AccountManageActivity.class);
		manage.findViewById(R.id.account_manage_logout_button).performClick();
		// The positive button of the confirm dialog carries out the log-out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logging out brings the main activity back to the tour.
		waitUntil(() -> main.findViewById(R.id.tour_pager) != null);
		// A null phone and an empty phone both count as logged out.
		assertEquals("", app().getUserSession().getPhone() == null ? "" : app().getUserSession().getPhone());
		// The session text is removed from the app's preferences file.
		assertFalse(app().getSharedPreferences("HESS_PREFS", 0).contains("sessionData"));
	}

	@Test
	public void changePinNeedsTheCurrentPinAndTheNextLogInTakesTheNewOne() throws Exception {
		signUp("5550001003");
		MainActivity main = accountTab();
		AccountManageActivity manage = open(main, R.id.account_manage_btn, AccountManageActivity.class);
		ChangePINActivity change = open(manage, R.id.account_manage_change_pin_button, ChangePINActivity.class);
		change.currentPinField.setText("1234");
		((TextView) change.findViewById(R.id.changepin_new_pin)).setText("4321");
		// New and confirm PINs that differ are refused on the device, with an immediate toast.
		change.confirmPinField.setText("4322");
		change.findViewById(R.id.changepin_update_button).performClick();
		assertEquals("New PIN does not match confirmation", ShadowToast.getTextOfLatestToast());

		// The new PIN now matches, so only the wrong current PIN is left for the server to reject.
		change.currentPinField.setText("9999");
		change.confirmPinField.setText("4321");
		change.findViewById(R.id.changepin_update_button).performClick();
		waitForToast("The current PIN is incorrect.");

		// A fresh change screen is opened for the valid attempt.
		change = open(manage, R.id.account_manage_change_pin_button, ChangePINActivity.class);
		change.currentPinField.setText("1234");
		((TextView) change.findViewById(R.id.changepin_new_pin)).setText("4321");
		change.confirmPinField.setText("4321");
		change.findViewById(R.id.changepin_update_button).performClick();
		waitForToast("Your PIN is updated.");
		// After the change only the new PIN logs in.
		assertEquals(Response.ResponseStatus.ERROR, Services.login("5550001003", "1234").status);
		assertEquals(Response.ResponseStatus.SUCCESS, Services.login("5550001003", "4321").status);
	}

	@Test
	public void feedbackIsCheckedAndKeptByTheServer() {
		// This account with PIN 1234 exists on the server from the start.
		store(Services.login("5551234567", "1234"));
		MainActivity main = accountTab();
		AccountFeedbackActivity feedback = open(main, R.id.account_feedback_layout, AccountFeedbackActivity.class);
		// The e-mail field is filled in from the account.
		assertEquals("dana@example.com", feedback.emailField.getText().toString());
		// Sending with an empty comment is refused on the device.
		feedback.findViewById(R.id.account_feedback_send_button).performClick();
		assertEquals("Comment is required", ShadowToast.getTextOfLatestToast());

		// Counting first lets the test find its own entry even if earlier tests sent feedback.
		int before = StandInServer.feedback().size();
		// Topic index 2 is sent as the subject "Prices".
		feedback.topicSpinner.setSelection(2);
		feedback.commentsField.setText("Pump 4 takes no cards.");
		feedback.phoneReplyButton.setChecked(true);
		feedback.findViewById(R.id.account_feedback_send_button).performClick();
		waitForToast("Your feedback has been sent.");
		assertEquals(before + 1, StandInServer.feedback().size());
		Map<String, Object> kept = StandInServer.feedback().get(before);
		assertEquals("Prices", kept.get("subject"));
		assertEquals("Pump 4 takes no cards.", kept.get("comment"));
		assertEquals("Dana", kept.get("firstname"));
		// The phone reply choice is sent as "Phone".
		assertEquals("Phone", kept.get("wouldlikeresponse"));
	}

	@Test
	public void moreFromOpensTheStoreOrItsWebPageAndTheTwoSites() {
		store(Services.login("5551234567", "1234"));
		MainActivity main = accountTab();
		AccountMoreFromHessActivity more = open(main, R.id.account_morefromhess_layout, AccountMoreFromHessActivity.class);
		// no store app: the web store takes the link
		shadowOf(app()).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.lmnl.hesstractortreck";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		// Only the web link resolves at this point, so the tractor button falls back to it.
		more.findViewById(R.id.account_more_download_tractor).performClick();
		assertEquals(web, shadowOf(more).getNextStartedActivity().getDataString());
		String market = "market://details?id=com.hessexpress.hess2012";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
		// The market link now resolves, so the chopper button starts it rather than a web page.
		more.findViewById(R.id.account_more_download_chopper).performClick();
		assertEquals(market, shadowOf(more).getNextStartedActivity().getDataString());

		// The two site links open WebViewActivity, so resolution checks are turned off again.
		shadowOf(app()).checkActivities(false);
		more.findViewById(R.id.account_more_visit_hessexpress).performClick();
		// The site address travels in the URL extra, not as intent data.
		assertEquals("http://acme-shop.example", shadowOf(more).getNextStartedActivity().getStringExtra(WebViewActivity.URL));
		more.findViewById(R.id.account_more_visit_evdadex).performClick();
		assertEquals("http://acme-stations.example", shadowOf(more).getNextStartedActivity().getStringExtra(WebViewActivity.URL));
	}
}
