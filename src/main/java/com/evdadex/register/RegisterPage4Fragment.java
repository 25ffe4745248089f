/*
 * Runs the last registration step: it collects an email, an optional confirmation code and a push
 * opt-in, checks them, and sends the finished form to a RegisterDelayFragment stored under a fixed
 * tag. While that runs, a splash fragment covers the screen. onCompletion removes both fragments,
 * then either shows an error toast or saves the session and hands the payload to MainActivity.
 * setRegistrationForm must be called before the view is created, because onCreateView and
 * clickedFinish both use the form. The tracker is set in onActivityCreated and is used later by
 * onResume and clickedFinish.
 */
package com.evdadex.register;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.SplashScreenFragment;
import com.evdadex.TermsFragment;
import com.evdadex.model.RegisterForm;
import com.evdadex.model.Response;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class RegisterPage4Fragment extends Fragment implements CompletionCallback {
    /**
     * Tag used to add the delay fragment to the activity's fragment manager and to find it again,
     * so a later doRegister call can pick up one that already exists.
     */
    public static final String TAG_REGISTER_DELAY = "registerDelay";

    RegisterForm form;
    SplashScreenFragment splashScreenFragment;
    TermsFragment termsFragment;

    CheckBox receivePushes;
    EditText email;
    EditText confirmationCode;
    /**
     * Only clickedTerms sets this flag, and clickedFinish will not go on until it is true.
     */
    boolean termsViewed = false;
    RegisterDelayFragment registerDelayFragment;

    private Tracker tracker;

    public static Boolean validateEmail(String email) {
        String pattern = "([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,6}|[0-9]{1,3})";
        return Pattern.matches(pattern, email);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // The view is inflated without being attached to parent, because the fragment manager
        // attaches it later.
        View v = inflater.inflate(R.layout.fragment_register_slide4, parent, false);

        Button finishButton = (Button) v.findViewById(R.id.register_finish);
        Button viewTermsButton = (Button) v.findViewById(R.id.view_terms);
        Button needHelpButton = (Button) v.findViewById(R.id.register_help_button);
        viewTermsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickedTerms(v);
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickedFinish(v);
            }
        });

        needHelpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickedNeedHelp(v);
            }
        });

        receivePushes = (CheckBox) v.findViewById(R.id.register_receive_pushes);
        email = (EditText) v.findViewById(R.id.register_email);
        // form is dereferenced here, so it must already be set.
        if(form.getEmail() != null) email.setText(form.getEmail());
        TextView confirmationCodeLabel = (TextView) v.findViewById(R.id.register_confirmation_code_label);
        LinearLayout confirmationCodeLayout = (LinearLayout) v.findViewById(R.id.register_confirmation_box);
        confirmationCode = (EditText) v.findViewById(R.id.register_confirmation_code);
        HessApplication app = (HessApplication) getActivity().getApplication();
        // The code box is shown only when the session has neither a Facebook nor a Twitter login.
        // clickedFinish requires the code under the same condition.
        if (app.getUserSession().getFacebookUser() == null && app.getUserSession().getTwitterToken() == null) {
          confirmationCodeLabel.setVisibility(View.VISIBLE);
          confirmationCodeLayout.setVisibility(View.VISIBLE);
        }

        // This runs after the prefill above, so in DEMO mode the demo address replaces any email
        // taken from the form.
        if(HessApplication.environment == HessApplication.Environment.DEMO){
            email.setText(R.string.demo_email);
        }

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");

        TextView label = (TextView) v.findViewById(R.id.register_pg4_header);
        label.setTypeface(typeface);
        label.setTextSize(30);
        receivePushes.setTypeface(typeface);
        receivePushes.setTextSize(14);
        TextView emailLabel = (TextView) v.findViewById(R.id.register_pg4_email);
        emailLabel.setTypeface(typeface);
        emailLabel.setTextSize(14);
        confirmationCodeLabel.setTypeface(typeface);
        confirmationCodeLabel.setTextSize(14);
        needHelpButton.setTypeface(typeface);
        needHelpButton.setTextSize(14);
        finishButton.setTypeface(typeface);
        finishButton.setTextSize(14);
        viewTermsButton.setTypeface(typeface);
        viewTermsButton.setTextSize(14);

        return v;
    }



    /**
     * Must be called before onCreateView and clickedFinish, because both dereference form without
     * a null check.
     */
    public void setRegistrationForm(RegisterForm form){
        this.form = form;
    }

    /**
     * Finds the delay fragment by tag. If there is none, it creates one, makes this fragment its
     * listener, starts it with the form, the application and the Twitter credentials, and adds it
     * with no container. If one exists, checkCompletionStatus either delivers its stored result
     * right away and returns early, with no splash, or reattaches this fragment as listener and
     * falls through. A splash is added over android.R.id.content only if none is found under
     * "splashScreen", so taps while one is present do not add a second.
     */
    private void doRegister() {
        String twitterConsumerKey = getResources().getString(R.string.twitter_consumer_key);
        String twitterConsumerSecret = getResources().getString(R.string.twitter_consumer_secret);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The field set here is what onCompletion checks to decide whether cleanup is needed.
        registerDelayFragment = (RegisterDelayFragment) fm.findFragmentByTag(RegisterPage4Fragment.TAG_REGISTER_DELAY);

        // If the Fragment is non-null, then it is currently retained
        if (registerDelayFragment == null) {
            registerDelayFragment = new RegisterDelayFragment();
            registerDelayFragment.setProgressListener(this);
            registerDelayFragment.startRegisterDelay(
                    form, (HessApplication)getActivity().getApplication(), twitterConsumerKey, twitterConsumerSecret);
            fm.beginTransaction().add(registerDelayFragment, TAG_REGISTER_DELAY).commit();
        } else {
            if (checkCompletionStatus()) {
                return;
            }
        }

        splashScreenFragment = (SplashScreenFragment) fm.findFragmentByTag("splashScreen");
        if (splashScreenFragment == null) {
            splashScreenFragment = new SplashScreenFragment();

            fm.beginTransaction()
                    .add(android.R.id.content, splashScreenFragment, "splashScreen")
                    .commit();
        }
    }


    /**
     * termsViewed is set before the terms are shown, so just opening them satisfies the check in
     * clickedFinish. The terms fragment is added over the content and put on the back stack, so
     * Back returns here. The action bar is hidden, and this method does not show it again.
     */
    public void clickedTerms(View v) {
        termsViewed = true;
        getActivity().getActionBar().hide();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        termsFragment = new TermsFragment();
        // set up open transition with back stack
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, termsFragment)
          .addToBackStack(null).commit();
    }
    /**
     * Same overlay pattern as clickedTerms, with this fragment and the current form passed to the
     * help screen.
     */
    public void clickedNeedHelp(View v)
    {
        getActivity().getActionBar().hide();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        NeedHelpFragment need = new NeedHelpFragment();
        need.setFrag(this);
        need.setRegistrationForm(form);
        // set up open transition with back stack
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.add(android.R.id.content, need)
          .addToBackStack(null).commit();
    }

    /**
     * Checks run in order, and only the first failure is shown. The terms must have been viewed.
     * The email is validated only when it is not empty, so an empty email passes. A code is
     * required only when there is neither a Facebook user nor a Twitter token, which is the same
     * condition that shows the code box. Example: terms viewed, empty email, Facebook login
     * present: no error, and registration goes ahead with an empty email.
     */
    public void clickedFinish(View v) {
        String err = null;
        HessApplication app = (HessApplication) getActivity().getApplication();
        if(!termsViewed) {
            err = "Please view the Terms of Use before completing registration.";
        } else if (email.getText().length() > 0 && !validateEmail(email.getText().toString())){
            err = "Please enter a valid email address.";
        } else if (app.getUserSession().getFacebookUser() == null && app.getUserSession().getTwitterToken() == null && confirmationCode.getText().length() == 0) {
            err = "Please enter the confirmation code that was sent to you to confirm your account.";
        }

        if (err != null) {
            Toast.makeText(getActivity(), err, Toast.LENGTH_LONG).show();
        } else {
            boolean pushes = receivePushes.isChecked();
            form.setReceivePushes(pushes);
            // The registration id is fetched every time, but it is written to the form only when
            // pushes are checked.
            String token = ((MainActivity) getActivity()).getRegistrationId(getActivity());
            if (pushes) {
                form.setPushToken(token);
                form.setPushTokenType("Android");
            }
            String emailStr = email.getText().toString();
            form.setEmail(emailStr);
            // The code is copied even when its box is hidden, in which case it is the hidden
            // field's text.
            form.setConfirmationCode(confirmationCode.getText().toString());

            // tracker is set in onActivityCreated, which must have run before this point.
            tracker.send(MapBuilder.createEvent("Registration", "RegisterComplete", "PhoneNumber", null).build());

            // register, and let main handle login on success
            doRegister();
        }
    }

    /**
     * Called by the delay fragment or directly from checkCompletionStatus. Cleanup runs only while
     * registerDelayFragment is set. It removes the splash and the delay fragment if they are
     * added, then clears both fields so the next doRegister creates a fresh task. After that, the
     * response decides the result: null gives the generic error; a non-success status or a missing
     * payload shows details; success converts the payload to a list and treats element 5 as the
     * customer map.
     */
    @Override
    public void onCompletion(com.evdadex.model.Response response) {
        if (registerDelayFragment != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            splashScreenFragment = (SplashScreenFragment) fm.findFragmentByTag("splashScreen");
            if (splashScreenFragment != null) {
                if (splashScreenFragment.isAdded()) {
                    fm.beginTransaction()
                            .remove(splashScreenFragment)
                            .commit();
                }

                splashScreenFragment = null;
            }


            if (registerDelayFragment.isAdded()) {
                fm.beginTransaction().remove(registerDelayFragment).commit();
            }

            registerDelayFragment = null;
        }

        // A null response means the request failed.
        if (response == null) {
            Toast.makeText(getActivity(), R.string.catastrophic_error, Toast.LENGTH_LONG).show();
        } else if (response.status != Response.ResponseStatus.SUCCESS || response.payload == null) {
            Toast.makeText(getActivity(), response.details, Toast.LENGTH_LONG).show();
        } else {
            try {
                ObjectMapper mapper = new ObjectMapper();
                List<Object> walletArray = mapper.convertValue(response.payload, new TypeReference<List<Object>>() {
                });
                // On success, details holds the email that is passed to saveSession.
                String email = response.details;
                HashMap customerNode = mapper.convertValue(walletArray.get(5), new TypeReference<HashMap<String, Object>>() {
                });
                HessApplication app = (HessApplication) getActivity().getApplication();
                app.saveSession(email, customerNode);

                ((MainActivity)getActivity()).showMain(response.payload);
            } catch (Exception e) {
                // This also catches a payload with fewer than six elements, or an element 5 that
                // cannot be converted to a map.
                Toast.makeText(getActivity(), R.string.catastrophic_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCompletion() {
    }

    /**
     * Needs registerDelayFragment to be non-null. If the task is not finished, this fragment
     * re-registers as listener so the result reaches this instance, and the method returns false.
     */
    private boolean checkCompletionStatus() {
        // On the finished path the outcome that the task kept is reported.
        if (registerDelayFragment.isCompleted()) {
            onCompletion(registerDelayFragment.getResponse());
            return true;
        } else {
            registerDelayFragment.setProgressListener(this);
            return false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // onResume and clickedFinish both dereference this tracker.
        this.tracker = EasyTracker.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen name is set before the view hit is sent, so the hit is recorded under
        // "Register Step 4".
        this.tracker.set(Fields.SCREEN_NAME, "Register Step 4");
        this.tracker.send(MapBuilder.createAppView().build());
    }
}
