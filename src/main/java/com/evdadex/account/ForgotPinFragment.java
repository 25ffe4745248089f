package com.evdadex.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public final class ForgotPinFragment
        extends Fragment
        implements TextWatcher {

    // tracker
    Tracker tracker;

    // phone entry field
    EditText phoneField;

    // pin button
    private Button pinButton;

    // progress dialog
    ProgressDialog progressDialog;

    // main activity
    MainActivity mainActivity = (MainActivity) getActivity();

    /**
     * ForgotPinFragment
     *
     * Creates a new fragment.
     *
     */
    public ForgotPinFragment() {

        // base
        super();
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate the layout in the container view
        final View forgotPin = inflater.inflate(
                R.layout.fragment_forgotpin, container, false);

        // phone entry field
        phoneField = (EditText)forgotPin.findViewById(R.id.forgotpin_phone);

        // request button
        pinButton = (Button) forgotPin.findViewById(R.id.forgotpin_button);
        if (pinButton != null)
            pinButton.setOnClickListener(new View.OnClickListener() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onClick(View v) {

                    // close the soft keyboard
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // get the phone text
                    final String phone = phoneField.getText().toString();

                    // strip whitespace, dashes and parentheses
                    Pattern pattern = Pattern.compile("[\\s-\\(\\)]", Pattern.CASE_INSENSITIVE);

                    // validate
                    boolean isValid = true;

                    // validate the simple phone number
                    Matcher matcher = pattern.matcher(phone);
                    String num = matcher.replaceAll("");
                    // Fewer than 10 characters after stripping blocks the request. "(123) 456-78"
                    // becomes "12345678", which has 8 characters. More than 10 passes this check.
                    if (num != null) {

                        // check the phone length
                        if (num.trim().length() < 10) {

                            // not valid
                            isValid = false;

                            // alert the user and don't continue
                            String msg = "Please enter a valid 10-digit phone number.";
                            ((MainActivity) getActivity()).showToast(msg);
                        }
                    }

                    // check validity
                    if (isValid == true) {

                        // request a PIN reset
                        new AsyncTask<Void, Void, Object>() {

                            @Override
                            protected Object doInBackground(
                                    Void... params) {

                                // get the phone text
                                final String phone = phoneField.getText().toString();

                                // strip whitespace, dashes and parentheses
                                Pattern pattern = Pattern.compile("[\\s-\\(\\)]", Pattern.CASE_INSENSITIVE);

                                // validate the simple phone number
                                Matcher matcher = pattern.matcher(phone);
                                // The formatting is stripped again, so the service gets the bare
                                // number. "(123) 456-7890" is sent as "1234567890".
                                String num = matcher.replaceAll("");

                                getActivity().getApplication();

                                return Services.forgotPIN(num);
                            }

                            // The result is not inspected. The same neutral message is shown
                            // whatever the service returns, so it does not say whether the number
                            // has an account.
                            @Override
                            protected void onPostExecute(Object result) {

                                // the dialog goes even when the fragment was detached meanwhile
                                progressDialog.dismiss();

                                // only update if still added
                                if(isAdded()) {

                                    // track
                                    tracker.send(MapBuilder
                                        .createEvent("Login", "ForgotPIN", "Success", null)
                                        .build()
                                    );

                                    // respond to the request
                                    final String alertMsg = "If the mobile phone number matches an existing account, a new PIN will be sent via text message.";
                                    MainActivity activity = (MainActivity)getActivity();
                                    activity.showToast(alertMsg);
                                }
                            }

                            // This runs on the UI thread before the request. The non-cancelable
                            // dialog blocks further taps until onPostExecute dismisses it.
                            @Override
                            protected void onPreExecute() {

                                // show the progress dialog
                                progressDialog = new ProgressDialog(getActivity(), R.style.MyTheme);
                                progressDialog.setCancelable(false);
                                progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                                progressDialog.show();
                            }

                        }.execute();
                    }
                }
        });

        // custom phone number formatter
        phoneField.addTextChangedListener(this);

        // The bold typeface is shared by the header, the titles and the PIN button.
        final String montserratFontAssetName = "fonts/Montserrat-Bold.ttf";
        final AssetManager assets = getActivity().getAssets();
        final Typeface boldTypeface = Typeface.createFromAsset(assets, montserratFontAssetName);
        final TextView forgotTextView = (TextView) forgotPin.findViewById(R.id.forgotpin_header);
        forgotTextView.setTypeface(boldTypeface);
        forgotTextView.setTextSize(30);
        final TextView forgotPhoneTitle = (TextView) forgotPin.findViewById(R.id.forgotpin_phone_title);
        forgotPhoneTitle.setTypeface(boldTypeface);
        forgotPhoneTitle.setTextSize(14);
        final TextView finePrint = (TextView) forgotPin.findViewById(R.id.forgotpin_fineprint);
        finePrint.setTypeface(boldTypeface);
        finePrint.setTextSize(14);
        pinButton.setTypeface(boldTypeface);
        pinButton.setTextSize(14);

        // return the inflated view
        return forgotPin;
    }

    /**
     * afterTextChanged
     *
     * Auto-formats the phone number
     *
     * @param s
     */
    @Override
    public final void afterTextChanged(Editable s) {

        // don't process if we haven't been added
        final View view = getView();
        // This skips formatting until the view exists and is attached. Text changes can fire
        // before that, for example while the field restores its state.
        if (view != null && view.getParent() != null) {

            // figure out the new cursor position
            final String phoneNumber = phoneField.getText().toString();
            final int selectionEnd = phoneField.getSelectionEnd();

            // The cursor is tracked by counting digits rather than characters, because
            // reformatting adds or removes punctuation. For example, "(123) 4" with the cursor at
            // 7 counts 4 digits.
            int numberCount = 0;
            for (int x = 0; x < selectionEnd; x++) {

                // count the digits before the cursor
                final char ch = phoneField.getText().charAt(x);
                final boolean digit = Character.isDigit(ch);
                if (digit) {

                    ++numberCount;
                }
            }

            // reformat
            phoneField.removeTextChangedListener(this);

            String phone = phoneField.getText().toString();

            final boolean isEmpty = phone.length() == 0;
            if (isEmpty) {
                phone = "";
            } else{

                // strip whitespace, dashes and parentheses
                final String dashRegex = "[\\s-\\(\\)]";
                Pattern contractPattern = Pattern.compile(dashRegex, Pattern.CASE_INSENSITIVE);

                // format it as (xxx) xxx-xxxx
                String input = phone;
                final Boolean isDeletion = false;
                Matcher matcher = contractPattern.matcher(input);
                final String simpleNumber = matcher.replaceAll("");

                // cap it at 10
                if (simpleNumber.length() > 10) {

                    // Digits past the tenth are dropped, so an 11-digit entry keeps its first 10.
                    input = simpleNumber.substring(0, 10);

                } else {

                    input = simpleNumber;
                }

                // if we're deleting, chop off a character
                if (isDeletion == true) {

                    input = input.substring(0, input.length()-1);
                }

                // check the length
                if(input.length() < 7) {

                    // With fewer than 7 digits, only the area code is grouped. "12345" becomes
                    // "(123) 45". Three or fewer digits, or any non-digit, do not match and are
                    // left as typed.
                    final String simpleRegex = "(\\d{3})(\\d+)";
                    final String formatRegex = "($1) $2";
                    phone = input.replaceAll(simpleRegex, formatRegex);

                } else{

                    // "1234567890" becomes "(123) 456-7890", and "1234567" becomes "(123) 456-7".
                    final String validRegex = "(\\d{3})(\\d{3})(\\d+)";
                    final String formatRegex = "($1) $2-$3";
                    phone = input.replaceAll(validRegex, formatRegex);
                }
            }

            // setText runs while this watcher is detached. Otherwise it would call
            // afterTextChanged again and recurse.
            phoneField.setText(phone);

            // The watcher is reattached so the next user edit is formatted.
            phoneField.addTextChangedListener(this);

            // figure out the new cursor position; digits past the tenth were dropped, so the
            // cursor goes no further than after the tenth
            final int nextPosition = findCursorPosition(Math.min(numberCount, 10));
            // setSelection needs a value no larger than the text length, so anything at or past
            // the end goes to the end.
            if (nextPosition < phoneField.getText().length()) {

                // set the cursor position
                phoneField.setSelection(nextPosition);

            } else {

                // go to the end
                phoneField.setSelection(phoneField.getText().length());
            }
        }
    }

    /**
     * This is required by TextWatcher. All formatting happens in afterTextChanged.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * findCursorPosition
     *
     * Returns the new cursor position
     *
     * @param newCount
     * @return
     */
    private int findCursorPosition(int newCount) {

        // Returns the index just after the newCount-th digit. "(123) 4567" with newCount 4 gives
        // 7. It returns 0 when the text holds fewer digits.
        int cursorPosition = 0;

        int count = 0;
        int x = 0;
        for (x = 0; x < phoneField.getText().length(); x++) {

            // find a number
            final char ch = phoneField.getText().charAt(x);
            final boolean digit = Character.isDigit(ch);
            if (digit) {

                // increase the count
                ++count;
            }

            // if we've found the right position
            if (count == newCount) {

                // set it
                cursorPosition = x + 1;
                break;
            }
        }

        return cursorPosition;
    }

    /**
     * The tracker is assigned here. onResume and the success event both use it.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {

        // call the base onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // get an analytics tracker
        tracker = EasyTracker.getInstance(getActivity());
    }

    @Override
    public final void onResume() {

        // base
        super.onResume();

        // track the screen view
        tracker.set(Fields.SCREEN_NAME, "Forgot PIN");
        Map<String, String> appview = MapBuilder.createAppView().build();
        tracker.send(appview);
    }
}
