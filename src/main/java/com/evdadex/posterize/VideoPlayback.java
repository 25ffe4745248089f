package com.evdadex.posterize;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;

import vuforia.PosterScan;

/**
 * Posterize: shows the tour, then runs the AR poster scan. The result is 1 for a win, 2 for a loss;
 * leaving before the scan ends cancels.
 */
public class VideoPlayback extends FragmentActivity {

    private Uri smallUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PosterizeTour.doTour(this);
    }

    /** The tour's "Back" (home) leaves without a scan: cancelled. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows how much of the bundle holding the large video has arrived. */
    public void setLargeProgress(double percent) {
        getActionBar().setSubtitle("Loading " + (int) percent + "%");
    }

    /** The preview video, played by the tour's preview button. */
    public void setSmallComplete(Uri uri) {
        smallUri = uri;
    }

    /** The large video is what the AR engine plays over the poster; here its arrival only clears the loading subtitle. */
    public void setLargeComplete(Uri uri) {
        getActionBar().setSubtitle(null);
    }

    public Uri getSmallUri() {
        return smallUri;
    }

    /** Runs the poster scan and ends with its result. */
    public void startVuforia() {
        setResult(PosterScan.scan());
        finish();
    }
}
