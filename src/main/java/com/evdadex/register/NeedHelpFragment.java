/*
 * A help screen for phone confirmation: the user can pick a carrier into the shared RegisterForm,
 * go back to the first pager page to change the number, resend the confirmation, or mail support
 * with the number. A resend runs in the retained ConfirmPhoneDelayFragment, found or added under
 * TAG_CONFIRM_DELAY, while a splash overlay tagged "splashScreen" covers the content. When the
 * worker reports back, onCompletion removes the splash and the worker, then pops the back stack,
 * which closes this screen. onPause detaches this fragment as listener and onResume checks again,
 * so a result is acted on only while resumed. setRegistrationForm must be called before the view
 * is created.
 */
package com.evdadex.register;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.SplashScreenFragment;
import com.evdadex.model.RegisterForm;
import com.evdadex.model.Response;

public class NeedHelpFragment extends Fragment implements CompletionCallback {
	ArrayAdapter<CharSequence> adapter;
	Button closeButton;
	Button changeButton;
	Button resendButton;
	Button supportButton;
	public static final String TAG_CONFIRM_DELAY = "confirmDelay"; // / Tag
																	// associated
																	// with the
																	// confirm
																	// delay
																	// fragment
	ConfirmPhoneDelayFragment confirmPhoneDelayFragment; // /< Reference
																	// to the
																	// confirm
																	// delay
																	// fragment
	RegisterForm form;
	/**
	 * Page whose parent ViewPager the change-number button moves back to page 0; when it is null,
	 * that button only closes this screen.
	 */
	RegisterPage4Fragment frag;

	public void setFrag(RegisterPage4Fragment frag) {
		this.frag = frag;
	}

	public NeedHelpFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.needhelp, container, false);

		Spinner needhelpCarrierSpinner = (Spinner) rootView
				.findViewById(R.id.needhelp_carrier);
		adapter = ArrayAdapter.createFromResource(getActivity()
				.getApplicationContext(), R.array.carrier_array,
				R.layout.needhelp_spinner_item);
		adapter.setDropDownViewResource(R.layout.needhelp_spinner_item);
		needhelpCarrierSpinner.setAdapter(adapter);

		needhelpCarrierSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {

						// Position 0 is the spinner's placeholder entry and clears the carrier to
						// null; any other position stores the selected entry's text.
						if (pos == 0) {
							form.setCarrier(null);
						} else {

							form.setCarrier(parent.getItemAtPosition(pos)
									.toString());
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						form.setCarrier(null);

					}
				});
		closeButton = (Button) rootView
				.findViewById(R.id.needhelp_cancel_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeFragment();
			}
		});

		changeButton = (Button) rootView.findViewById(R.id.needhelp_changenumber);
		changeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The page's view sits directly inside the ViewPager, so its parent is cast and
				// animated to page 0, where the phone is entered, before this screen is popped.
				if (frag != null) {
					((ViewPager) frag.getView().getParent()).setCurrentItem(0,
							true);
				}
				closeFragment();
			}

		});

		resendButton = (Button) rootView.findViewById(R.id.needhelp_resend_button);
		resendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				doConfirmPhone();
			}
		});

		supportButton = (Button) rootView.findViewById(R.id.needhelp_support_button);
		supportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Builds a send intent with a fixed recipient, subject and a body holding the
				// phone, and lets the user pick the mail app through a chooser.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("plain/text");
				i.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "support@appsupport.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, "Corner Store App Support");
				i.putExtra(
						Intent.EXTRA_TEXT,
						"Help! Send the registration code for my number: "
								+ form.getPhone());
				startActivity(Intent.createChooser(i, "Send mail..."));
			}
		});

		Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Montserrat-Bold.ttf");

		TextView instructions = (TextView) rootView.findViewById(R.id.needhelp_instructions);
		instructions.setTypeface(boldTypeface);

		TextView phone = (TextView) rootView.findViewById(R.id.needhelp_phonenumber);
		// Requires a phone of at least ten characters, or substring throws; for "5551234567" this
		// shows "(555) 123-4567".
		phone.setText(String.format("(%s) %s-%s", form.getPhone().substring( 0 , 3 ),
				form.getPhone().substring( 3 , 6),
				form.getPhone().substring( 6 , 10)));
		phone.setTypeface(boldTypeface);
		changeButton.setTypeface(boldTypeface);
		resendButton.setTypeface(boldTypeface);

		Typeface regularTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/Montserrat-Regular.ttf");
		supportButton.setTypeface(regularTypeface);

		return rootView;
	}

	public void setRegistrationForm(RegisterForm form) {
		this.form = form;
	}

	@Override
	public void onDetach() {
		getActivity().getActionBar().show();
		super.onDetach();
	}

	/**
	 * Detached while paused, so a resend that finishes while the screen is in the background or
	 * closed drives no fragment transactions; onResume picks up a completion that came meanwhile.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (confirmPhoneDelayFragment != null) {
			confirmPhoneDelayFragment.removeProgressListener();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null worker means no resend was started, so there is nothing to check.
		if (confirmPhoneDelayFragment != null) {
			checkCompletionStatus();
		}
	}

	@Override
	public void onCompletion(Response res) {
	}

	/**
	 * Reuses a worker still registered under the tag, for example across a rotation, instead of
	 * starting a second request. A new worker gets this fragment as listener before its task
	 * starts. For an existing worker that has already finished, checkCompletionStatus handles the
	 * result and no splash is shown; otherwise the listener is re-attached and the splash is
	 * shown.
	 */
	private void doConfirmPhone() {

		FragmentManager fm = getActivity().getSupportFragmentManager();
		confirmPhoneDelayFragment = (ConfirmPhoneDelayFragment) fm
				.findFragmentByTag(TAG_CONFIRM_DELAY);

		/**
		 * If the Fragment is non-null, then it is currently being retained
		 * across a configuration change.
		 */
		if (confirmPhoneDelayFragment == null) {
			confirmPhoneDelayFragment = new ConfirmPhoneDelayFragment();

			// Tell the Fragment that it needs to send progress updates to this
			// fragment.
			confirmPhoneDelayFragment.setProgressListener(this);

			// Start the confirm task
			confirmPhoneDelayFragment.startConfirmPhoneDelay(form,
					(HessApplication) getActivity().getApplication());
			// Add the fragment to the FragmentManager.
			fm.beginTransaction().add(confirmPhoneDelayFragment,
					TAG_CONFIRM_DELAY).commit();
		} else {
			if (checkCompletionStatus()) {
				return;
			}
		}


		// Looking up the splash by tag keeps repeated taps from stacking overlays; it is added
		// over android.R.id.content, so it covers the whole activity content.
		splashScreenFragment = (SplashScreenFragment) fm.findFragmentByTag("splashScreen");
		if (splashScreenFragment == null) {
			splashScreenFragment = new SplashScreenFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(android.R.id.content, splashScreenFragment, "splashScreen").commit();
		}

	}

	/**
	 * Pops only when the back stack has an entry; with an empty stack this does nothing and the
	 * screen stays.
	 */
	private void closeFragment() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		}
	}

	/**
	 * Manejo del home button
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			closeFragment();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Needs a non-null worker. Returns true after running onCompletion for a finished worker;
	 * otherwise it re-attaches this fragment so the later completion reaches it.
	 */
	private boolean checkCompletionStatus() {
		boolean completionStatus = false;

		if (confirmPhoneDelayFragment.isCompleted()) {
			onCompletion();
			completionStatus = true;
		} else {
			confirmPhoneDelayFragment.setProgressListener(this);
		}

		return completionStatus;
	}


	@Override
	public void onCompletion() {
		// With no worker held, only the screen close below runs.
		if( confirmPhoneDelayFragment!= null ){
			FragmentManager fm = getActivity().getSupportFragmentManager();
			splashScreenFragment = (SplashScreenFragment) fm
					.findFragmentByTag("splashScreen");
			if (splashScreenFragment != null) {
				if (splashScreenFragment.isAdded()) {
					// The splash removal tolerates state loss, though completion is held back while
					// this screen is paused (see onPause).
					fm.beginTransaction().remove(splashScreenFragment)
							.commitAllowingStateLoss();
				}
				splashScreenFragment = null;
			}
	
			// The field is cleared after removal, so the next resend creates a fresh worker with a
			// fresh task.
			if( confirmPhoneDelayFragment.isAdded() ){
				fm.beginTransaction().remove( confirmPhoneDelayFragment).commit();
			}
			confirmPhoneDelayFragment= null;
		}
		// Runs in every case, so the help screen closes after each completed resend.
		closeFragment();
	}

	/**
	 * Splash overlay found or added by doConfirmPhone; onCompletion removes it and clears this
	 * field.
	 */
	SplashScreenFragment splashScreenFragment;

}
