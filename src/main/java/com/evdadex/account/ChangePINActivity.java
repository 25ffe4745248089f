/*
 * Lets the user change their PIN with three fields: the current PIN, the new PIN and its
 * confirmation. The update button runs validateInputs. When the input is valid, it finishes the
 * screen and starts a PinUpdateTask. The task calls Services.changePIN on a background thread and
 * reports the outcome in a toast. showToast uses the application context, so its messages still
 * appear after the activity has finished.
 */
package com.evdadex.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.model.Response;

public class ChangePINActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_change_pin);
		
		currentPinField = (EditText)findViewById(R.id.changepin_current_pin);
		newPinField = (EditText)findViewById(R.id.changepin_new_pin);
		confirmPinField = (EditText)findViewById(R.id.changepin_confirm_pin);
		
		Typeface boldTypeface = Typeface.createFromAsset(getAssets(),"fonts/Montserrat-Bold.ttf");
        
        TextView headerText = (TextView)findViewById(R.id.change_pin_header_text);
        headerText.setTypeface(boldTypeface);
        headerText.setTextSize(18);
        
        TextView changeConfirmText = (TextView)findViewById(R.id.changepin_confirm_pin_text);
        changeConfirmText.setTypeface(boldTypeface);
        changeConfirmText.setTextSize(14);
        
        TextView changeCurrentText = (TextView)findViewById(R.id.changepin_current_pin_text);
        changeCurrentText.setTypeface(boldTypeface);
        changeCurrentText.setTextSize(14);
		
        TextView changeNewText = (TextView)findViewById(R.id.changepin_new_pin_text);
        changeNewText.setTypeface(boldTypeface);
        changeNewText.setTextSize(14);
        
        updateButton = (Button)findViewById(R.id.changepin_update_button);
        
        updateButton.setTypeface(boldTypeface);
        updateButton.setTextSize(14);
        
        final ChangePINActivity activity = this;
		updateButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {		
				// The screen is closed before the task starts; the task still reads the field text
				// through its stored activity reference.
				if (activity.validateInputs()) {
					activity.finish();
					new PinUpdateTask().execute("");
	    		}
			}
		});
	}
	
	EditText currentPinField;
    private EditText newPinField;
    EditText confirmPinField;
    private Button updateButton;
	
	/**
	 * Runs the PIN change off the UI thread and reports the result on it.
	 */
	final class PinUpdateTask extends AsyncTask<Object, Void, Object> {
		
		private ChangePINActivity activity;
		
		PinUpdateTask() {
			this.activity = ChangePINActivity.this;
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			HessApplication app = (HessApplication)activity.getApplication();
			// The confirmation text is sent as the new PIN; validateInputs has already made sure
			// it equals the new-PIN field exactly.
			return Services.changePIN(activity.currentPinField.getText().toString(), activity.confirmPinField.getText().toString(), app);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Response response = (Response)result;
			activity.finish();
			// A null response means no reply; otherwise the status picks either the success text
			// or the details sent back.
			if (response == null) {
				activity.showToast("Unable to update your PIN at this time");
			}
			else if (response.status == Response.ResponseStatus.SUCCESS) {
				activity.showToast("Your PIN is updated.");
			}
			else {
				activity.showToast(response.getDetails());
			}		
		}
	}
	
	/**
	 * Checks run in order and only the first failure is toasted; returns true only when all four
	 * pass.
	 */
	final boolean validateInputs() {
		boolean valid = false;
		// trim means a field holding only spaces counts as empty.
		if ((currentPinField != null) && (currentPinField.getText().toString().trim().length() == 0)) {
			showToast("Current PIN is required.");
        } else if ((newPinField != null) && (newPinField.getText().toString().trim().length() == 0)) {
            showToast("New PIN is required.");
        } else if ((confirmPinField != null) && (confirmPinField.getText().toString().trim().length() == 0)) {
        	showToast("Please Confirm New PIN.");
        } else if(!(confirmPinField.getText().toString().equals(newPinField.getText().toString()))) {
        	showToast("New PIN does not match confirmation");
        } else {
        	valid = true;
        	// On success the soft keyboard is hidden before the screen closes.
        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(confirmPinField.getWindowToken(), 0);
        }
		
		return valid;
	}
	
	public final void showToast(String text) {
        // The short toast is shown in the application context rather than this activity.
        Toast t = Toast.makeText(this.getApplicationContext(), text, Toast.LENGTH_SHORT);
        t.show();
    }
	
}
