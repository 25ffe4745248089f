/*
 * Tests the first-run tour. It must have six pages with a circle indicator, and skip must jump to
 * the last page, which shows the registration reward and logs screen views. Leaving while that
 * reward is still loading must pass without error.
 */
package com.evdadex.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.evdadex.AppTest;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Map;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class TourTest extends AppTest {

	@Test
	public void skipTourShowsTheRegistrationReward() {
		Tracker tracker = EasyTracker.getInstance(null);
		// Cleared so only hits from this launch are read.
		tracker.sent.clear();
		MainActivity activity = launch();
		ViewPager tour = (ViewPager) activity.findViewById(R.id.tour_pager);
		assertEquals(6, tour.getAdapter().getCount());
		assertTrue(activity.findViewById(R.id.tour_indicator) instanceof CirclePageIndicator);
		assertTrue(screenText(activity).startsWith("Welcome\n"));

		activity.findViewById(R.id.skiptour).performClick();
		settle(tour);
		waitUntil(() -> ((ImageView) activity.findViewById(R.id.regReward)).getDrawable() != null);
		assertEquals(TourPage.TOUR_PAGE_6.ordinal(), tour.getCurrentItem());
		assertTrue(screenText(activity).contains("Your first reward:\nFree 20 oz Fountain Drink\n"));
		String screens = "";
		// &cd is each hit's screen name; the first must be the first tour page, and Register must
		// appear among them.
		for (Map<String, String> hit : tracker.sent) screens += hit.get("&cd") + ";";
		assertTrue(screens, screens.startsWith("Tour Page One;") && screens.contains("Register;"));
	}

	@Test
	public void leavingWhileTheRewardLoadsIsQuiet() {
		MainActivity activity = launch();
		PausedExecutorService background = new PausedExecutorService();
		// The reward load is held in a paused executor and runs only after the activity is
		// destroyed; the test passes if that late result throws nothing.
		ShadowPausedAsyncTask.overrideExecutor(background);
		activity.findViewById(R.id.skiptour).performClick();
		controller.pause().stop().destroy();
		background.runAll();
		waitUntil(() -> true);
	}
}
