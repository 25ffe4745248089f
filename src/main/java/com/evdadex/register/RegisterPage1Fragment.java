package com.evdadex.register;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.SplashScreenFragment;
import com.evdadex.CompletionCallback;
import com.evdadex.model.RegisterForm;
import com.evdadex.model.Response;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page 1 of the registration wizard. Collects phone
 * number and pin and starts the phone confirmation.
 */
public class RegisterPage1Fragment extends Fragment implements TextWatcher, CompletionCallback
{
	/**
	 * Set through setRegistrationForm; the next button writes phone and pin into it, so it must be
	 * set before the page is used.
	 */
	RegisterForm form;
    EditText phone, pin, confirm;
    Button next;
    SplashScreenFragment splashScreenFragment;
	ConfirmPhoneDelayFragment confirmPhoneDelayFragment;
	public final static String TAG_CONFIRM_DELAY = "confirmDelay";
	private Tracker tracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_register_slide1, container, false);

		// Initialize the next button.
        next = (Button) view.findViewById(R.id.register_next);
        next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	String errorMessage = null;
		    	String phoneString = phone.getText().toString();
		    	String pinString = pin.getText().toString();

				// Remove special characters from phone number.
				Matcher matcher = Pattern.compile( "[\\s-\\(\\)]", Pattern.CASE_INSENSITIVE).matcher(phoneString);
				// Strips the spaces, parentheses and hyphen that formatPhoneNumber adds, e.g.
				// "(555) 123-4567" becomes "5551234567" before the length check.
				phoneString = matcher.replaceAll("");

				// Validate fields, providing an appropriate error message.
				if (phoneString.length() < 10 || phoneString.length() > 10) {
					// Only the length is checked here, so exactly 10 characters must remain after
					// stripping.
					errorMessage = "Please enter a 10-digit phone number.";
				} else if (pinString.length() < 4 || pinString.length() > 8) {
					// PIN length 4 to 8 inclusive; the characters themselves are not checked.
					errorMessage = "Please enter your 4-8 digit PIN.";
				} else if (!confirm.getText().toString().equals(pinString)) {
					// Checks run in order and only the first failing one sets the message, so a
					// short PIN reports length, not a mismatch.
					errorMessage = "Please confirm your PIN.";
				} else if (pinString.equals("0000")) {
					// Reached only when the PIN has a valid length and matches the confirmation.
					errorMessage = "This PIN is not allowed.";
				}

				// Display any error.
				if (errorMessage != null) {
			    	Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			    } else {
			        // Track valid phone number registration.
			        tracker.send(MapBuilder.createEvent("Registration", "Register",
			                        "PhoneNumber", null /* label */).build());

			    	// The form is written only when every check passes.
			    	form.setPhone(phoneString);
			    	form.setPin(pinString);
			    	doConfirmPhone();
			    }
			}
		});

        // Initialize phone and pin fields.
        phone = (EditText)view.findViewById(R.id.register_phone);
        pin = (EditText)view.findViewById(R.id.register_pin);
        confirm = (EditText)view.findViewById(R.id.register_confirm_pin);

        // All three fields share this listener, so an edit in any of them reformats the phone
        // field.
        phone.addTextChangedListener(this);
        pin.addTextChangedListener(this);
        confirm.addTextChangedListener(this);

        // In demo mode, pre-populate fields and
        // make next button visible.
        if (HessApplication.environment == HessApplication.Environment.DEMO) {
        	// getView() is still null inside onCreateView, so afterTextChanged skips these values;
        	// the mask is applied on the next edit.
        	phone.setText(R.string.demo_phone);
        	pin.setText(R.string.demo_pin);
        	confirm.setText(R.string.demo_pin);
        	next.setVisibility(View.VISIBLE);
        }

        // Set Typeface.
    	Typeface tf = Typeface.createFromAsset( getActivity().getAssets(), "fonts/Montserrat-Bold.ttf" );
    	TextView headerTextView = ((TextView)view.findViewById( R.id.register_pg1_header ));
    	headerTextView.setTypeface( tf );
    	headerTextView.setTextSize( 30.0f );

    	TextView phoneTextView = ((TextView)view.findViewById( R.id.register_pg1_phone_title ));
    	phoneTextView.setTypeface( tf );
    	phoneTextView.setTextSize( 14.0f );

    	TextView pinTextView = ((TextView)view.findViewById( R.id.register_pg1_pin_title ));
    	pinTextView.setTypeface( tf );
    	pinTextView.setTextSize( 14.0f );

    	TextView confirmTextView = ((TextView)view.findViewById( R.id.register_pg1_confirm_pin_title ));
    	confirmTextView.setTypeface( tf );
    	confirmTextView.setTextSize( 14.0f );

    	TextView fineprintTextView = ((TextView)view.findViewById( R.id.register_pg1_fineprint ));
    	fineprintTextView.setTypeface( tf );
    	fineprintTextView.setTextSize( 14.0f );

    	next.setTypeface( tf );
        next.setTextSize( 14.0f );

		return view;
	}

	/**
	 * Sets the form this page fills in.
	 */
	public void setRegistrationForm(RegisterForm f ) {
		form = f;
	}

	/**
	 * Reformats the phone number to the proper mask as text changes, keeping the cursor position.
	 */
	public void afterTextChanged(Editable s) {

		// getView() is null until onCreateView returns, and the parent is null while the view is
		// detached; skip reformatting in both cases.
		if (getView() != null && getView().getParent() != null) {
			// Count the digits before the cursor, since the mask characters move when the text is
			// reformatted. "(555) 12" with the cursor at the end gives 5.
			int cursorPosition = getFormattedPosition( phone.getSelectionEnd());

			// Without removing the listener first, setText would call afterTextChanged again from
			// inside itself.
			phone.removeTextChangedListener(this);
			phone.setText( formatPhoneNumber( phone.getText().toString(), false));
	        phone.addTextChangedListener(this);

	        // Map the digit count back into the new text; 5 digits in "(555) 12" gives index 8,
	        // just after the "2".
	        cursorPosition = getUpdatedPosition( cursorPosition);
			// The result can never be past the end of the text.
			if (cursorPosition < phone.getText().length())
				phone.setSelection( cursorPosition);
			else
				phone.setSelection( phone.getText().length());
		}

	}

	/**
	 * Counts the digits in the phone text before unformattedPosition.
	 */
	private int getFormattedPosition(int unformattedPosition) {
		int formattedPosition=0;
		for (int i=0; i<unformattedPosition;i++) {
			if (Character.isDigit( phone.getText().charAt(i))) {
				formattedPosition++;
			}
		}
		return formattedPosition;
	}

	/**
	 * Returns the index just after the point where formattedPosition digits have been seen, or 0
	 * if the text never reaches that count.
	 */
	private int getUpdatedPosition(int formattedPosition) {
		int unformattedPosition=0;
		int innerFormatted = 0;
		for (int i=0; i<phone.getText().length();i++) {
			if (Character.isDigit( phone.getText().charAt(i))) {
				innerFormatted++;
			}
			if (innerFormatted==formattedPosition) {
				unformattedPosition = i+1;
				break;
			}
		}
		return unformattedPosition;
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Required by TextWatcher; all work happens in afterTextChanged.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}


	/**
	 * Returns phone number with mask applied and special characters removed.
	 * If isDelete is set, the last digit is dropped.
	 */
	String formatPhoneNumber(String toFormat, Boolean isDelete) {
		String formattedPhoneNumber;

		// Empty input returns "" without running the patterns.
		if (toFormat.length() == 0) {
			formattedPhoneNumber = "";
		} else {
			Matcher matcher = Pattern.compile( "[\\s-\\(\\)]", Pattern.CASE_INSENSITIVE).matcher(toFormat);
			String simpleNumber = matcher.replaceAll( "");

			// Digits past the tenth are dropped, so extra typing has no effect.
			if (simpleNumber.length() > 10) {
				simpleNumber = simpleNumber.substring(0, 10);
			}
			// Every caller in this class passes false.
			if (isDelete) {
				simpleNumber = simpleNumber.substring(0, (simpleNumber.length() -1));
			}
			// Fewer than 4 digits leave the text unchanged ("555"); "55512" becomes "(555) 12";
			// "5551234567" becomes "(555) 123-4567".
			if (simpleNumber.length() < 7) {
				formattedPhoneNumber = simpleNumber.replaceAll("(\\d{3})(\\d+)", "($1) $2");
			} else {
				formattedPhoneNumber = simpleNumber.replaceAll( "(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
			}
		}

		return formattedPhoneNumber;
	}
	
	/**
	 * Creates or reuses a ConfirmPhoneDelayFragment that confirms the
	 * phone information, and shows the splash screen while it runs.
	 */
	private void doConfirmPhone(){

		FragmentManager fm = getActivity().getSupportFragmentManager();
		// find an existing fragment
		this.confirmPhoneDelayFragment = (ConfirmPhoneDelayFragment) fm.findFragmentByTag( TAG_CONFIRM_DELAY);
		// Reusing the fragment found by tag means a second tap does not start a second
		// confirmation.
		if (confirmPhoneDelayFragment == null) {
			// create the fragment the first time
			this.confirmPhoneDelayFragment = new ConfirmPhoneDelayFragment();
			// Set up a listener to notify callback method when complete.
			confirmPhoneDelayFragment.setProgressListener(this);
			// Start confirming phone registration.
			confirmPhoneDelayFragment.startConfirmPhoneDelay( this.form, (HessApplication)getActivity().getApplication());
			// Put the fragment in background.
			fm.beginTransaction().add( confirmPhoneDelayFragment, TAG_CONFIRM_DELAY).commit();
		} else {
			// If already completed, onCompletion has sent the user on their way.
			if (checkCompletionStatus()) {
				// Completion already removed the splash and changed page, so no splash is added.
				return;
			}
		}

		// Display splash screen
		splashScreenFragment = (SplashScreenFragment)fm.findFragmentByTag("splashScreen");
	    // Looked up by tag so only one splash screen is ever added.
	    if (splashScreenFragment == null) {
	    	splashScreenFragment = new SplashScreenFragment();
	    	fm.beginTransaction()
	        		.add(android.R.id.content, splashScreenFragment, "splashScreen")
	        		.commit();
	    }
	}

	/**
	 * This page acts only on the no-argument onCompletion.
	 */
	@Override
	public void onCompletion(Response response) {}

	/**
	 * CompletionCallback method called when the ConfirmPhoneDelayFragment completes.
	 * Removes the splash screen and the delay fragment, then moves to the next page.
	 */
	@Override
	public void onCompletion() {

		// Cleanup runs only when this instance holds the delay fragment; the page change below
		// happens either way.
		if (confirmPhoneDelayFragment != null) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			splashScreenFragment = (SplashScreenFragment)fm.findFragmentByTag("splashScreen");
		    if (splashScreenFragment != null) {
		    	// Remove only fragments still added, so a second removal is not committed.
		    	if (splashScreenFragment.isAdded()) {
		    		fm.beginTransaction().remove(splashScreenFragment).commit();
		    	}
		    	splashScreenFragment = null;
		    }
		    if (confirmPhoneDelayFragment.isAdded()) {
		    	fm.beginTransaction().remove(confirmPhoneDelayFragment).commit();
		    }
		    confirmPhoneDelayFragment = null;
		}
		
		((ViewPager)getView().getParent()).setCurrentItem( 1, true );
	}

	/**
	 * If the existing confirmPhoneDelayFragment is completed, reports it via
	 * onCompletion() and returns true.
	 *
	 * Otherwise registers to be notified of the completion of the phone
	 * confirmation and returns false.
	 */
	private boolean checkCompletionStatus() {
		// Re-registering points the delay fragment's callback at this instance instead of an
		// earlier one.
		if (confirmPhoneDelayFragment.isCompleted()) {
			onCompletion();
			return true;
		}

		confirmPhoneDelayFragment.setProgressListener(this);
		return false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

        // Lookup the tracker.
        tracker = EasyTracker.getInstance( getActivity());
	}

	@Override
	public void onResume() {

		// tracker is set in onActivityCreated, which runs before onResume.
		super.onResume();

		// Set the screen name.
        tracker.set( Fields.SCREEN_NAME, "Register Step 1");
        // Send screen view.
        tracker.send(MapBuilder.createAppView().build());
	}

}
