package com.evdadex.tour;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.viewpagerindicator.CirclePageIndicator;
import com.evdadex.HessApplication;
import com.evdadex.MainActivity;
import com.evdadex.R;

import java.util.Collection;
import java.util.Comparator;

/**
 * Sets up the tour and login pagers. Also wraps a bitmap cache so that a put first drops
 * any entry whose key compares equal to the new one.
 */
public class TourController implements MemoryCache {
	/**
	 * Static so goToLastTourPage, called from a page fragment, can reach the pager built by the
	 * latest showTour call.
	 */
	private static ViewPager	tourPager;
	public static ViewPager		loginPager;
	
	private static PagerAdapter	tourAdapter;
	private static PagerAdapter loginAdapter;
	
	/**
	 * Switches the activity to the tour layout. With finalPage true, the pager opens on the last
	 * page (the register page) instead of the first.
	 */
	public static void showTour(MainActivity main, final boolean finalPage) {
		((HessApplication) main.getApplication()).screen = HessApplication.Screen.TOUR;
		main.getActionBar().setDisplayHomeAsUpEnabled(false);
		main.getActionBar().setDisplayShowHomeEnabled(false);
		main.getActionBar().setDisplayShowTitleEnabled(true);
		main.getActionBar().setTitle(R.string.app_name);
		main.getActionBar().setDisplayUseLogoEnabled(false);
		
		// render and enable buttons.
		main.setContentView(R.layout.activity_main_tour);
		main.getActionBar().setDisplayHomeAsUpEnabled(false);

		// set up pager.
		tourAdapter = new TourPagerAdapter(main.getSupportFragmentManager());
		tourPager = (ViewPager) main.findViewById(R.id.tour_pager);
		tourPager.setAdapter(tourAdapter);
		// The adapter is attached first, because ViewPager ignores setCurrentItem while it has no
		// adapter or no pages.
		if (finalPage) {
			tourPager.setCurrentItem(TourPage.TOUR_PAGE_6.ordinal(), true);
		}
		// set up indicator
		final CirclePageIndicator tourIndicator = (CirclePageIndicator) main.findViewById(R.id.tour_indicator);
		tourIndicator.setViewPager(tourPager);
		tourIndicator.setOnPageChangeListener(new TourPageListener());
	}

	/**
	 * Switches the activity to the login layout. Home-as-up is enabled only after the content view
	 * is set, so the action bar titled "back" serves as the way out.
	 */
	public static void showLogin(MainActivity main) {
		((HessApplication) main.getApplication()).screen = HessApplication.Screen.LOGIN;
		main.getActionBar().setDisplayHomeAsUpEnabled(false);
		main.getActionBar().setDisplayShowHomeEnabled(false);
		main.getActionBar().setDisplayShowTitleEnabled(true);
		main.getActionBar().setTitle(R.string.back);
		main.getActionBar().setDisplayUseLogoEnabled(false);
		
		// render and enable buttons.
		main.setContentView(R.layout.activity_main_login);
		main.getActionBar().setDisplayHomeAsUpEnabled(true);

		// set up pager.
		loginAdapter = new FragmentStatePagerAdapter(main.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(final int position) {
				return LoginPage.values()[position].createFragment();
			}
	
			@Override
			public int getCount() {
				return LoginPage.values().length;
			}
		};
		loginPager = (ViewPager) main.findViewById(R.id.login_pager);
		loginPager.setAdapter(loginAdapter);
		
		// set up indicator
		final CirclePageIndicator loginIndicator = (CirclePageIndicator) main.findViewById(R.id.login_indicator);
		loginIndicator.setViewPager(loginPager);
		loginIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
			}
		});
	}

	/**
	 * Valid only after showTour has run at least once, since tourPager is null until then.
	 */
	public static void goToLastTourPage() {

		tourPager.setCurrentItem(TourPage.TOUR_PAGE_6.ordinal(), true);
	}
	
	private MemoryCache cache;
	private Comparator<String> keyComparator;

	/**
	 * Wraps cache; keys that keyComparator finds equal stand for the same image.
	 */
	public TourController(MemoryCache cache, Comparator<String> keyComparator) {
		this.cache = cache;
		this.keyComparator = keyComparator;
	}

	@Override
	public boolean put(String key, Bitmap value) {
		// The lock is taken on the wrapped cache, so this scan, remove and put does not interleave
		// with another put on the same cache.
		synchronized (this.cache) {
			for (String oldKey : this.cache.keys()) {
				if (this.keyComparator.compare(key, oldKey) == 0) {
					this.cache.remove(oldKey);
					// At most one key comparing equal is removed. Stopping here also keeps the key
					// collection from changing while it is being iterated.
					break;
				}
			}
			return this.cache.put(key, value);
		}
	}
	@Override
	public Bitmap get(String key) {
		return this.cache.get(key);
	}
	@Override
	public Bitmap remove(String key) {
		return this.cache.remove(key);
	}
	@Override
	public void clear() {
		this.cache.clear();
	}
	@Override
	public Collection<String> keys() {
		return this.cache.keys();
	}
}
