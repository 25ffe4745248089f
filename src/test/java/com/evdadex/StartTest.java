package com.evdadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;

import java.util.HashMap;

import org.junit.Test;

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
		assertEquals(4, activity.getActionBar().getTabCount());
		assertEquals(HessApplication.Screen.MAIN, app().screen);
	}
}
