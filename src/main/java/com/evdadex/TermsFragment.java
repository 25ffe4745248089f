/*
 * Shows the terms layout with a cancel button. The button and the action bar's home item both pop
 * the top of the support back stack. Leaving the activity makes its action bar visible again.
 */
package com.evdadex;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * 
 * Fragment to display Terms and Conditions
 * 
 */
public final class TermsFragment extends Fragment {

	private Button	cancelButton	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View ret = inflater.inflate(R.layout.terms, container, false);

		cancelButton = (Button) ret.findViewById(R.id.cancelButton);
		final TermsFragment termsFragment = this;
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				termsFragment.goBack();
			}
		});

		return ret;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		ActionBar actionBar = this.getActivity().getActionBar();
		// Runs before super.onDetach, while getActivity() still returns the host; the bar is shown
		// whatever state it was in.
		actionBar.show();
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void goBack() {
		FragmentManager fragMgr = getActivity().getSupportFragmentManager();
		// With an empty back stack nothing is popped and the fragment stays on screen.
		if (fragMgr.getBackStackEntryCount() > 0) {
			fragMgr.popBackStack();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret;
		switch (item.getItemId()) {
			// Returning true marks the home press as handled here.
			case android.R.id.home: {
				goBack();
				ret = true;
				break;
			}
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}

		return ret;
	}
}
