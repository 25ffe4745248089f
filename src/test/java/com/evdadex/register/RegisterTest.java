/*
 * Robolectric tests of sign-up. They drive the register pager by phone, Facebook and Twitter, and
 * check the messages each page gives for bad input, the need-help screen and up navigation.
 * Results are compared with the user session and with the records StandInServer keeps. signUpWith,
 * or the Twitter test itself, sets the fields a and pager that every helper reads, so it must run
 * first. click returns the toast a tap caused, which is how validation messages are read.
 * SignInUser is reset after every test, so a Facebook user set by one test does not reach the
 * next.
 */
package com.evdadex.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evdadex.AppTest;
import com.evdadex.HessApplication;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.twitter.T4JTwitterLoginActivity;
import com.facebook.Session;
import com.facebook.SignInUser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {
	/**
	 * The activity and register pager of the running test, set by signUpWith or by the Twitter
	 * test.
	 */
	private MainActivity a;
	private ViewPager pager;

	@After
	public void signOut() {
		// SignInUser holds static state, so the signed-in user is cleared after each test.
		SignInUser.reset();
	}

	/** From the tour's last page, the sign-up button given; waits for the register pager's first page of that way. */
	private void signUpWith(int button, Class<? extends Fragment> type, int page) {
		a = launchToSignUp();
		a.findViewById(button).performClick();
		waitUntil(() -> a.findViewById(R.id.register_pager) != null);
		pager = (ViewPager) a.findViewById(R.id.register_pager);
		// Waits for the expected page index and for that page's fragment to be resumed, since view
		// gives null until then.
		waitUntil(() -> pager.getCurrentItem() == page && view(type, 0) != null);
		settle(pager);
	}

	/** The view of the register page of that type (the page itself for id 0), or null before the page is made. */
	private View view(Class<? extends Fragment> page, int id) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// An id of 0 asks for the page's root view; the first resumed fragment of the class is
			// used.
			if (page.isInstance(f) && f.isResumed()) return id == 0 ? f.getView() : f.getView().findViewById(id);
		}
		return null;
	}

	private void type(Class<? extends Fragment> page, int id, String text) {
		((EditText) view(page, id)).setText(text);
	}

	/** Clicks and returns the message shown, if any. */
	private String click(Class<? extends Fragment> page, int id) {
		// Counting toasts before the tap tells a new message apart from an earlier one with the
		// same text.
		int shown = ShadowToast.shownToastCount();
		view(page, id).performClick();
		waitUntil(() -> true);
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}

	private void next(Class<? extends Fragment> page, int to) {
		click(page, R.id.register_next);
		waitUntil(() -> pager.getCurrentItem() == to);
		settle(pager);
	}

	/**
	 * month is zero-based as in DatePicker, so (1990, 6, 4) is shown as 7/4/1990.
	 */
	private void pickBirthday(int year, int month, int day) {
		click(RegisterPage2Fragment.class, R.id.register_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> true);
	}

	/**
	 * Finish refuses until the terms have been opened, so each path calls this; the wait ends when
	 * the terms view and its cancel button are gone.
	 */
	private void viewTerms() {
		click(RegisterPage4Fragment.class, R.id.view_terms);
		assertTrue(screenText(a).contains("Terms of Use\n\nRewards are personal"));
		a.findViewById(R.id.cancelButton).performClick();
		waitUntil(() -> a.findViewById(R.id.cancelButton) == null);
	}

	/** Page 1 to page 4 of a phone sign-up. */
	private void fillPages(String phone) {
		type(RegisterPage1Fragment.class, R.id.register_phone, phone);
		// The phone field formats as it is typed: 5559876543 reads (555) 987-6543.
		assertEquals(phone.replaceAll("(...)(...)(....)", "($1) $2-$3"), ((TextView) view(RegisterPage1Fragment.class, R.id.register_phone)).getText().toString());
		type(RegisterPage1Fragment.class, R.id.register_pin, "4321");
		type(RegisterPage1Fragment.class, R.id.register_confirm_pin, "4321");
		next(RegisterPage1Fragment.class, 1);
		fillNames();
	}

	private void fillNames() {
		// Fills page 2 (zip and birthday) and page 3 (names and gender), then ends on index 3, the
		// last page.
		type(RegisterPage2Fragment.class, R.id.register_zip, "07001");
		pickBirthday(1990, 6, 4);
		assertEquals("7/4/1990", ((TextView) view(RegisterPage2Fragment.class, R.id.register_birthday)).getText().toString());
		next(RegisterPage2Fragment.class, 2);
		type(RegisterPage3Fragment.class, R.id.register_first, "Ann");
		type(RegisterPage3Fragment.class, R.id.register_last, "Lee");
		click(RegisterPage3Fragment.class, R.id.gender_female);
		next(RegisterPage3Fragment.class, 3);
	}

	private void finish() {
		click(RegisterPage4Fragment.class, R.id.register_finish);
		// Sign-up has ended once the main sections pager appears with its four tabs.
		waitUntil(() -> a.findViewById(R.id.sections_pager) != null);
		assertEquals(4, a.getActionBar().getTabCount());
	}

	@Test
	public void phoneSignUpCreatesTheAccount() {
		signUpWith(R.id.tour_register_btn, RegisterPage1Fragment.class, 0);
		fillPages("5559876543");
		assertTrue(screenText(a).contains("Confirmation code"));
		viewTerms();
		click(RegisterPage4Fragment.class, R.id.register_receive_pushes);
		type(RegisterPage4Fragment.class, R.id.register_email, "ann@example.com");
		// The code StandInServer recorded for this phone.
		type(RegisterPage4Fragment.class, R.id.register_confirmation_code, StandInServer.confirmationCode("5559876543"));
		// the start registered with GCM in the background; sign-up sends that id as the push token
		waitUntil(() -> !a.getRegistrationId(a).isEmpty());
		// AsyncTasks now run only when background.runAll is called, so the test decides when the
		// sign-up request goes out.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		click(RegisterPage4Fragment.class, R.id.register_finish);
		background.runAll();
		// finish tapped again while the answer is on its way
		assertNull(click(RegisterPage4Fragment.class, R.id.register_finish));
		assertEquals(4, a.getActionBar().getTabCount());
		// StandInServer received the PIN from page 1 and the GCM id as the push token.
		assertEquals("4321", StandInServer.pin("5559876543"));
		assertEquals(a.getRegistrationId(a), StandInServer.pushToken("5559876543"));
		HessApplication app = app();
		// The birthday picked as 7/4/1990 is stored as 1990-07-04T00:00:00, and true comes from
		// tapping receive pushes.
		assertEquals("5559876543 Ann Lee female 07001 1990-07-04T00:00:00 ann@example.com true",
				String.join(" ", app.getUserSession().getPhone(), app.getUserSession().getFirstName(), app.getUserSession().getLastName(),
						app.getUserSession().getGender(), app.getUserSession().getPreferredZip(), app.getUserSession().getBirthdate(),
						app.getUserSession().getEmail(), "" + app.getUserSession().getPushNotifications()));
	}

	@Test
	public void pagesRefuseWhatTheyCheck() {
		signUpWith(R.id.tour_register_btn, RegisterPage1Fragment.class, 0);
		type(RegisterPage1Fragment.class, R.id.register_phone, "5559870001");
		// Each row is PIN, confirmation and expected toast: two digits are too short, a different
		// confirmation is refused, and 0000 is refused outright.
		String[][] pins = { { "12", "12", "Please enter your 4-8 digit PIN." }, { "1234", "1235", "Please confirm your PIN." },
				{ "0000", "0000", "This PIN is not allowed." } };
		for (String[] pin : pins) {
			type(RegisterPage1Fragment.class, R.id.register_pin, pin[0]);
			type(RegisterPage1Fragment.class, R.id.register_confirm_pin, pin[1]);
			assertEquals(pin[2], click(RegisterPage1Fragment.class, R.id.register_next));
		}
		// None of the refused attempts got as far as sending a confirmation code.
		assertNull(StandInServer.confirmationCode("5559870001"));
		type(RegisterPage1Fragment.class, R.id.register_pin, "1234");
		type(RegisterPage1Fragment.class, R.id.register_confirm_pin, "1234");
		next(RegisterPage1Fragment.class, 1);

		// A birthday 12 years back is refused, and the pager stays on index 1.
		pickBirthday(Calendar.getInstance().get(Calendar.YEAR) - 12, 0, 1);
		assertEquals("You must be over 13 years of age.", click(RegisterPage2Fragment.class, R.id.register_next));
		assertEquals(1, pager.getCurrentItem());
		fillNames();

		assertEquals("Please view the Terms of Use before completing registration.", click(RegisterPage4Fragment.class, R.id.register_finish));
		viewTerms();
		// An address with no domain suffix is refused; an empty one passes that check, so the
		// missing code is reported next.
		type(RegisterPage4Fragment.class, R.id.register_email, "ann@example");
		assertEquals("Please enter a valid email address.", click(RegisterPage4Fragment.class, R.id.register_finish));
		type(RegisterPage4Fragment.class, R.id.register_email, "");
		assertEquals("Please enter the confirmation code that was sent to you to confirm your account.",
				click(RegisterPage4Fragment.class, R.id.register_finish));
		type(RegisterPage4Fragment.class, R.id.register_confirmation_code, "99999");
		click(RegisterPage4Fragment.class, R.id.register_finish);
		// The code is checked by the server, so the toast is awaited rather than read right after
		// the tap; the pager stays on its last page and no PIN is stored.
		waitUntil(() -> "The confirmation code is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, pager.getCurrentItem());
		assertNull(StandInServer.pin("5559870001"));
	}

	@Test
	public void needHelpChangesNumberResendsAndMailsSupport() {
		signUpWith(R.id.tour_register_btn, RegisterPage1Fragment.class, 0);
		fillPages("5559870002");
		click(RegisterPage4Fragment.class, R.id.register_help_button);
		// The help screen shows the number formatted the same way as the phone field.
		assertTrue(screenText(a).contains("(555) 987-0002"));
		a.findViewById(R.id.needhelp_support_button).performClick();
		// The support button starts a chooser; the mail intent is its EXTRA_INTENT, and its text
		// ends with the phone number.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@appsupport.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("5559870002"));

		a.findViewById(R.id.needhelp_resend_button).performClick();
		// Resend closes the help screen once it is answered, and StandInServer then holds a code
		// for the number.
		waitUntil(() -> a.findViewById(R.id.needhelp_resend_button) == null);
		assertNotNull(StandInServer.confirmationCode("5559870002"));

		click(RegisterPage4Fragment.class, R.id.register_help_button);
		a.findViewById(R.id.needhelp_changenumber).performClick();
		// Change number closes the help screen and returns to the first page, index 0, with the
		// action bar shown.
		waitUntil(() -> a.findViewById(R.id.needhelp_changenumber) == null);
		settle(pager);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(a.getActionBar().isShowing());
	}

	@Test
	public void needHelpResendWaitsForTheAnswerWhereverTheScreenIs() {
		signUpWith(R.id.tour_register_btn, RegisterPage1Fragment.class, 0);
		fillPages("5559870004");
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		click(RegisterPage4Fragment.class, R.id.register_help_button);
		// resend tapped again while the answer is on its way: the screen stays
		a.findViewById(R.id.needhelp_resend_button).performClick();
		// Runs the fragment transaction the tap queued, so findViewById sees the help screen's
		// current state.
		a.getSupportFragmentManager().executePendingTransactions();
		background.runAll();
		a.findViewById(R.id.needhelp_resend_button).performClick();
		a.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(a.findViewById(R.id.needhelp_resend_button));
		// the answer comes while the app is in the background; the screen closes once it is back
		controller.pause().saveInstanceState(new Bundle()).stop();
		waitUntil(() -> true);
		controller.start().resume();
		waitUntil(() -> a.findViewById(R.id.needhelp_resend_button) == null);
		// the answer comes after the screen was closed
		click(RegisterPage4Fragment.class, R.id.register_help_button);
		a.findViewById(R.id.needhelp_resend_button).performClick();
		// Back closes the help screen before the held request runs; the test passes if the late
		// answer throws nothing.
		a.onBackPressed();
		settle(pager);
		background.runAll();
		waitUntil(() -> true);
	}

	@Test
	public void upStepsBackThenReturnsToTheTour() {
		signUpWith(R.id.tour_register_btn, RegisterPage1Fragment.class, 0);
		type(RegisterPage1Fragment.class, R.id.register_phone, "5559870003");
		type(RegisterPage1Fragment.class, R.id.register_pin, "1234");
		type(RegisterPage1Fragment.class, R.id.register_confirm_pin, "1234");
		next(RegisterPage1Fragment.class, 1);
		// Up on index 1 goes back one page; up on index 0 leaves sign-up for the tour's sixth and
		// last page.
		shadowOf(a).clickMenuItem(android.R.id.home);
		settle(pager);
		assertEquals(0, pager.getCurrentItem());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertEquals(5, ((ViewPager) a.findViewById(R.id.tour_pager)).getCurrentItem());
		assertEquals(HessApplication.Screen.TOUR, app().screen);
		waitUntil(() -> screenText(a).contains("Your first reward:\nFree 20 oz Fountain Drink"));
	}

	@Test
	public void facebookSignUpCreatesASocialAccount() {
		// The Facebook user SignInUser will report, with the birthday in month/day/year form.
		SignInUser.set("100001", "Fay", "Bell", "03/15/1985", "fay@example.com", "female");
		// Facebook sign-up opens straight on index 3, the last page, with the profile already
		// filled in.
		signUpWith(R.id.tour_facebook_btn, RegisterPage4Fragment.class, 3);
		String screen = screenText(a);
		assertTrue(screen, screen.contains("fay@example.com") && !screen.contains("Confirmation code"));
		viewTerms();
		finish();
		// The account's phone is f plus the Facebook id, and 03/15/1985 is stored as
		// 1985-03-15T00:00:00.
		assertEquals("f100001 Fay Bell 1985-03-15T00:00:00 100001", String.join(" ", app().getUserSession().getPhone(),
				app().getUserSession().getFirstName(), app().getUserSession().getLastName(), app().getUserSession().getBirthdate(),
				"" + app().getUserSession().getFacebookUserId()));

		// a restart reopens the Facebook session from the saved account
		SignInUser.reset();
		SignInUser.set("100001", "Fay", "Bell", "03/15/1985", "fay@example.com", "female");
		app().onCreate();
		assertEquals("100001", app().getUserSession().getFacebookUser().getId());
		assertTrue(Session.getActiveSession().isOpened());
	}

	@Test
	public void twitterSignUpCreatesASocialAccount() throws Exception {
		a = launchToSignUp();
		a.findViewById(R.id.tour_twitter_btn).performClick();
		Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
		// The login activity is built from the intent the tour started, since Robolectric does not
		// start it.
		T4JTwitterLoginActivity login = Robolectric.buildActivity(T4JTwitterLoginActivity.class, started).setup().get();
		WebView web = (WebView) ((android.view.ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		// the browser's part: the authorize page signs in and redirects to the callback
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the callback URL can be read from the Location header and
		// handed to the client, which must return true to show it handled the URL.
		authorize.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location")));
		waitUntil(login::isFinishing);
		// The login finishes with result code 1, which is passed back to the tour by hand.
		assertEquals(1, shadowOf(login).getResultCode());
		shadowOf(a).receiveResult(started, 1, null);

		waitUntil(() -> a.findViewById(R.id.register_pager) != null);
		pager = (ViewPager) a.findViewById(R.id.register_pager);
		// Twitter sign-up starts on index 1, skipping the phone and PIN page.
		waitUntil(() -> pager.getCurrentItem() == 1 && view(RegisterPage2Fragment.class, 0) != null);
		settle(pager);
		fillNames();
		assertFalse(screenText(a).contains("Confirmation code"));
		viewTerms();
		finish();
		// The phone is t plus the Twitter user id, and the provider is recorded as twitter.
		assertEquals("t2244994945 Ann 2244994945 twitter", String.join(" ", app().getUserSession().getPhone(),
				app().getUserSession().getFirstName(), "" + app().getUserSession().getTwitterUserId(), app().getUserSession().getProvider()));
	}
}
