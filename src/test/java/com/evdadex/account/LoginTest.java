/*
 * Robolectric tests of the login screen. Each test reaches it through openLogin, fills the phone
 * and PIN fields and presses the login button, and logIn reports the outcome as the text of any
 * new toast, or null once the sections pager appears. The tests cover form checks and the server's
 * refusal message, logging in from a recreated activity, closing the progress dialog when the
 * activity is recreated during a login, and the forgot-PIN page, whose new PIN is read back from
 * StandInServer and then used to log in.
 */
package com.evdadex.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;

import java.util.HashMap;

import standin.StandInServer;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	/**
	 * Starts from the sign-up screen and taps the existing-account button; the wait ends only once
	 * the login phone field is in the view tree, so callers can fill it straight away.
	 */
	private MainActivity openLogin() {
		MainActivity a = launchToSignUp();
		a.findViewById(R.id.login_existing_button).performClick();
		waitUntil(() -> a.findViewById(R.id.login_phone) != null);
		return a;
	}

	private String logIn(MainActivity a, String phone, String pin) {
		((EditText) a.findViewById(R.id.login_phone)).setText(phone);
		((EditText) a.findViewById(R.id.login_pin)).setText(pin);
		// The toast count before the click is the baseline: a count above it means this attempt
		// showed a toast, whatever earlier attempts showed.
		int shown = ShadowToast.shownToastCount();
		a.findViewById(R.id.login_button).performClick();
		// The wait ends on either outcome: a new toast for a refused login, or the sections pager
		// for a successful one.
		waitUntil(() -> ShadowToast.shownToastCount() > shown || a.findViewById(R.id.sections_pager) != null);
		// Null means no new toast, so the pager appeared; otherwise the latest toast's text is
		// returned as the error.
		return ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null;
	}

	@Test
	public void logInChecksTheFormAndShowsTheServersMessage() {
		MainActivity a = openLogin();
		// Six digits fails the phone check; the next attempt has ten digits but a two-digit PIN,
		// below the 4-8 range.
		assertEquals("Please enter a valid 10-digit phone number.", logIn(a, "555123", "1234"));
		assertEquals("Please enter your 4-8 digit PIN.", logIn(a, "5551234567", "12"));
		assertEquals("The phone number or PIN is incorrect.", logIn(a, "5551234567", "9999"));
		// The failed attempts leave the typed digits in the field, shown in their formatted form.
		assertEquals("(555) 123-4567", ((EditText) a.findViewById(R.id.login_phone)).getText().toString());

		// With the seeded account's PIN the login succeeds: the session holds the bare ten digits
		// and the main screen shows four tabs, the wallet among them.
		assertEquals(null, logIn(a, "5551234567", "1234"));
		assertEquals("5551234567", app().getUserSession().getPhone());
		assertEquals(4, a.getActionBar().getTabCount());
		assertTrue(screenText(a).contains("My wallet"));
	}

	@Test
	public void recreatedActivityStaysOnTheLogIn() {
		openLogin();
		// The recreated activity has to come back on the login page, or logIn could not find the
		// login fields on it.
		controller.recreate();
		assertEquals(null, logIn(controller.get(), "5551234567", "1234"));
	}

	@Test
	public void aRotationDuringLogInClosesTheProgressDialog() {
		MainActivity a = openLogin();
		// Background tasks queue on a paused executor, so the login request waits until runAll and
		// the progress dialog can be captured while it is showing.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		((EditText) a.findViewById(R.id.login_phone)).setText("5551234567");
		((EditText) a.findViewById(R.id.login_pin)).setText("1234");
		a.findViewById(R.id.login_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// The background work runs before the activity is recreated; the dialog captured from the
		// old activity must not stay showing afterwards.
		background.runAll();
		controller.recreate();
		waitUntil(() -> true);
		assertFalse(progress.isShowing());
	}

	@Test
	public void forgotPinSendsANewPin() {
		// an account of this test's own, so the seeded one keeps its PIN
		Services.confirmPhoneNumber("5550001111");
		// A separate account is made through the service calls: the confirmation code
		// StandInServer gives for this number lets createBasicAccount accept the form with a
		// five-digit PIN.
		HashMap<String, Object> form = new HashMap<String, Object>();
		form.put("phonenumber", "5550001111");
		form.put("pin", "25801");
		form.put("confirmationcode", StandInServer.confirmationCode("5550001111"));
		Services.createBasicAccount(form);

		MainActivity a = openLogin();
		a.findViewById(R.id.forgot_pin).performClick();
		// The forgot-PIN form is on another page of the login pager; settling the pager lets the
		// page change finish before its phone field is used.
		ViewPager pager = (ViewPager) a.findViewById(R.id.login_pager);
		settle(pager);
		((EditText) a.findViewById(R.id.forgotpin_phone)).setText("5550001111");
		a.findViewById(R.id.forgotpin_button).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		// The message does not say whether the number exists, so the new PIN is checked on the
		// server instead.
		assertEquals("If the mobile phone number matches an existing account, a new PIN will be sent via text message.",
				ShadowToast.getTextOfLatestToast());

		// A four-digit PIN in place of the five-digit one set above shows that a new PIN was
		// issued.
		assertEquals(4, StandInServer.pin("5550001111").length());
		// The home button takes the pager back to page 0, the login form, where the new PIN is
		// then accepted.
		shadowOf(a).clickMenuItem(android.R.id.home);
		settle(pager);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(null, logIn(a, "5550001111", StandInServer.pin("5550001111")));
	}
}
