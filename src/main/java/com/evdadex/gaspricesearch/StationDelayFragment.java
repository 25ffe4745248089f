/*
 * Runs the station download in a fragment that is retained across activity recreation, so the load
 * survives a rotation. startLoading launches a StationLoadTask, which fetches stores in the
 * background and on completion refreshes the StationSearch it was given and notifies the current
 * listener. A recreated screen finds this fragment by tag and either calls setListener or checks
 * isLoadFinished.
 */
package com.evdadex.gaspricesearch;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.Services;
import com.evdadex.model.Station;

import java.util.List;

/**
 * Task management fragment. Retains a StationLoadTask until completed and notifies its listener if it is still present.
 */
public final class StationDelayFragment extends Fragment {

    private CompletionCallback listener;
    private StationLoadTask loadTask;
    private boolean loadStarted;

    public boolean isLoadStarted() {
        return loadStarted;
    }

    /**
     * True once onPostExecute has run (loadTask is then cleared).
     */
    public boolean isLoadFinished() {
        // loadTask is also null before startLoading runs, so startLoading must come before
        // anything reads this method.
        return loadTask == null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retains the instance, so the running task and its fields outlive activity recreation.
        setRetainInstance(true);
    }

    public void setListener(CompletionCallback listener) {
        this.listener = listener;
    }

    public void startLoading(HessApplication app) {
        loadTask = new StationLoadTask(app.gasPriceManager);
        loadTask.execute(new Void[0]);
    }

    final class StationLoadTask extends AsyncTask {

        private StationDelayFragment fragment = StationDelayFragment.this;
        private StationSearch stationSearch;

        public StationLoadTask(StationSearch stationSearch) {
            this.stationSearch = stationSearch;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            fragment.loadStarted = true;
            return Services.retrieveStores();
        }

        @Override
        protected void onPostExecute(Object result) {
            List<Station> stations = (List<Station>)result;
            // Cleared even when detached, so a later onResume sees the load as finished and
            // completes on its own; the stations are applied and the listener notified only while
            // this fragment is attached.
            fragment.loadTask = null;
            if (fragment.isAdded()) {
                stationSearch.refreshStations(stations);
                if (fragment.listener != null) {
                    fragment.listener.onCompletion();
                }
            }
        }
    }
}
