/*
 * A headless fragment, retained across configuration changes, that turns a RegisterForm into a
 * request map and creates the account on a background task. startRegisterDelay picks one of three
 * branches from the user session: no social login builds a basic account with phone, pin and
 * confirmation code; a Twitter token builds a social request and gives the task the key and secret
 * it needs to look up the Twitter user id; a Facebook user builds a social request with that
 * user's id. doInBackground checks the session again to choose between the basic and social
 * service calls. On the UI thread the result is stored, completed is set and any listener present
 * is notified; getResponse serves a listener that attaches afterwards.
 */
package com.evdadex.register;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;

import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.Services;
import com.evdadex.model.RegisterForm;
import com.evdadex.model.Response;
import com.evdadex.twitter.TwitterHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class RegisterDelayFragment extends Fragment {

	/**
	 * The running task; reset to null once it completes.
	 */
	private RegisterDelayTask mTask;
	private boolean completed;
	/**
	 * Set on the UI thread before completed, and may be null when the service gave no response.
	 */
	private Response response;

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * The answer of the finished request, for a listener that was not there when it came.
	 */
	public Response getResponse() {
		return response;
	}

	/**
	 * May be null, for example while the caller is paused; the result is then only kept in
	 * response and completed.
	 */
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
	public void startRegisterDelay( final RegisterForm form ,  final HessApplication mApp, String key, String secret) {
		// With neither a Facebook user nor a Twitter token, the request is a basic account keyed
		// by phone, pin and confirmation code.
		if (mApp.getUserSession().getFacebookUser() == null && mApp.getUserSession().getTwitterToken() == null)
		{
			String pushesString = form.getPushes() ? "true" : "false";
			// Email alerts are requested whenever an email was entered.
			String emailAlertsString = form.getEmail().length() > 0 ? "true" : "false";
			
			HashMap<String, Object> data = new HashMap<String,Object>();
	    	
	    	data.put("email", form.getEmail() == null ? "" : form.getEmail() );
	    	data.put("phonenumber", form.getPhone());
	    	data.put("pin", form.getPin());
	    	data.put("first", form.getFirst() == null ? "" : form.getFirst() );
	    	data.put("last", form.getLast() == null ? "" : form.getLast());
	    	data.put("preferredzip", form.getZip() == null ? "" : form.getZip());
	    	data.put("gender", form.getGender());
	    	// Deal alerts are sent as "false" in all three branches.
	    	data.put("senddealalerts", "false");
	    	data.put("sendpushnotifications", pushesString);
	    	data.put("sendemailalerts", emailAlertsString );
	    	data.put("confirmationcode", form.getConfirmationCode());
	    	
	    	Date dob;
	    	SimpleDateFormat sdf;
            // Parses "M/d/yyyy", for example "3/7/1990", in the default time zone. If parsing
            // fails, no dob is sent. A parsed date goes as "/Date(millis)/", for example
            // "/Date(0)/" for 1/1/1970 in UTC.
            if (form.getBirthday() != null){
                sdf = new SimpleDateFormat("M/d/yyyy");
                dob  = new Date();

                try {
                    dob = sdf.parse(form.getBirthday());
                    data.put("dob", "/Date("+dob.getTime()+")/");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                System.out.println(dob);
            }
	
			// The push token fields are added only when pushes are enabled.
			if (form.getPushes()) {
				data.put("pushTokenType", "Android");
				data.put("pushToken", form.getPushToken());
			}
			
			mTask = new RegisterDelayTask();
			mTask.execute(data, mApp);
		}
		else if (mApp.getUserSession().getTwitterToken() != null){
			

			String pushesString = form.getPushes() ? "true" : "false";
			String emailAlertsString = form.getEmail().length() > 0 ? "true" : "false";

			HashMap<String, Object> data = new HashMap<String,Object>();

			data.put("email", form.getEmail() == null ? "" : form.getEmail() );
			// Social sign-ups send "0" for the phone number and pin, and no confirmation code.
			data.put("phonenumber", "0");
			data.put("pin", "0");
			data.put("socialtype", "twitter");
			data.put("first", form.getFirst() == null ? "" : form.getFirst() );
			data.put("last", form.getLast() == null ? "" : form.getLast());
			data.put("preferredzip", form.getZip() == null ? "" : form.getZip());
			data.put("gender", form.getGender());
			data.put("senddealalerts", "false");
			data.put("sendpushnotifications", pushesString);
			data.put("sendemailalerts", emailAlertsString );

			Date dob;
			SimpleDateFormat sdf;
			// Same birthday parsing as in the basic branch.
			if (form.getBirthday() != null){
				sdf = new SimpleDateFormat("M/d/yyyy");
				dob  = new Date();

				try {
					dob = sdf.parse(form.getBirthday());
					data.put("dob", "/Date("+dob.getTime()+")/");

				} catch (Exception e) {
					e.printStackTrace();
				}

				System.out.println(dob);
			}

			if (form.getPushes()) {
				data.put("pushTokenType", "Android");
				data.put("pushToken", form.getPushToken());
			}

			mTask = new RegisterDelayTask();

            // Set before execute, so the background thread can read them when it looks up the
            // Twitter user id.
            mTask.key = key;
            mTask.secret = secret;

			mTask.execute(data, mApp);
		}
		else if (mApp.getUserSession().getFacebookUser() != null){


					String pushesString = form.getPushes() ? "true" : "false";
					String emailAlertsString = form.getEmail().length() > 0 ? "true" : "false";
	
					HashMap<String, Object> data = new HashMap<String,Object>();
			    	
			    	data.put("email", form.getEmail() == null ? "" : form.getEmail() );
			    	data.put("phonenumber", "0");
			    	data.put("pin", "0");
			    	data.put("socialtype", "facebook");
			    	// The Facebook user id goes into social_id here; the Twitter branch adds it
			    	// later, in the background.
			    	data.put("social_id", mApp.getUserSession().getFacebookUser().getId());
			    	data.put("first", form.getFirst() == null ? "" : form.getFirst() );
			    	data.put("last", form.getLast() == null ? "" : form.getLast());
			    	data.put("preferredzip", form.getZip() == null ? "" : form.getZip());
			    	data.put("gender", form.getGender());
			    	data.put("senddealalerts", "false");
			    	data.put("sendpushnotifications", pushesString);
			    	data.put("sendemailalerts", emailAlertsString );

			    	Date dob;
			    	SimpleDateFormat sdf;
                    if (form.getBirthday() != null){
                        sdf = new SimpleDateFormat("M/d/yyyy");
                        dob  = new Date();

                        try {
                            dob = sdf.parse(form.getBirthday());
                            data.put("dob", "/Date("+dob.getTime()+")/");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        System.out.println(dob);
                    }
				
					if (form.getPushes()) {
						data.put("pushTokenType", "Android");
						data.put("pushToken", form.getPushToken());
					}
					
					// No key or secret is set here; only the Twitter path in doInBackground reads
					// them.
					mTask = new RegisterDelayTask();
					mTask.execute(data, mApp);
			}
	}

	/**
	 * A Task that performs the registration in the background and sends the
	 * result to the progress listener.
	 */
	class RegisterDelayTask extends AsyncTask<Object, Void, Response> {

        /**
         * Set only by the Twitter branch of startRegisterDelay; otherwise both stay null.
         */
        public String key = null;
        public String secret = null;
		@Override
		protected Response doInBackground(Object... params) {
            // The parameter order, data map first and application second, is fixed by the execute
            // calls in startRegisterDelay.
            HessApplication mApp = (HessApplication)params[1];
			Response response = null;
			@SuppressWarnings("unchecked")
			HashMap<String, Object> data = (HashMap<String,Object>) params[0];

			// If no branch matches, the response stays null and is passed on as null.
			if (mApp.getUserSession().getFacebookUser() == null && mApp.getUserSession().getTwitterToken() == null)
				response = Services.createBasicAccount(data);
			else if (mApp.getUserSession().getFacebookUser() != null)
                response = Services.createSocialAccount(data);
            else if (mApp.getUserSession().getTwitterToken() != null){
                //get the twitter social login id
                long twitterid = TwitterHelper.getUserId(mApp.getApplicationContext(),
                        key, secret);

                //put it into the service request
                data.put("social_id", twitterid + "");

                //put it into the application scope!
                mApp.getUserSession().setTwitterUserId(twitterid);

                // Before this call the Twitter id is fetched, written into the request as a string
                // (12345 becomes "12345") and stored in the session.
                response = Services.createSocialAccount(data);
            }

			return response;
		}

		@Override
		protected void onPostExecute(Response response) {
			// The task is complete, so reset it to null. Marked here, on the UI thread, with the
			// answer kept for checkCompletionStatus.
			mTask = null;
			// Stored before completed is set and before the listener is called, so anyone who
			// later sees isCompleted() as true can read getResponse().
			RegisterDelayFragment.this.response = response;
			completed = true;

			// Tell whoever it may concern that we're done.
			if (mProgressListener != null) {
				// The listener receives the response directly, which may be null.
				mProgressListener.onCompletion(response);
			}
		}
	}
	
}
