/*
 * Builds the instruction screen shown inside a VideoPlayback activity before the game, and starts
 * the bundle fetch behind it. doTour replaces the activity content with a pager of the tour pages.
 * It registers a receiver that turns download progress broadcasts into a percentage, and sets a
 * BundleManager listener that hands the two extracted video files to the activity and removes the
 * receiver. The pager, adapter and start button are kept in static fields so the click handlers
 * can reach them. Start removes the pager and launches Vuforia, and the preview button toggles a
 * small video.
 */
package com.evdadex.posterize;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.CirclePageIndicator;
import com.evdadex.R;

import java.io.File;

/**
 * Tour instructions for use immediately before invocation of Posterize.
 */
public class PosterizeTour
{
    /**
     * Static fields are overwritten by each doTour call and keep the views of the most recent
     * activity.
     */
    public static PagerAdapter tourPagerAdapter;
    public static ViewPager tourViewPager;

    public static Button startButton;

    /**
     * When true, starting the game sends no analytics event; this file only reads it.
     */
    public static boolean practiceMode = false;

    private PosterizeTour() {}

    /**
     * Given a Posterize activity, run through the tour - logic to handle BundleManager...
     *
     * @param activity Activity where Posterize is embedded
     */
    public static void doTour(final VideoPlayback activity)
    {
        // Set up the GA tracker with the appropriate view title for the basic Posterize Instructions.

        Tracker easyTracker = EasyTracker.getInstance(activity);
        // Sets the screen name under which the following app view hit is recorded.
        easyTracker.set("&cd", "Posterize Instructions");
        easyTracker.send(MapBuilder.createAppView().build());

        //set up display elements
        activity.getActionBar().setDisplayHomeAsUpEnabled(false);
        activity.getActionBar().setDisplayShowHomeEnabled(false);
        activity.getActionBar().setDisplayShowTitleEnabled(true);
        activity.getActionBar().setTitle(R.string.back);
        activity.getActionBar().setDisplayUseLogoEnabled(false);

        activity.setContentView(R.layout.activity_posterize_tour);
        // Home-as-up is switched off above and back on here, after the layout is set, so the final
        // state is enabled.
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);

        // One fragment per enum constant, in declaration order: position i maps to values()[i].
        tourPagerAdapter = new FragmentStatePagerAdapter(activity.getSupportFragmentManager()) {

            public final Fragment getItem(int i) {
                return (PosterizeTourPage.values()[i]).getItem();
            }

            public final int getCount() {
                return PosterizeTourPage.values().length;
            }

        };

        tourViewPager = (ViewPager)activity.findViewById(R.id.posterize_pager);
        // Keeps up to four pages on each side alive, so all four tour pages stay created while
        // swiping.
        tourViewPager.setOffscreenPageLimit(4);
        tourViewPager.setAdapter(tourPagerAdapter);

        final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public final void onReceive(Context ctx, Intent i)
            {
                final String action = i.getAction();

                if(action.equals(BundleManager.ACTION_DOWNLOAD_PROGRESS)) {

                    long receivedBytes = i.getLongExtra(BundleManager.RECEIVED_BYTES, 0);
                    // If the extra is missing, the total falls back to 1024; for example, 512 of
                    // 2048 bytes gives 25.0.
                    long totalBytes = i.getLongExtra(BundleManager.TOTAL_BYTES, 1024);

                    double percentComplete = (receivedBytes * 100.0) / totalBytes;

                    activity.setLargeProgress(percentComplete);

                }

            }
        };



        //fetch the configuration bundle for Posterize
        final BundleManager manager = BundleManager.getInstance();
        // Set before the fetch starts; the URIs point into the same files directory passed to
        // doGetBundle, where the bundle's files are extracted.
        manager.setBundleListener(
            new BundleManager.BundleListener() {
                public final void onBundleComplete() {

                    activity.setSmallComplete(Uri.parse((new File(activity.getFilesDir(), "PosterizeSmall.mp4")).toString()));
                    activity.setLargeComplete(Uri.parse((new File(activity.getFilesDir(), "Posterize.mp4")).toString()));

                    // The receiver is unregistered only once the bundle has finished unpacking.
                    activity.unregisterReceiver(receiver);



                }
            }
        );

        // The context is set before doGetBundle so that the download task can broadcast progress.
        manager.setContext(activity);
        // If a fetch is already running, this call is ignored and the earlier directory is kept.
        manager.doGetBundle(activity.getFilesDir());

        // Registering right after doGetBundle still comes before the listener can fire, because
        // bundle results arrive in a later onPostExecute on this same thread.
        activity.registerReceiver(receiver,new IntentFilter(BundleManager.ACTION_DOWNLOAD_PROGRESS));

        // The start button is looked up through the pager's parent, so it must sit beside the
        // pager in the layout.
        PosterizeTour.startButton = (Button)((View)tourViewPager.getParent()).findViewById(R.id.posterize_start);
        PosterizeTour.startButton.setEnabled(true);

        // If the startButton is pressed, start vuforia and remove the tour from view...

        startButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Analytics event only outside practice mode.
                if(!PosterizeTour.practiceMode) {
                    EasyTracker.getInstance(activity).send(MapBuilder.createEvent("Posterize", "Game", "Started", null).build());
                }

                // Disabled against a second start; only a new doTour call enables it again.
                PosterizeTour.startButton.setEnabled(false);

                VideoView videoView = (VideoView)((View)PosterizeTour.tourViewPager.getParent()).findViewById(R.id.previewVideo);

                if(videoView != null) {

                    videoView.setVisibility(View.GONE);

                }

                ((ViewGroup)PosterizeTour.tourViewPager.getParent()).removeView(PosterizeTour.tourViewPager);

                // The pager is removed from its parent before Vuforia starts.
                activity.startVuforia();

            }
        });

        // If the preview button is pressed, start playing the "small preview" video. If the user
        // presses the button a second time, the video is hidden and the button resumes as a "preview" button.

        final Button previewButton = (Button)((View)tourViewPager.getParent()).findViewById(R.id.posterize_preview);
        previewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final VideoView videoView = (VideoView)((View)PosterizeTour.tourViewPager.getParent()).findViewById(R.id.previewVideo);

                // The button text doubles as state: "Close" means the video is showing, and any
                // other label is treated as hidden.
                if(previewButton.getText().equals("Close")) {

                    videoView.setVisibility(View.GONE);
                    previewButton.setText("Preview");

                } else {

                    videoView.setVisibility(View.VISIBLE);
                    // Plays whatever URI the activity returns for the small video.
                    videoView.setVideoURI(activity.getSmallUri());
                    videoView.setMediaController(new MediaController(activity));

                    videoView.requestFocus();
                    videoView.start();

                    previewButton.setText("Close");

                }

            }
        });

        final CirclePageIndicator ind = (CirclePageIndicator)activity.findViewById(R.id.posterize_indicator);
        // Binds the dot indicator to the pager so it follows the current page.
        ind.setViewPager(tourViewPager);

    }
}
