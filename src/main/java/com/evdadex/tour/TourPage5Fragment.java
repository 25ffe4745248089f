/*
 * Fifth tour slide: inflates its layout and styles a header in bold and a body in regular bundled
 * fonts. The tracker is taken from EasyTracker in onActivityCreated, and onResume, which always
 * follows it, sends a screen view named for this slide each time.
 */
package com.evdadex.tour;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.R;

public final class TourPage5Fragment extends Fragment {

	private Tracker tracker;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_tour_slide5, container, false);

		// Both fonts are read from assets on each view creation, so a recreated view loads them
		// again.
		final Typeface boldTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");
		final Typeface regTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Regular.ttf");

		final TextView tourTextView1 = (TextView) view.findViewById(R.id.tour_pg5_header);
		tourTextView1.setTypeface(boldTypeface);
		tourTextView1.setTextSize(22);
		
		final TextView tourTextView2 = (TextView) view.findViewById(R.id.tour_pg5_content);
		tourTextView2.setTypeface(regTypeface);
		// Body text at 18 scaled pixels under a 22-pixel header, as on slides one and two.
		tourTextView2.setTextSize(18);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        tracker = EasyTracker.getInstance(this.getActivity());       
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		tracker.set(Fields.SCREEN_NAME, "Tour Page Five");
		tracker.send(MapBuilder.createAppView().build());
	}	
}
