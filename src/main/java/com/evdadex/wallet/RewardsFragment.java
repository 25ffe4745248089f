/*
 * Runs one Services.performAction call per fetch in the background and reports its Response to a
 * listener. The fragment retains its instance across configuration changes, so the task reference
 * and listener stay in its fields when the activity is recreated. FetchTask pulls the "id" and
 * "challengetype" entries from params, passes them with the other values to performAction, then
 * clears fetchTask and hands the result to the listener if one is set.
 */
package com.evdadex.wallet;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.Services;
import com.evdadex.model.Response;

import java.util.HashMap;
import java.util.List;

public final class RewardsFragment extends Fragment
{
	private FetchTask fetchTask;
	private CompletionCallback listener;

	@Override
	public final void onAttach(Activity activity)
	{
		super.onAttach(activity);
		setRetainInstance(true);
	}

	public final void setListener(CompletionCallback listener)
	{
		this.listener = listener;
	}

	public final void fetch(HessApplication application, int storeId, HashMap<String, Object> params, String socialType, List<String> socialIds, long challengeRequestId)
	{
		fetchTask = new FetchTask();
		fetchTask.storeId = storeId;
		fetchTask.params = params;
		fetchTask.socialType = socialType;
		fetchTask.socialIds = socialIds;
		fetchTask.challengeRequestId = challengeRequestId;
		fetchTask.execute(application);
	}

	class FetchTask extends AsyncTask<Object, Object, Object>
	{
		int storeId = 0;
		HashMap<String, Object> params = null;
		String socialType = null;
		List<String> socialIds = null;
		long challengeRequestId = 0;

		@Override
		protected Object doInBackground(Object... args)
		{
			HessApplication application = (HessApplication) args[0];

			String challengeId = null;
			// A missing key leaves that value null; a present one is turned into a string with
			// toString().
			if (params.get("id") != null)
			{
				challengeId = params.get("id").toString();
			}

			String challengeType = null;
			if (params.get("challengetype") != null)
			{
				challengeType = params.get("challengetype").toString();
			}

			return Services.performAction(storeId, challengeId, challengeType, socialType, socialIds, challengeRequestId, application);
		}

		@Override
		protected void onPostExecute(Object object)
		{
			Response response = (Response) object;
			fetchTask = null;

			if (listener != null)
			{
				listener.onCompletion(response);
			}
		}
	}

}
