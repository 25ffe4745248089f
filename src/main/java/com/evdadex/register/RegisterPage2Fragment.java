/*
 * Second page of the registration wizard: it gathers an optional zip code and a birth date, writes
 * both into the shared RegisterForm and, if they pass the checks, moves the parent ViewPager to
 * the third page. The birth date is picked through the inner DatePickerFragment, which writes the
 * date text onto the birthday button and stores a result code in birthdayValid. The next handler
 * then reads that code instead of parsing the date again. Dates travel as month/day/year strings
 * with a 1-based month, both from the picker to the button and back into the picker when it is
 * reopened.
 */
package com.evdadex.register;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.model.RegisterForm;

import java.util.Calendar;

/**
 * Page 2 of the registration wizard. Collects an optional
 * zip code and the birth date.
 */
public class RegisterPage2Fragment extends Fragment implements View.OnClickListener
{
	RegisterForm form;
    Button birthday, next;
    EditText zip;
    /**
     * Result code set by DatePickerFragment.onDateSet: 0 passes, 1 means younger than 13 years, 2
     * means a year before 1875. It starts at 0, so a birthday filled in by demo mode rather than
     * picked is treated as valid.
     */
    int birthdayValid;
    private Tracker tracker;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_register_slide2, container, false);
		
		// Initialize the next button.
        next = (Button)view.findViewById(R.id.register_next);
        next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	String errorMessage = null;
		    	String zipString = zip.getText().toString();
		    	// Zip and birthday are copied into the form before validation, so the form holds
		    	// them even when an error toast is shown.
		    	form.setZip(zipString);
		    	String birthdayString = birthday.getText().toString();
		    	form.setBirthday(birthdayString);

		    	// Optional zipcode is entered, but not 5 digits.
		    	if (zipString.length() > 0 && zipString.length() < 5) {
		    		errorMessage = "Please enter a 5 digit zipcode.";
		    	}
		    	else if (birthdayString == null || birthdayString.length() == 0) {
					errorMessage = "Your birth date is required.";
				}
				else if (birthdayString != null) {
					if (birthdayValid == 1) {
						errorMessage = "You must be over 13 years of age.";
					}
					if (birthdayValid == 2) {
						errorMessage = "This birth date is not recognized.";
					}
				}

				// Display any error.
				if (errorMessage != null) {
			    	Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
			    } else {
			    	((ViewPager)getView().getParent()).setCurrentItem( 2, true );
			    }
			}
		});
        
        // Initialize zip and birthday fields.
        zip = (EditText)view.findViewById(R.id.register_zip);
        birthday = (Button)view.findViewById(R.id.register_birthday);
        birthday.setOnClickListener(this);
        // A date picker kept across a configuration change hands its date to this page.
        Object picker = getActivity().getFragmentManager().findFragmentByTag("datePicker");
        if (picker instanceof DatePickerFragment) ((DatePickerFragment) picker).page = this;

        // In demo mode, pre-populate zip and birthday.
        if (HessApplication.environment == HessApplication.Environment.DEMO) {
        	zip.setText(R.string.demo_zip);
        	birthday.setText(R.string.demo_birthday);
        }

        // Set typeface and style.
    	Typeface tf = Typeface.createFromAsset( getActivity().getAssets(), "fonts/Montserrat-Bold.ttf" );
    	TextView headerTextView = ((TextView)view.findViewById( R.id.register_pg2_header ));
    	headerTextView.setTypeface( tf );
    	headerTextView.setTextSize( 30.0f );
    	TextView zipTextView = ((TextView)view.findViewById( R.id.register_pg2_zip_title ));
    	zipTextView.setTypeface( tf );
    	zipTextView.setTextSize( 14.0f );
    	TextView birthdayTextView = ((TextView)view.findViewById( R.id.register_pg2_dob_title ));
    	birthdayTextView.setTypeface( tf );
    	birthdayTextView.setTextSize( 14.0f );
    	TextView fineprintTextView = ((TextView)view.findViewById( R.id.register_pg2_fineprint ));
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
	 * Implements OnClickListener event to display DatePicker Dialog.
	 */
	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.register_birthday) {

        	// A new dialog is made on every tap. Retaining it keeps it alive across a
        	// configuration change, after which onCreateView points its page at the recreated
        	// page. It uses the framework fragment manager, the same one that lookup searches.
        	DatePickerFragment dialog = new DatePickerFragment();
        	dialog.setRetainInstance( true);
        	// Passing the current button text lets the dialog open on the date already chosen;
        	// empty text opens it on today.
        	dialog.setDate( birthday.getText().toString());
            dialog.show( getActivity().getFragmentManager(), "datePicker");
		}
	}

	/**
	 * A non-static inner class; it writes birthday and birthdayValid of page, the page that made
	 * it or the one made after a configuration change.
	 */
	@SuppressLint("ValidFragment")
	public class DatePickerFragment extends DialogFragment
    	implements DatePickerDialog.OnDateSetListener {
	
		String initialDate;
		RegisterPage2Fragment page = RegisterPage2Fragment.this;

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

	    	DatePickerDialog s;
	    	
	    	if (initialDate == null ||initialDate.length() == 0) {

	    		final Calendar c = Calendar.getInstance();
	    		s = new DatePickerDialog( getActivity(), DatePickerDialog.THEME_HOLO_DARK, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    	} else {
	    			
	        	String dateString = initialDate;
	        	String delims = "/";
				// Expects month/day/year as written by onDateSet. For example, "3/7/1990" gives
				// month index 2, day 7, year 1990, because DatePickerDialog counts months from 0.
				String[] dateParts = dateString.split(delims);
				
				int month = Integer.parseInt( dateParts[0]);
				month--;
				int day = Integer.parseInt( dateParts[1]);
				int year = Integer.parseInt( dateParts[2]);
	    			
	    		s = new DatePickerDialog( getActivity(), DatePickerDialog.THEME_HOLO_DARK, this, year, month, day);
	    		
	    	}
	    	
	    	return s;
	    }
	
	
		public void onDateSet(DatePicker view, int year, int month, int day) {
			
			// Set text of button to selected date.
			month++;
			String mon = String.valueOf( month);
			String da = String.valueOf( day);
			String yr = String.valueOf( year);
			String dat = mon + "/" + da + "/" + yr;
			
			page.birthday.setText( dat);

			// Form validation.
			page.birthdayValid = 0;
			// Same day 13 years after the birth date, with the month back at 0-based. For
			// 5/10/2000 that is 10 May 2013; if that is before now, the code stays 0.
			Calendar cal13 = Calendar.getInstance();
			cal13.set( year+13, month-1, day);
			if (cal13.before( Calendar.getInstance())) {
				// 13 or more years ago.
			} else {
				page.birthdayValid = 1;
			}
			// Runs after the age test, so a year before 1875 always ends as code 2.
			if (year < 1875) {
				page.birthdayValid = 2;
			}

		}
	
		public void setDate(String date) {
			initialDate = date;
		}
		
	} // end inner class DatePickerFragment

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

        // Lookup the tracker.
        tracker = EasyTracker.getInstance( getActivity());
	}

	@Override
	public void onResume() {

		super.onResume();

		// Set the screen name.
        tracker.set( Fields.SCREEN_NAME, "Register Step 2");
        // Send screen view.
        tracker.send(MapBuilder.createAppView().build());
	}
	
}
