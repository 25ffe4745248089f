/*
 * Third page of the registration wizard: it reads first name, last name and a gender choice into
 * the shared RegisterForm and moves the parent ViewPager on to the fourth page. The form must be
 * set through setRegistrationForm before next is pressed, since the click handler writes into it.
 * The tracker is fetched in onActivityCreated and used in onResume, which depends on that call
 * order. Demo mode pre-fills both names.
 */
package com.evdadex.register;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.model.RegisterForm;

public class RegisterPage3Fragment extends Fragment 
{
	RegisterForm form;
	EditText first, last;
    RadioButton genderMale, genderFemale, genderNone;
    RadioGroup genderGroup;
	Button next;
    private Tracker tracker;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_register_slide3, container, false);
		
		// Initialize the next button.
        next = (Button)view.findViewById(R.id.register_next);
        // Nothing is validated here: empty names are stored as empty strings and the pager always
        // advances.
        next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		    	String firstString = first.getText().toString();
		    	form.setFirst(firstString);
		    	String lastString = last.getText().toString();
		    	form.setLast(lastString);
		    	// The buttons are tested in the order none, male, female, and the first checked
		    	// one wins. If none is checked, setGender is not called and the form keeps
		    	// whatever gender it already held.
		    	if (genderNone.isChecked()) {
		    		form.setGender( "none");
		    	} else if (genderMale.isChecked()) {
		    		form.setGender( "male");
		    	} else if (genderFemale.isChecked()) {
		    		form.setGender( "female");
		    	}
				((ViewPager)RegisterPage3Fragment.this.getView().getParent()).setCurrentItem( 3, true );
			}
		});
        
        // Initialize first and last fields.
        first = (EditText)view.findViewById(R.id.register_first);
        last = (EditText)view.findViewById(R.id.register_last);
        genderMale = (RadioButton)view.findViewById(R.id.gender_male);
        genderFemale = (RadioButton)view.findViewById(R.id.gender_female);
        genderNone = (RadioButton)view.findViewById(R.id.gender_none); 

        // In demo mode, pre-populate first and last names.
        if (HessApplication.environment == HessApplication.Environment.DEMO) {
        	first.setText(R.string.demo_first);
        	last.setText(R.string.demo_last);
        }
        
        // Set Typeface and styling.
    	Typeface tf = Typeface.createFromAsset( getActivity().getAssets(), "fonts/Montserrat-Bold.ttf" );
    	TextView headerTextView = ((TextView)view.findViewById( R.id.register_pg3_header ));
    	headerTextView.setTypeface( tf );
    	headerTextView.setTextSize( 30.0f );
    	TextView firstTextView = ((TextView)view.findViewById( R.id.register_pg3_firstname ));
    	firstTextView.setTypeface( tf );
    	firstTextView.setTextSize( 14.0f );
    	TextView lastTextView = ((TextView)view.findViewById( R.id.register_pg3_lastname ));
    	lastTextView.setTypeface( tf );
    	lastTextView.setTextSize( 14.0f );
    	TextView genderTextView = ((TextView)view.findViewById( R.id.register_pg3_gender ));
    	genderTextView.setTypeface( tf );
    	genderTextView.setTextSize( 14.0f );
    	TextView fineprintTextView = ((TextView)view.findViewById( R.id.register_pg3_fineprint ));
    	fineprintTextView.setTypeface( tf );
    	fineprintTextView.setTextSize( 14.0f );
    	genderMale.setTypeface( tf );
    	genderMale.setTextSize( 12.0f );
    	genderFemale.setTypeface( tf );
    	genderFemale.setTextSize( 12.0f );
    	genderNone.setTypeface( tf );
    	genderNone.setTextSize( 12.0f );
    	next.setTypeface( tf );
        next.setTextSize( 14.0f );
        
		return view;
	}
	
	
	/** Sets the form this page fills in. */ 
	public void setRegistrationForm( RegisterForm f ) 
	{
		form = f;
	}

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
        tracker.set( Fields.SCREEN_NAME, "Register Step 3");
        // Send screen view.
        tracker.send(MapBuilder.createAppView().build());
	}
	
}
