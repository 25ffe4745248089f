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

/**
 * Retained across configuration changes, so a running FetchTask survives activity recreation and
 * reports to whichever listener was set last.
 */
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

	/**
	 * Each call starts a new task and overwrites fetchTask, so the field only tracks the latest
	 * request. Fields are set before execute so the background thread sees them.
	 */
	public final void fetch(HessApplication application, int requestType, HashMap<String, Object> params, String session, List<String> trendVersion, long curTs)
	{
		fetchTask = new FetchTask();
		fetchTask.requestType = requestType;
		fetchTask.params = params;
		fetchTask.extra = session;
		fetchTask.filters = trendVersion;
		fetchTask.lastUpdate = curTs;
		fetchTask.execute(application);
	}

	class FetchTask extends AsyncTask<Object, Object, Object>
	{
		int requestType = 0;
		HashMap<String, Object> params = null;
		String extra = null;
		List<String> filters = null;
		long lastUpdate = 0;

		@Override
		protected Object doInBackground(Object... args)
		{
			HessApplication application = (HessApplication) args[0];

			String arg1 = null;
			// "id" and "challengetype" are optional; a missing or null entry is passed on as null,
			// otherwise as its toString form. params itself must not be null.
			if (params.get("id") != null)
			{
				arg1 = params.get("id").toString();
			}

			String arg2 = null;
			if (params.get("challengetype") != null)
			{
				arg2 = params.get("challengetype").toString();
			}

			Response response = Services.performAction(requestType, arg1, arg2, extra, filters, lastUpdate, application);
			return response;
		}

		@Override
		protected void onPostExecute(Object object)
		{
			Response response = (Response) object;
			// The reference is cleared before notifying. With no listener set, the response is
			// dropped.
			fetchTask = null;

			if (listener != null)
			{
				listener.onCompletion(response);
			}
		}
	}

}
