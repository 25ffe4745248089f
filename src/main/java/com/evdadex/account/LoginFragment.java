/*
 * Runs the login screen: it reformats the phone number while it is typed, checks the phone number
 * and PIN when the login button is tapped, and sends them to Services.login on a background task
 * behind a modal progress dialog. On success it saves the session and an associate map taken from
 * the response payload, then hands the payload to MainActivity.showMain; otherwise it shows a
 * toast. The analytics tracker is fetched in onActivityCreated and then used by onResume and by
 * the result handler. The forgot-PIN button only switches the shared login pager to the FORGOT_PIN
 * page.
 */
package com.evdadex.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.evdadex.model.Response;
import com.evdadex.tour.LoginPage;
import com.evdadex.tour.TourController;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The fragment registers itself as the phone field's text watcher; the PIN field has no watcher
 * and is only read on submit.
 */
public final class LoginFragment extends Fragment implements TextWatcher {
	EditText phoneField;
	EditText pinField;
	private Button loginButton;
	private Button forgotPinButton;
	/**
	 * The dialog is created anew for each login attempt in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	ProgressDialog progressDialog;
	Tracker tracker;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_login, container, false);
		phoneField = ((EditText)rootView.findViewById(R.id.login_phone));
		// Only the phone field is watched, so afterTextChanged runs on each phone edit, including
		// the edits it makes itself.
		phoneField.addTextChangedListener(this);
		pinField = ((EditText)rootView.findViewById(R.id.login_pin));
		loginButton = ((Button)rootView.findViewById(R.id.login_button));
		forgotPinButton = ((Button)rootView.findViewById(R.id.forgot_pin));
		if (forgotPinButton != null) {
			forgotPinButton.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					TourController.loginPager.setCurrentItem(LoginPage.FORGOT_PIN.ordinal(), true);
				}
			});
		}

		// The login handler is attached only when the button and both fields were found in the
		// layout.
		if ((loginButton != null) && (phoneField != null) && (pinField != null)) {
			loginButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
					MainActivity activity = (MainActivity)getActivity();
					String phone = LoginFragment.this.phoneField.getText().toString();
					String pin = LoginFragment.this.pinField.getText().toString();
					// Whitespace, hyphens and parentheses are stripped, so the formatted "(555)
					// 123-4567" is checked and sent as "5551234567".
					String simpleNumber = Pattern.compile("[\\s-\\(\\)]", Pattern.CASE_INSENSITIVE).matcher(phone).replaceAll("");
					boolean formValidated = true;
					// Only the first failing check shows a toast: a phone number of fewer than 10
					// characters is reported before any PIN problem, and a PIN shorter than 4
					// characters after trimming is reported only when the phone number passes.
					if ((simpleNumber != null) && (simpleNumber.trim().length() < 10)) {
						activity.showToast("Please enter a valid 10-digit phone number.");
						formValidated = false;
					}
					else if ((pin != null) && (pin.trim().length() < 4)) {
						activity.showToast("Please enter your 4-8 digit PIN.");
						formValidated = false;
					}
					if (formValidated) {
						new AsyncTask() {
							@Override
							protected final Object doInBackground(Object[] params) {
								// The values checked on the tap are sent; the views are not read
								// off the main thread.
								return Services.login(simpleNumber, pin);
							}

							@Override
							protected final void onPostExecute(Object obj) {
								Response loginResponse = (Response)obj;
								// The dialog goes first, so it does not outlive a fragment that was
								// detached while the request ran; without the return below,
								// getActivity() would then give null.
								LoginFragment.this.progressDialog.dismiss();
								if (!isAdded()) {
									return;
								}
								if (loginResponse == null) {
									Log.e("LoginFragment", "Catastrophic error");
									tracker.send(MapBuilder.createEvent("Login", "Login", "Failure", null).build());
									Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.catastrophic_error), Toast.LENGTH_LONG).show();
								}
								else {
									try {
										// Success needs both a SUCCESS status and a payload; any
										// other response is tracked as a failure, and its details
										// text is shown as the toast.
										if ((loginResponse.status == Response.ResponseStatus.SUCCESS) && (loginResponse.payload != null)) {
											tracker.send(MapBuilder.createEvent("Login", "Login", "Success", null).build());
											try {
												ObjectMapper objectMapper = new ObjectMapper();
												// The payload is read as a list, and element index 5
												// of it is converted to a string-keyed map that is
												// saved together with the session id carried in
												// details.
												List<Object> payload = objectMapper.convertValue(loginResponse.payload, new TypeReference<List<Object>>() {});
												String sessionId = loginResponse.details;
												HashMap<String, Object> associateInfoMap = objectMapper.convertValue(payload.get(5), new TypeReference<HashMap<String, Object>>() {});
												((HessApplication)getActivity().getApplication()).saveSession(sessionId, associateInfoMap);
												((MainActivity)getActivity()).showMain(loginResponse.payload);
											} catch (Exception e) {
												// A payload too short or of the wrong shape fails
												// here; the error is logged and the generic error
												// toast is shown instead of the main screen.
												Log.e("LoginFragment.onPostExecute", e.getMessage(), e);
												Toast.makeText(getActivity(), R.string.catastrophic_error, Toast.LENGTH_LONG).show();
											}
										}
										else {
											tracker.send(MapBuilder.createEvent("Login", "Login", "Failure", null).build());
											Toast.makeText(getActivity(), loginResponse.details, Toast.LENGTH_LONG).show();
										}
									} catch (Exception e) {
										// This catches exceptions from tracking or toasts in the
										// result branches and only logs them.
										Log.e("StationApp", e.getMessage(), e);
									}
								}
							}

							@Override
							protected final void onPreExecute() {
								// onPreExecute runs on the main thread before doInBackground, so
								// the dialog is visible for the whole request, and making it not
								// cancelable blocks repeat taps.
								LoginFragment.this.progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
								LoginFragment.this.progressDialog.setCancelable(false);
								LoginFragment.this.progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
								LoginFragment.this.progressDialog.show();
							}
						}.execute(new Void[0]);
					}
				}
			});
		}

		// The bold font is loaded from assets each time the view is created, and it is applied to
		// the header, the field titles and both buttons.
		Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");

		TextView header = (TextView) rootView.findViewById(R.id.login_header);
		header.setTypeface(font);
		header.setTextSize(30);

		TextView phoneTitle = (TextView) rootView.findViewById(R.id.login_phone_title);
		phoneTitle.setTypeface(font);
		phoneTitle.setTextSize(14);

		TextView pinTitle = (TextView) rootView.findViewById(R.id.login_pin_title);
		pinTitle.setTypeface(font);
		pinTitle.setTextSize(14);

		this.loginButton.setTypeface(font);
		this.loginButton.setTextSize(14);
		this.forgotPinButton.setTypeface(font);
		this.forgotPinButton.setTextSize(14);

		return rootView;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// The formatting runs only while the fragment's view is attached to a parent.
		if ((getView() != null) && (getView().getParent() != null)) {
			String phone = this.phoneField.getText().toString();
			String pin = this.pinField.getText().toString();
			// The cursor is recorded as a count of digits before it rather than as a character
			// index, so it can be placed again after the separators change.
			int selectionEnd = this.phoneField.getSelectionEnd();
			int digitsBeforeCursor = 0;
			for (int index = 0; index < selectionEnd; index++) {
				if (Character.isDigit(this.phoneField.getText().charAt(index))) {
					digitsBeforeCursor++;
				}
			}

			// The watcher is removed around setText; otherwise the text change would call
			// afterTextChanged again from inside itself.
			this.phoneField.removeTextChangedListener(this);
			String currentPhone = this.phoneField.getText().toString();
			Boolean removeLastDigit = false;
			String formatted = "";
			// Empty input leaves formatted as "", so the field is cleared.
			if (currentPhone.length() == 0) {
			}
			else {
				// The digits are capped at ten; fewer than 7 give "(555) 12" from "55512", 7 or
				// more give "(555) 123-4567", and fewer than 4 stay as typed, because neither
				// pattern matches.
				String simpleNumber = Pattern.compile("[\\s-\\(\\)]", Pattern.CASE_INSENSITIVE).matcher(currentPhone).replaceAll("");

				if (simpleNumber.length() > 10) {
					simpleNumber = simpleNumber.substring(0, 10);
				}
				if (removeLastDigit) {
					simpleNumber = simpleNumber.substring(0, simpleNumber.length() - 1);
				}
				if (simpleNumber.length() < 7) {
					formatted = simpleNumber.replaceAll("(\\d{3})(\\d+)", "($1) $2");
				}
				else {
					formatted = simpleNumber.replaceAll("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
				}
			}
			this.phoneField.setText(formatted);
			this.phoneField.addTextChangedListener(this);

			// Digits past the tenth were dropped, so the cursor goes no further than after the tenth.
			int formattedIndex = positionAfterDigits(Math.min(digitsBeforeCursor, 10));

			// The cursor is clamped to the end of the text, which also covers the case where
			// positionAfterDigits finds too few digits and returns 0.
			if (formattedIndex < this.phoneField.getText().length()) {
				this.phoneField.setSelection(formattedIndex);
			}
			else {
				this.phoneField.setSelection(this.phoneField.getText().length());
			}
		}
	}

	/**
	 * Returns the index just after the given count of digits in the current text; for 4 in "(555)
	 * 123-4567", the fourth digit is at index 6, so it returns 7. When the text holds fewer digits
	 * than asked, it returns 0.
	 */
	private int positionAfterDigits(int digitsBeforeCursor) {
		int position = 0;
		int digitCount = 0;
		for (int index = 0; index < this.phoneField.getText().length(); index++) {
			if (Character.isDigit(this.phoneField.getText().charAt(index))) {
				digitCount++;
			}
			if (digitCount == digitsBeforeCursor) {
				position = index + 1;
				break;
			}
		}
		return position;
	}

	/**
	 * Both callbacks are empty because all the work is done in afterTextChanged.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tracker has to be set here before onResume and any login result use it.
		this.tracker = EasyTracker.getInstance(getActivity());
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The screen name is set before the app view is sent so the hit is recorded under this
		// screen.
		tracker.set(Fields.SCREEN_NAME, "Login");
		this.tracker.send(MapBuilder.createAppView().build());
	}
}
