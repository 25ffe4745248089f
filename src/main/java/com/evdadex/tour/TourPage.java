/*
 * Lists the six tour slides in pager order; an adapter indexes values() by position and calls
 * createFragment, which builds a new fragment on each call, with the register page as the last
 * slide.
 */
package com.evdadex.tour;

import android.support.v4.app.Fragment;

public enum TourPage {
	TOUR_PAGE_1 {
		@Override 
		public Fragment createFragment() { 
			return new TourPage1Fragment();
		}
	}, TOUR_PAGE_2 {
		@Override 
		public Fragment createFragment() { 
			return new TourPage2Fragment(); 
		}
	}, TOUR_PAGE_3 {
		@Override 
		public Fragment createFragment() { 
			return new TourPage3Fragment(); 
		}
	}, TOUR_PAGE_4 {
		@Override 
		public Fragment createFragment() { 
			return new TourPage4Fragment(); 
		}
	}, TOUR_PAGE_5 {
		@Override 
		public Fragment createFragment() { 
			return new TourPage5Fragment();
		}
	}, TOUR_PAGE_6 {
		@Override 
		public Fragment createFragment() { 
			return new TourRegisterFragment();
		}
	};
	
	public abstract Fragment createFragment();
}
