/*
 * Lets a signed-in user edit profile details, open the PIN screen, or log out. onCreate fills the
 * form from the session profile, hides the PIN button when the profile has a provider, wires the
 * three buttons and styles the views. An update click runs validateForm and, if it passes,
 * UpdateAccountTask, which sends the form through Services.updateAccount, copies the values into
 * the session only on SUCCESS, then finishes the screen with a toast. Logout asks for confirmation
 * before finishing and calling MainActivity.instance.restart().
 */
package com.evdadex.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.HessApplication;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.UserProfile;
import com.evdadex.model.Response;
import com.evdadex.register.RegisterPage4Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AccountManageActivity extends Activity
{
	/**
	 * Package-scope views that UpdateAccountTask.sendUpdate reads when building the update map.
	 */
	EditText firstNameField;
	EditText lastNameField;
	RadioButton maleButton;
	RadioButton femaleButton;
	EditText zipField;
	EditText birthdateField;
	RadioButton pushYesButton;
	EditText emailField;
	/**
	 * Kept as a field so the logout listener can send its event.
	 */
	Tracker tracker;

	private Button updateButton;
	private Button changePinButton;
	private Button logoutButton;
	private RadioButton notSpecifiedButton;
	private RadioButton pushNoButton;

	/**
	 * One pattern serves both directions: onCreate formats the stored birthdate into the field and
	 * sendUpdate parses the edited text back, so a date is typed as, for example, 03/07/1990.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.account_manage);

		final AccountManageActivity activity = this;

		tracker = EasyTracker.getInstance(activity);
		tracker.set(Fields.SCREEN_NAME, "Manage Account");
		tracker.send(MapBuilder.createAppView().build());

		HessApplication application = (HessApplication) getApplication();
		UserProfile profile = application.getUserSession();

		firstNameField = (EditText) findViewById(R.id.account_manage_first_name);
		if (firstNameField != null)
		{
			firstNameField.setText(profile.getFirstName());
		}
		lastNameField = (EditText) findViewById(R.id.account_manage_last_name);
		if (lastNameField != null)
		{
			lastNameField.setText(profile.getLastName());
		}
		maleButton = (RadioButton) findViewById(R.id.account_manage_male);
		femaleButton = (RadioButton) findViewById(R.id.account_manage_female);
		notSpecifiedButton = (RadioButton) findViewById(R.id.account_manage_not_specified);
		// Gender matching ignores case: "male" or "female" check their buttons, while any other
		// value and a null gender check Not specified, so one of the three always starts checked.
		if (profile.getGender() != null)
		{
			if (profile.getGender().equalsIgnoreCase("male"))
			{
				maleButton.setChecked(true);
			} else
				if (profile.getGender().equalsIgnoreCase("female"))
			{
				femaleButton.setChecked(true);
			} else
			{
				notSpecifiedButton.setChecked(true);
			}
		} else
		{
			notSpecifiedButton.setChecked(true);
		}
		zipField = (EditText) findViewById(R.id.account_manage_zip);
		if (zipField != null)
		{
			zipField.setText(profile.getPreferredZip());
		}
		birthdateField = (EditText) findViewById(R.id.account_manage_birthdate);
		if (birthdateField != null)
		{
			// If the stored birthdate cannot be parsed, the error is logged and the field keeps
			// its layout default.
			try
			{
				// getBirthdateDate declares ParseException, so the stored birthdate string is
				// parsed there before being shown as MM/dd/yyyy.
				birthdateField.setText(dateFormat.format(profile.getBirthdateDate()));
			} catch (ParseException e)
			{
				Log.e("Hess", e.getMessage(), e);
			}
		}
		pushNoButton = (RadioButton) findViewById(R.id.account_enable_push_no);
		pushYesButton = (RadioButton) findViewById(R.id.account_enable_push_yes);
		// The stored push preference decides which of the two push buttons starts checked.
		if (profile.getPushNotifications())
		{
			pushYesButton.setChecked(true);
		} else
		{
			pushNoButton.setChecked(true);
		}
		emailField = (EditText) findViewById(R.id.account_manage_email);
		if (emailField != null)
		{
			emailField.setText(profile.getEmail());
		}

		updateButton = (Button) findViewById(R.id.account_manage_update_button);
		changePinButton = (Button) findViewById(R.id.account_manage_change_pin_button);
		logoutButton = (Button) findViewById(R.id.account_manage_logout_button);

		// A non-null provider removes the Change PIN button from the layout; it is still styled
		// below.
		if (((HessApplication) getApplication()).getUserSession().getProvider() != null)
		{
			changePinButton.setVisibility(View.GONE);
		}

		if (updateButton != null)
		{
			updateButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (validateForm())
					{
						// The string argument is unused; the task reads the activity's views
						// directly.
						new UpdateAccountTask().execute("");
					}
				}
			});
		}
		if (changePinButton != null)
		{
			changePinButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Opens the PIN screen on top; this screen stays open beneath it.
					Intent intent = new Intent(activity, ChangePINActivity.class);
					activity.startActivity(intent);
				}
			});
		}
		if (logoutButton != null)
		{
			logoutButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The event is sent on the tap, before the user answers the dialog, so a
					// cancelled logout is counted too.
					tracker.send(MapBuilder.createEvent("MyAccount", "ManageAccount", "Logout", null).build());

					// One listener serves both dialog buttons, told apart by the which code.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							// Yes dismisses the dialog first, then finishes this screen and calls
							// restart() on the static MainActivity.instance.
							case DialogInterface.BUTTON_POSITIVE:
								dialog.dismiss();
								activity.finish();
								MainActivity.instance.restart();
								break;
							// No only closes the dialog; the screen stays as it was.
							case DialogInterface.BUTTON_NEGATIVE:
								dialog.dismiss();
								break;
							}
						}
					};

					new AlertDialog.Builder(activity).setMessage("Are you sure you want to log out?").setPositiveButton("Yes", listener).setNegativeButton("No",
							listener).show();

				}
			});
		}

		// One bold asset typeface is applied to the labels, radio buttons and buttons; the header
		// gets size 18 and the rest 14.
		Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/Montserrat-Bold.ttf");
		TextView header = (TextView) findViewById(R.id.account_manage_header);
		header.setTypeface(bold);
		header.setTextSize(18);
		TextView firstNameTitle = (TextView) findViewById(R.id.account_manage_first_name_title);
		firstNameTitle.setTypeface(bold);
		firstNameTitle.setTextSize(14);
		TextView lastNameTitle = (TextView) findViewById(R.id.account_manage_last_name_title);
		lastNameTitle.setTypeface(bold);
		lastNameTitle.setTextSize(14);
		TextView gender = (TextView) findViewById(R.id.account_manage_gender_title);
		gender.setTypeface(bold);
		gender.setTextSize(14);
		maleButton.setTypeface(bold);
		maleButton.setTextSize(14);
		femaleButton.setTypeface(bold);
		femaleButton.setTextSize(14);
		notSpecifiedButton.setTypeface(bold);
		notSpecifiedButton.setTextSize(14);
		TextView zipTitle = (TextView) findViewById(R.id.account_manage_zip_title);
		zipTitle.setTypeface(bold);
		zipTitle.setTextSize(14);
		TextView dobTitle = (TextView) findViewById(R.id.account_manage_dob_title);
		dobTitle.setTypeface(bold);
		dobTitle.setTextSize(14);
		TextView pushTitle = (TextView) findViewById(R.id.account_manage_push_title);
		pushTitle.setTypeface(bold);
		pushTitle.setTextSize(14);
		pushNoButton.setTypeface(bold);
		pushNoButton.setTextSize(14);
		pushYesButton.setTypeface(bold);
		pushYesButton.setTextSize(14);
		TextView emailTitle = (TextView) findViewById(R.id.account_manage_email_title);
		emailTitle.setTypeface(bold);
		emailTitle.setTextSize(14);

		updateButton.setTypeface(bold);
		updateButton.setTextSize(14);
		changePinButton.setTypeface(bold);
		changePinButton.setTextSize(14);
		logoutButton.setTypeface(bold);
		logoutButton.setTextSize(14);
	}

	/**
	 * Names are required (non-blank after trim); email is optional, but non-blank text must pass
	 * RegisterPage4Fragment.validateEmail, which gets it untrimmed. So an empty email and "  " are
	 * both accepted. Zip and birthdate are not checked here; a birthdate that fails to parse is
	 * simply left out of the update.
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
				if (emailField.getText().toString().trim().length() != 0)
		{
			if (RegisterPage4Fragment.validateEmail(emailField.getText().toString()) == false)
			{
				showToast("Please enter a valid email");
			} else
			{
				isValid = true;
			}
		} else
		{
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Built on the application context, which lets onPostExecute toast right after finish().
	 */
	final public void showToast(String message)
	{
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Runs the account update off the main thread and closes the screen when it ends.
	 */
	final class UpdateAccountTask extends AsyncTask<String, Void, Object>
	{
		private AccountManageActivity activity;

		private UpdateAccountTask()
		{
			super();
			this.activity = AccountManageActivity.this;
		}

		@Override
		protected Object doInBackground(String... params)
		{
			return sendUpdate();
		}

		@Override
		protected void onPostExecute(Object object)
		{
			Response response = (Response) object;

			// close activity
			activity.finish();
			// Success needs a non-null Response with SUCCESS status; anything else, including a
			// null from updateAccount, gets the failure toast.
			if (response != null && response.status == Response.ResponseStatus.SUCCESS)
			{
				activity.showToast("Your account is updated.");
			} else
			{
				activity.showToast("Sorry, unable to update your account at this time");
			}
		}

		@SuppressLint("SimpleDateFormat")
		private Response sendUpdate()
		{
			HessApplication application = (HessApplication) activity.getApplication();

			final HashMap<String, Object> data = new HashMap<String, Object>();
			// timestamp starts as the session's stored birthdate and is replaced only after the
			// field parses.
			String timestamp = application.getUserSession().getBirthdate();

			try
			{
				// If the date does not parse, no "dob" key is sent and the session birthdate stays
				// unchanged; the other fields are still sent.
				Date birthdate = dateFormat.parse(activity.birthdateField.getText().toString());

				SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// For example, 03/07/1990 becomes "1990-03-07T00:00:00", which is stored as the
				// session birthdate once the server accepts the update.
				String isoTimestamp = isoDateFormat.format(birthdate) + "T00:00:00";

				timestamp = isoTimestamp;

				// The dob value wraps the milliseconds since the epoch of the parsed local
				// midnight as /Date(ms)/, so the number for 03/07/1990 depends on the device time
				// zone.
				data.put("dob", "/Date(" + birthdate.getTime() + ")/");
			} catch (ParseException e)
			{
				Log.e("Hess", e.getMessage(), e);
			}

			data.put("first", activity.firstNameField.getText().toString());
			data.put("last", activity.lastNameField.getText().toString());
			data.put("email", activity.emailField.getText().toString());
			// A Boolean, which is why the map holds Object values.
			data.put("sendpushnotifications", activity.pushYesButton.isChecked());
			// Stays "None" when neither Male nor Female is checked, covering Not specified.
			String gender = "None";
			if (activity.maleButton.isChecked())
			{
				gender = "Male";
			} else if (activity.femaleButton.isChecked())
			{
				gender = "Female";
			}
			data.put("gender", gender);
			// The push token field carries the GCM registration id, tagged with platform "Android".
			data.put("pushToken", application.getUserSession().getPushToken());
			data.put("pushType", "Android");
			data.put("preferredzip", activity.zipField.getText().toString());

			// The local session takes these values only once the server has accepted them.
			Response response = Services.updateAccount(data, application);
			if (response != null && response.status == Response.ResponseStatus.SUCCESS)
			{
				// populateFromMap receives exactly the map that was sent; the birthdate is then
				// set separately with the ISO-style string rather than the /Date()/ value.
				application.getUserSession().populateFromMap(data);
				application.getUserSession().setBirthdate(timestamp);
			}
			// Returned as is, possibly null, for onPostExecute.
			return response;
		}
	}
}
