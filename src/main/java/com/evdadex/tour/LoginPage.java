/*
 * Maps each login pager position, by ordinal, to a newly built fragment: the login form first,
 * then the forgot-PIN form.
 */
package com.evdadex.tour;

import android.support.v4.app.Fragment;

import com.evdadex.account.ForgotPinFragment;
import com.evdadex.account.LoginFragment;

public enum LoginPage {
	LOGIN_PAGE {
		@Override 
		public Fragment createFragment() { 
			return new LoginFragment();
		}
	}, FORGOT_PIN {
		@Override 
		public Fragment createFragment() { 
			return new ForgotPinFragment();
		}
	};

	public abstract Fragment createFragment();
}
