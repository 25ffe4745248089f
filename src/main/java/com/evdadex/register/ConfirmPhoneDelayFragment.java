package com.evdadex.register;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.Services;
import com.evdadex.model.RegisterForm;
import com.evdadex.model.Response;

/**
 * Headless fragment kept across configuration changes so the confirm task outlives the activity.
 * After recreation, the owner must reattach its listener with setProgressListener.
 */
public class ConfirmPhoneDelayFragment extends Fragment {

	private ConfirmPhoneDelayTask mTask;
	private boolean completed;

	public boolean isCompleted() {
		return completed;
	}

	private CompletionCallback mProgressListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	/**
	 * Set the callback to null so we don't accidentally leak the Activity
	 * instance.
	 */
	public void removeProgressListener() {
		mProgressListener = null;
	}

	public void setProgressListener(CompletionCallback progressListener) {
		mProgressListener = progressListener;
	}

	/**
	 * Start the background task.
	 */
	public void startConfirmPhoneDelay( RegisterForm form ,  HessApplication mApp) {
		// Each call starts a fresh task and replaces the previous reference without cancelling it.
		mTask = new ConfirmPhoneDelayTask();
		mTask.execute(form, mApp);
	}

	/**
	 * A Task that confirms a user phone.
	 */
	class ConfirmPhoneDelayTask extends AsyncTask<Object, Void, Response> {

		@Override
		protected Response doInBackground(Object... params) {

			RegisterForm form = (RegisterForm) params[0];

			return Services.confirmPhoneNumber(form.getPhone());
			
		}

		@Override
		protected void onPostExecute(Response response) {
			// The task is complete, so reset it to null. Marked here, on the UI thread, so
			// isCompleted() is true only once the response has arrived.
			mTask = null;
			completed = true;
			// Tell whoever it may concern that we're done.
			if (mProgressListener != null) {
				// Runs on the UI thread. If no listener is attached at this moment, the completion
				// is not delivered later.
				mProgressListener.onCompletion();
			}
			
			if ( response !=null){
			if ( response.status
					== Response.ResponseStatus.SUCCESS ){}
		}
		}
	}
}
