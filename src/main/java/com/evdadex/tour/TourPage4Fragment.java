/*
 * Fourth tour slide: inflates its layout and gives its one header the bold bundled font at 22
 * scaled pixels. A tracker obtained after the activity is created reports the slide as a screen
 * view on each resume.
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

public final class TourPage4Fragment extends Fragment {

	private Tracker tracker;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_tour_slide4, container, false);

		// One typeface suffices since only the header is restyled; the rest keeps its layout
		// styling.
		final Typeface boldTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");
		
		final TextView tourTextView1 = (TextView) view.findViewById(R.id.tour_pg4_header);
		tourTextView1.setTypeface(boldTypeface);
		tourTextView1.setTextSize(22);
		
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
		
		// Sent on every resume, so returning to this slide counts as another view.
		tracker.set(Fields.SCREEN_NAME, "Tour Page Four");
		tracker.send(MapBuilder.createAppView().build());
	}	
}
