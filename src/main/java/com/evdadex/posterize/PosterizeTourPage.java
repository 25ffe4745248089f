/*
 * Lists the four tour slides in display order, each constant creating a fresh fragment for its
 * slide. The pager adapter in PosterizeTour maps a position to values()[position] and uses
 * values().length as the page count.
 */
package com.evdadex.posterize;

import android.support.v4.app.Fragment;

/**
 * Contains slides for the Posterize tour.
 *
 */

public enum PosterizeTourPage {
    POSTERIZE_TOUR_PAGE_1 {
        public final Fragment getItem() {
            return new PosterizeTourPage1Fragment();
        }
    },

    POSTERIZE_TOUR_PAGE_2 {
        public final Fragment getItem() {
            return new PosterizeTourPage2Fragment();
        }
    },

    POSTERIZE_TOUR_PAGE_3 {
        public final Fragment getItem() {
            return new PosterizeTourPage3Fragment();
        }
    },

    POSTERIZE_TOUR_PAGE_4 {
        public final Fragment getItem() {
            return new PosterizeTourPage4Fragment();
        }
    };

    /**
     * Returns a new instance on each call, as FragmentStatePagerAdapter expects.
     */
    public abstract Fragment getItem();

}
