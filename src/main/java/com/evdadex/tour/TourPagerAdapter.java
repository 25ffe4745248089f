/*
 * Feeds the tour pager: position n gets a new fragment from the nth TourPage constant, and the
 * page count is the number of constants.
 */
package com.evdadex.tour;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

final class TourPagerAdapter extends FragmentStatePagerAdapter {
	TourPagerAdapter(final FragmentManager fm) {
		super(fm);
	}

	@SuppressWarnings("synthetic-access")
    @Override
	public Fragment getItem(final int position) {
		return TourPage.values()[position].createFragment();
	}

	@Override
	public int getCount() {
		return TourPage.values().length;
	}
}
