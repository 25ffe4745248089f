/*
 * Registers three text/plain ACTION_SEND handlers with the shadow package manager, then signs in a
 * Facebook user, stores an account and shares through ShareHelper. The chooser is expected to list
 * only the Facebook and Twitter packages, in that order. Picking the first one posts through the
 * Facebook dialog, whose bundle fields are compared as one joined string.
 */
package com.evdadex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListAdapter;

import com.facebook.SignInUser;
import com.facebook.UiLifecycleHelper;
import com.evdadex.wallet.WalletTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareHelperTest extends AppTest {

	@After
	public void signOutOfFacebook() {
		// SignInUser keeps its user and posts between tests, so each test clears them afterwards.
		SignInUser.reset();
	}

	@Test
	public void chooserOffersFacebookAndTwitterAndFacebookSharesThroughItsDialog() throws Exception {
		// The mail handler also accepts text/plain sends; the count of 2 below shows the chooser
		// leaves it out.
		for (String[] app : new String[][] { { "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler" },
				{ "com.example.mail", "com.example.mail.Compose" }, { "com.twitter.android", "com.twitter.android.PostActivity" } }) {
			ComponentName component = new ComponentName(app[0], app[1]);
			// Each handler needs both an activity entry and an intent filter to be found as a
			// share target.
			shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
			IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
			send.addDataType("text/plain");
			shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, send);
		}
		SignInUser.set("100470", "Kim", "Lowe", "05/05/1991", "kim@example.com", "female");
		storeAccount("5551234567", "session-1", "Kim");
		MainActivity main = launch();
		new ShareHelper(main, new UiLifecycleHelper(main, null)).share("Posterized!", "I won!", "http://www.fuelmart.example/", "Fuel Rewards",
				"http://demosite.fuelmart.example/win.png");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter apps = chooser.getListView().getAdapter();
		assertEquals(2, apps.getCount());
		assertEquals("com.facebook.katana", WalletTest.allText(apps.getView(0, null, chooser.getListView())).trim());
		assertEquals("com.twitter.android", WalletTest.allText(apps.getView(1, null, chooser.getListView())).trim());

		shadowOf(chooser).clickOnItem(0);
		Bundle post = SignInUser.posts.get(0);
		// Joining the bundle values with spaces checks dialog, name, description, link, caption
		// and picture in one assertion; the dialog value must be "share".
		assertEquals("share Posterized! I won! http://www.fuelmart.example/ Fuel Rewards http://demosite.fuelmart.example/win.png", post.getString("dialog") + " "
				+ post.getString("name") + " " + post.getString("description") + " " + post.getString("link") + " " + post.getString("caption") + " "
				+ post.getString("picture"));
	}
}
