/*
 * Checks which screen the launcher reaches: the tour on a fresh install, the four main tabs once a
 * session is saved, and an ended splash even when its background work runs only after the activity
 * has been recreated.
 */
package com.evdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class StartTest extends AppTest {

	@Test
	public void freshStartShowsTheTour() {
		MainActivity activity = launch();
		ViewPager tour = (ViewPager) activity.findViewById(R.id.tour_pager);
		assertNotNull(tour);
		assertEquals(0, tour.getCurrentItem());
		assertEquals(HessApplication.Screen.TOUR, app().screen);
	}

	@Test
	public void storedAccountShowsTheMainTabs() {
		// an account with no social accounts entry
		HashMap<String, Object> account = new HashMap<String, Object>();
		account.put("id", "5555550123");
		app().saveSession("session-1", account);
		MainActivity activity = launch();
		assertNull(activity.findViewById(R.id.tour_pager));
		// Four action bar tabs mean the main screen was built instead of the tour.
		assertEquals(4, activity.getActionBar().getTabCount());
		assertEquals(HessApplication.Screen.MAIN, app().screen);
	}

	@Test
	public void rotationDuringTheSplashStillEndsIt() {
		// the splash's background work waits until the activity is recreated
		List<Runnable> held = new ArrayList<Runnable>();
		// Queued tasks go into held instead of running, so the recreate below happens before any
		// splash work finishes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
		start.recreate();
		// Runs a copy of the list, since a task may queue another into held while it is being
		// walked.
		new ArrayList<Runnable>(held).forEach(Runnable::run);
		waitUntil(() -> start.get().findViewById(R.id.tour_pager) != null);
		// The splash fragment must be gone from the recreated activity's fragment manager.
		assertNull(start.get().getSupportFragmentManager().findFragmentByTag("splashScreen"));
	}
}
