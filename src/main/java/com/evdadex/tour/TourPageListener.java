/*
 * Tour indicator page-change listener that takes no action on page selection.
 */
package com.evdadex.tour;

import android.support.v4.view.ViewPager;

final class TourPageListener extends ViewPager.SimpleOnPageChangeListener {
	@Override
    public void onPageSelected(final int position) {
	}
}
