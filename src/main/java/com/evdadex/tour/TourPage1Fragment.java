/*
 * First tour slide: inflates its layout, sets the header and body in bold and regular bundled
 * fonts, and wires a skip button that jumps the tour pager to the register slide. The analytics
 * tracker is fetched once the activity exists, and each resume reports the slide as a screen view.
 */
package com.evdadex.tour;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.R;

public final class TourPage1Fragment extends Fragment {
	
	private Tracker tracker;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View tourView1 = inflater.inflate(R.layout.fragment_tour_slide1, container, false);
		
		// Both typefaces are built anew from the asset files on every view creation and are not
		// shared with other slides.
		final Typeface boldTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");
		final Typeface regTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Regular.ttf");

		final TextView tourTextView1 = (TextView) tourView1.findViewById(R.id.tour_pg1_header);
		tourTextView1.setTypeface(boldTypeface);
		// setTextSize takes scaled pixels here, so 22 and 18 follow the user's font scale setting.
		tourTextView1.setTextSize(22);
		
		final TextView tourTextView2 = (TextView) tourView1.findViewById(R.id.tour_pg1_content);
		tourTextView2.setTypeface(regTypeface);
		tourTextView2.setTextSize(18);
		
		final Button skipTour = (Button) tourView1.findViewById(R.id.skiptour);
        skipTour.setTypeface(boldTypeface);
        skipTour.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(final View view) {
						// Depends on the static pager that TourController.showTour sets; this
						// slide is created by that pager's adapter, so the pager exists by the
						// time the button is tapped.
						TourController.goToLastTourPage();
					}
				});
        
		return tourView1;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        tracker = EasyTracker.getInstance(this.getActivity());       
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The tracker is assigned in onActivityCreated, which runs before onResume.
		tracker.set(Fields.SCREEN_NAME, "Tour Page One");
		tracker.send(MapBuilder.createAppView().build());
	}
}
