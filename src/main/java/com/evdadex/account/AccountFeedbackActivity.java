/*
 * Collects a feedback message through a form, checks it, and sends it in the background, then
 * closes the screen. onCreate looks up the views, records an analytics screen view, applies a bold
 * asset font, pre-fills name and email from the session profile, and locks the store field when an
 * extra supplies it. A send click runs validateForm, and only a passing form disables the button
 * and starts SubmitFeedbackTask. That task gathers the field values into a map, calls
 * Services.sendFeedbackForm, then finishes the activity and toasts the outcome.
 */
package com.evdadex.account;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.UserProfile;
import com.evdadex.model.Response;
import com.evdadex.register.RegisterPage4Fragment;

import java.util.HashMap;
import java.util.Map;

public class AccountFeedbackActivity extends Activity
{
	/**
	 * Form views kept at package scope; SubmitFeedbackTask reads each one through its activity
	 * field, and the spinner's selected item supplies the subject.
	 */
	Spinner topicSpinner;
	EditText firstNameField;
	EditText lastNameField;
	EditText phoneField;
	EditText emailField;
	EditText commentsField;
	RadioButton emailReplyButton;
	RadioButton phoneReplyButton;

	private Button sendButton;
	private EditText storeField;
	private RadioButton noReplyButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.account_feedback);

		final AccountFeedbackActivity activity = this;

		// google analytics
		Tracker tracker = EasyTracker.getInstance(activity);
		// The screen name is set first, so the app view sent next is recorded as "Feedback".
		tracker.set(Fields.SCREEN_NAME, "Feedback");
		tracker.send(MapBuilder.createAppView().build());

		topicSpinner = (Spinner) findViewById(R.id.account_feedback_topic);

		// controls
		storeField = (EditText) findViewById(R.id.account_feedback_store);
		firstNameField = (EditText) findViewById(R.id.account_feedback_first_name);
		lastNameField = (EditText) findViewById(R.id.account_feedback_last_name);
		phoneField = (EditText) findViewById(R.id.account_feedback_phone);
		emailField = (EditText) findViewById(R.id.account_feedback_email);
		commentsField = (EditText) findViewById(R.id.account_feedback_comments);
		emailReplyButton = (RadioButton) findViewById(R.id.account_feedback_reply_email);
		phoneReplyButton = (RadioButton) findViewById(R.id.account_feedback_reply_phone);
		noReplyButton = (RadioButton) findViewById(R.id.account_feedback_reply_none);
		sendButton = (Button) findViewById(R.id.account_feedback_send_button);

		// One typeface loaded from the app's assets is shared by the labels, the three reply
		// buttons and the send button.
		Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Bold.ttf");

		((TextView) findViewById(R.id.feedback_header)).setTypeface(bold);
		((TextView) findViewById(R.id.feedback_topic_label)).setTypeface(bold);
		((TextView) findViewById(R.id.feedback_store_label)).setTypeface(bold);
		((TextView) findViewById(R.id.feedback_phone_label)).setTypeface(bold);
		((TextView) findViewById(R.id.feedback_firstname_label)).setTypeface(bold);
		((TextView) findViewById(R.id.feedback_lastname_label)).setTypeface(bold);
		((TextView) findViewById(R.id.feedback_email_label)).setTypeface(bold);
		((TextView) findViewById(R.id.feedback_comments_label)).setTypeface(bold);
		((TextView) findViewById(R.id.account_feedback_reply_label)).setTypeface(bold);
		emailReplyButton.setTypeface(bold);
		emailReplyButton.setTextSize(14);
		phoneReplyButton.setTypeface(bold);
		phoneReplyButton.setTextSize(14);
		noReplyButton.setTypeface(bold);
		noReplyButton.setTextSize(14);
		sendButton.setTypeface(bold);
		sendButton.setTextSize(14);

		if (sendButton != null)
		{
			sendButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// On failure validateForm has already shown a toast naming the first bad
					// field, so nothing more happens here.
					if (validateForm())
					{
						// One submission at a time; the screen closes when it ends.
						sendButton.setEnabled(false);
						// The string passed to execute is never read; doInBackground takes all its
						// data from the activity's views.
						new SubmitFeedbackTask().execute("");
					}
				}
			});
		}

		// pre-fill form
		UserProfile profile = ((HessApplication) getApplication()).getUserSession();
		// Each profile value is copied only when non-null, so a missing first name, last name or
		// email leaves that field as the layout defines it.
		if (profile.getFirstName() != null)
		{
			firstNameField.setText(profile.getFirstName());
		}
		if (profile.getLastName() != null)
		{
			lastNameField.setText(profile.getLastName());
		}
		if (profile.getEmail() != null)
		{
			emailField.setText(profile.getEmail());
		}
		// When launched with a "store" extra, the field shows it read-only: TYPE_NULL removes
		// keyboard entry and setEnabled(false) blocks editing.
		String store = getIntent().getStringExtra("store");
		if (store != null)
		{
			storeField.setText(store);
			storeField.setInputType(InputType.TYPE_NULL); // disable text input
			storeField.setEnabled(false);
		}

	}

	/**
	 * Checks run in a fixed order (first name, last name, email present, email format, comments)
	 * and only the first failure is toasted. Blank means empty after trim, so "  " fails. The
	 * format check gets the untrimmed email text. Phone, store and topic are not checked.
	 */
	final boolean validateForm()
	{
		boolean isValid = false;

		if (firstNameField.getText().toString().trim().length() == 0)
		{
			showToast("First Name is required.");
		} else
			if (lastNameField.getText().toString().trim().length() == 0)
		{
			showToast("Last Name is required.");
		} else
				if (emailField.getText().toString().trim().length() == 0)
		{
			showToast("Email is required.");
		} else
					if (RegisterPage4Fragment.validateEmail(emailField.getText().toString()) == false)
		{
			showToast("Please enter a valid email");
		} else
						if (commentsField.getText().toString().trim().length() == 0)
		{
			showToast("Comment is required");
		} else
		{
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Built on the application context rather than the activity, which lets onPostExecute call it
	 * right after finish().
	 */
	final public void showToast(String message)
	{
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Sends the form off the main thread, holding the creating activity so both callbacks reach
	 * its views, finish() and showToast.
	 */
	public final class SubmitFeedbackTask extends AsyncTask<String, Void, Object>
	{
		private AccountFeedbackActivity activity;

		public SubmitFeedbackTask()
		{
			super();
			this.activity = AccountFeedbackActivity.this;
		}

		@Override
		protected Object doInBackground(String... params)
		{
			final Map<String, String> values = new HashMap<String, String>();
			// Keys name the entries of the map handed to Services.sendFeedbackForm; every value is
			// the raw view text, untrimmed.
			values.put("subject", activity.topicSpinner.getSelectedItem().toString());
			values.put("firstname", activity.firstNameField.getText().toString());
			values.put("lastname", activity.lastNameField.getText().toString());
			values.put("email", activity.emailField.getText().toString());
			values.put("comment", activity.commentsField.getText().toString());
			// Phone goes out as typed, even empty, since validateForm does not require it.
			values.put("phone", activity.phoneField.getText().toString());
			// The email button wins over phone; with neither checked, the value is "None", which
			// covers both the no-reply button and no selection.
			if (activity.emailReplyButton.isChecked())
			{
				values.put("wouldlikeresponse", "Email");
			} else if (activity.phoneReplyButton.isChecked())
			{
				values.put("wouldlikeresponse", "Phone");
			} else
			{
				values.put("wouldlikeresponse", "None");
			}
			return Services.sendFeedbackForm(values);
		}

		@Override
		protected void onPostExecute(Object object)
		{
			Response response = (Response) object;

			// close activity
			activity.finish();
			// Finish is requested either way; a null result or any status other than SUCCESS gets
			// the failure toast.
			if (response == null || response.status != Response.ResponseStatus.SUCCESS)
			{
				activity.showToast("Sorry, unable to send your feedback at this time");
			} else
			{
				activity.showToast("Your feedback has been sent.");
			}
		}
	}

}
