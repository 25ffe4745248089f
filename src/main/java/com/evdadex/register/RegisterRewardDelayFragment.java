/*
 * Fragment with no view that runs one registration-reward request on an AsyncTask. It passes the
 * Response to whatever CompletionCallback is set when the task finishes. Because setRetainInstance
 * is called in onAttach, the fragment survives configuration changes while the listener is
 * swapped.
 */
package com.evdadex.register;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.evdadex.CompletionCallback;
import com.evdadex.Services;
import com.evdadex.model.Response;

public class RegisterRewardDelayFragment extends Fragment {

    private CompletionCallback mProgressListener;


    private boolean completed;
    public boolean isCompleted(){
        return completed;
    }

    private RegisterRewardDelayTask mTask;

    public RegisterRewardDelayFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Retain this fragment across configuration changes in the Activity.
        setRetainInstance(true);


    }

    public void removeProgressListener(){
        this.mProgressListener = null;
    }




    public void setProgressListener(CompletionCallback progressListener) {
        this.mProgressListener = progressListener;

    }




    public void startRegisterDelay() {
        mTask = new RegisterRewardDelayTask();
        mTask.execute();
    }




    class RegisterRewardDelayTask extends AsyncTask<Object, Void, Response>{

        public RegisterRewardDelayTask(){
        }

        @Override
        protected Response doInBackground(Object... arg0) {
            // This is set before the request runs, so isCompleted can return true while the result
            // is still pending.
            completed = true;

            return Services.getRegistrationReward();
        }

        @Override
        protected void onPostExecute(Response response) {
            mTask = null;
            // If no listener is set at this moment, the response is dropped, because it is not
            // stored anywhere.
            if (mProgressListener != null){
               mProgressListener.onCompletion(response);
            }

        }
    }

}
