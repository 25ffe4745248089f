/*
 * Lists the four navigation sections; each constant supplies its own fragment factory and an
 * icon-only action bar tab, so adding a section means adding one constant that implements both
 * methods. getDefault picks the section to start on.
 */
package com.evdadex;

import android.app.ActionBar;
import android.support.v4.app.Fragment;

import com.evdadex.account.AccountFragment;
import com.evdadex.gaspricesearch.GpsSearchFragment;
import com.evdadex.prodrivers.ProDriversFragment;
import com.evdadex.wallet.MyWalletSectionFragment;

public enum NavigationTab {
	WALLET {
		@Override
		public Fragment createFragment() {
			return new MyWalletSectionFragment();
		}

		@Override
		public ActionBar.Tab createTab(ActionBar bar) {
			return bar.newTab()
				.setIcon(R.drawable.ic_nav_wallet);
		}
	},
	GAS_PRICE_SEARCH {
		@Override
		public Fragment createFragment() {
			return new GpsSearchFragment();
		}

		@Override
		public ActionBar.Tab createTab(ActionBar bar) {
			return bar.newTab()
				.setIcon(R.drawable.ic_nav_gps);
		}
	},
	PRO_DRIVERS {
		@Override
		public Fragment createFragment() {
			return new ProDriversFragment();
		}

		@Override
		public ActionBar.Tab createTab(ActionBar bar) {
			return bar.newTab()
				.setIcon(R.drawable.ic_nav_prodrivers);
		}
	},
	ACCOUNT {
		@Override
		public Fragment createFragment() {
			return new AccountFragment();
		}

		@Override
		public ActionBar.Tab createTab(ActionBar bar) {
			return bar.newTab()
				.setIcon(R.drawable.ic_nav_account);
		}
	};

	/**
	 * Returns WALLET, the first constant.
	 */
	public static NavigationTab getDefault() {
		return WALLET;
	}

	/**
	 * Each call constructs a new fragment instance; nothing is cached per constant.
	 */
	public abstract Fragment createFragment();

	/**
	 * Only creates the tab and sets its icon; it neither adds the tab to the bar nor attaches a
	 * tab listener, so the caller must do both.
	 */
	public abstract ActionBar.Tab createTab(ActionBar bar);
}
