/*
 * Splash fragment that inflates its layout and lets the host drive its progress bar through
 * setProgress.
 */
package com.evdadex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class SplashScreenFragment extends Fragment {

	private ProgressBar mProgressBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout resource that'll be returned
		View rootView = inflater.inflate(R.layout.fragment_splash, container, false);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		return rootView;
	}

	/**
	 * Works only after onCreateView has stored the progress bar; before that mProgressBar is null
	 * and this call throws.
	 */
	public void setProgress(int value) {
		mProgressBar.setProgress(value);
	}

}
