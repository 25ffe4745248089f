/*
 * Fourth tour slide: inflates its layout and asks the shared ImageLoader to fetch the step image
 * into the slide's image view. The image loads asynchronously, so the view is returned before the
 * picture arrives.
 */
package com.evdadex.posterize;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evdadex.R;

public class PosterizeTourPage4Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the slide layout.
        final View v = inflater.inflate(R.layout.posterize_tour_slide4, container, false);

        // The singleton must already be configured; ImageLoader refuses display calls before init.
        ImageLoader imageLoader = ImageLoader.getInstance();

        imageLoader.displayImage("http://images.example/~/media//Posterized/wh-scan_tutorial_step4", (ImageView) v.findViewById(R.id.scan_tutorial_step4));

        return v;

    }
}
