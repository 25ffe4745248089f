/*
 * Headless retained fragment that runs one background task before the splash may end: it stores
 * the last known location, or a fixed location in the demo environment, in the user session and
 * initializes the Maps engine. When done it marks itself completed and calls the current listener,
 * if any, on the main thread; isCompleted lets an activity that had no listener attached catch up
 * later.
 */
package com.evdadex;

import util.AppUtil;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.MapsInitializer;

public class SplashDelayFragment extends Fragment {


    private CompletionCallback mProgressListener;
    private LocationTask mTask;
    private boolean completed;

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retained so the running task and the completed flag survive activity recreation.
        setRetainInstance(true);
    }

    public void removeProgressListener() {
        mProgressListener = null;
    }

    public void setProgressListener(CompletionCallback progressListener) {
        mProgressListener = progressListener;
    }

    public void startSplashDelay(Context context) {

        mTask = new LocationTask(context);
        mTask.execute();
    }

    final class LocationTask extends AsyncTask {
        private Context context;

        @Override
        protected final Object doInBackground(Object[] args) {
            HessApplication app=(HessApplication)context.getApplicationContext();
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            Location location=null;
            if(HessApplication.environment!=HessApplication.Environment.DEMO) {
                location = AppUtil.getLastLocation(locationManager);
            }else{
                location=new Location("flp");
                location.setLatitude(41.201124);
                location.setLongitude(-73.191669);
            }
            app.getUserSession().updateLocation(location);

            //cache maps engine
            MapsInitializer.initialize(context);

            // Set before onPostExecute, so an activity without a listener attached then can still
            // see the result through isCompleted.
            completed = true;
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            mTask = null;
            if (mProgressListener != null) {
                mProgressListener.onCompletion();
            }
        }

        public LocationTask(Context pContext) {
            super();
            context = pContext;
        }
    }
}
