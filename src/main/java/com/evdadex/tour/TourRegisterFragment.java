/*
 * Final tour slide offering registration by form, Facebook or Twitter, a switch to the login
 * screen, and a reward offer. The registration routes end in Register.doRegister, the social ones
 * after storing the Facebook user or a Twitter token in the application's user session. View
 * creation starts or reattaches to a tagged reward delay fragment and adds a splash unless that
 * delay is complete; onCompletion removes both and fills the reward image and label from the first
 * offer in the response. Facebook session work runs through a UiLifecycleHelper fed by this
 * fragment's lifecycle callbacks.
 */
package com.evdadex.tour;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.SplashScreenFragment;
import com.evdadex.model.Response;
import com.evdadex.register.Register;
import com.evdadex.register.RegisterRewardDelayFragment;
import com.evdadex.twitter.T4JTwitterLoginActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public final class TourRegisterFragment extends Fragment implements CompletionCallback {

	private Button registerButton;
	private LoginButton facebookButton;
	private TextView offerLabel;
	
	private Button twitterButton;
	private Button existingLoginButton;
	private Tracker tracker;
	
	// Reward delay fragment and the splash shown while it runs
	private RegisterRewardDelayFragment delayFragment;
	private SplashScreenFragment splash;
	
	/**
	 * Handed to lifecycleHelper, which calls it on each Facebook session state change; the state
	 * goes to handleSessionState, where neither branch acts.
	 */
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override
		public void call(final Session session, final SessionState state, final Exception exception) {
			handleSessionState(state);
		}
	};

	/**
	 * Facebook SDK helper tracking the active session; it is created per view in onCreateView and
	 * is sent this fragment's resume, pause, activity-result, save-state and destroy callbacks.
	 */
	private UiLifecycleHelper lifecycleHelper;
	private ImageView rewardImage;
	
	/**
	 * Reacts to Facebook session state changes; nothing is done for either state.
	 */
	private static void handleSessionState(final SessionState state) {
		if (state.isOpened()) {
		} else if (state.isClosed()) {
		}
	}
	
	/**
	 * Called from the Twitter button with this fragment passed in. When the Twitter login activity
	 * reports no connection, it starts that activity for a result tagged with request code 99,
	 * which onActivityResult matches; otherwise it stores the token and registers at once.
	 */
	private static void onTwitterClick(final TourRegisterFragment fragment) {
		if (!T4JTwitterLoginActivity.isConnected(fragment.getActivity())) {
			final Intent initOAuth = new Intent(fragment.getActivity(), T4JTwitterLoginActivity.class);
			initOAuth.putExtra("twitter_consumer_key", fragment.getResources().getString(R.string.twitter_consumer_key));
			initOAuth.putExtra("twitter_consumer_secret", fragment.getResources().getString(R.string.twitter_consumer_secret));
			fragment.startActivityForResult(initOAuth, 99);
        } else {
        	((HessApplication) fragment.getActivity().getApplication()).getUserSession().setTwitterToken("Twitter");
        	Register.doRegister((MainActivity) fragment.getActivity());
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_tour_slide6, container, false);

		this.registerButton = (Button) view.findViewById(R.id.tour_register_btn);
		if (this.registerButton != null) {
			final TourRegisterFragment fragment = this;
			this.registerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (v.getId() == R.id.tour_register_btn) {
						Register.doRegister((MainActivity) fragment.getActivity());
					}
				}
			});
		}
		
		this.existingLoginButton = (Button) view.findViewById(R.id.login_existing_button);
		if (this.existingLoginButton != null) {
			final TourRegisterFragment fragment = this;
			this.existingLoginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v){
					if (v.getId() == R.id.login_existing_button) {
						// showLogin replaces the activity's content view with the login layout, so
						// the tour pager and this slide leave the screen.
						TourController.showLogin((MainActivity) fragment.getActivity());
					}
				}
			});
		}

		final TourRegisterFragment self = this;
		this.rewardImage = (ImageView)view.findViewById(R.id.regReward);
		this.offerLabel = (TextView)view.findViewById(R.id.offerLabel);
		
		this.facebookButton = (LoginButton) view.findViewById(R.id.tour_facebook_btn);
		// SUPPRESS_SSO makes the button log in through a web dialog rather than an installed
		// Facebook app.
		this.facebookButton.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
		// With the fragment set, the login result arrives in this fragment's onActivityResult,
		// which passes it on to lifecycleHelper.
		this.facebookButton.setFragment(self);
		this.facebookButton.setPublishPermissions(
	                Arrays.asList("publish_actions", "email", "user_birthday", "user_location"));
		this.lifecycleHelper = new UiLifecycleHelper(this.getActivity(), this.sessionCallback);
		// Because this runs in onCreateView, a recreated view builds a new helper and hands it the
		// state saved by onSaveInstanceState.
		this.lifecycleHelper.onCreate(savedInstanceState);
        this.facebookButton.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {			
        	@Override
			public void onUserInfoFetched(final GraphUser user) {
				// Runs after the button fetches the logged-in user; a null user is skipped, so no
				// event is sent and no registration starts.
				if (user != null) {
					tracker.send(MapBuilder.createEvent("Registration", "Register", "Facebook", null).build());
					final String loginMessage = "Facebook Logged in " + user.getFirstName();
					final HessApplication application = (HessApplication) self.getActivity().getApplication();
					application.getUserSession().setFacebookUser(user);
					Register.doRegister((MainActivity) self.getActivity());
				}
			}
		});

		this.twitterButton = (Button) view.findViewById(R.id.tour_twitter_btn);
		if (this.twitterButton != null) {
			final TourRegisterFragment fragment = this;
			this.twitterButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// The event is sent before the connection check, so every tap counts, whether
					// it opens the login activity or registers directly.
					tracker.send(MapBuilder.createEvent("Registration", "Register", "Twitter", null).build());
					onTwitterClick(fragment);
				}
			});
		}
		
		// format fonts / text
		final Typeface boldTypeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");
		
		final TextView tourTextView1 = (TextView) view.findViewById(R.id.tour_pg6_header);	
		tourTextView1.setTypeface(boldTypeface);
		tourTextView1.setTextSize(24);
		
		final TextView tourTextView2 = (TextView) view.findViewById(R.id.tour_pg6_subheader);
		tourTextView2.setTypeface(boldTypeface);
		tourTextView2.setTextSize(14);
		
		this.facebookButton.setTypeface(boldTypeface);
		this.facebookButton.setTextSize(14);
		this.twitterButton.setTypeface(boldTypeface);
		this.twitterButton.setTextSize(14);
		
		final TextView tourTextView3 = (TextView) view.findViewById(R.id.tour_pg6_or);
		tourTextView3.setTypeface(boldTypeface);
		tourTextView3.setTextSize(12);
		
		this.registerButton.setTypeface(boldTypeface);
		this.registerButton.setTextSize(14);
		
		final TextView tourTextView6 = (TextView) view.findViewById(R.id.tour_pg6_first_reward);
		tourTextView6.setTypeface(boldTypeface);
		tourTextView6.setTextSize(14);
	
		this.offerLabel.setTypeface(boldTypeface);
		this.offerLabel.setTextSize(14);
	
		this.existingLoginButton.setTypeface(boldTypeface);
		this.existingLoginButton.setTextSize(14);

		// Start the reward delay once; a retained delay that already finished needs no splash.
		final FragmentManager manager = this.getActivity().getSupportFragmentManager();
		// Looked up by tag in the activity's fragment manager, so a delay fragment added by an
		// earlier instance of this page is reused instead of started again.
		this.delayFragment = (RegisterRewardDelayFragment) manager.findFragmentByTag("rewardDelay");
		if (this.delayFragment == null) {
			this.delayFragment = new RegisterRewardDelayFragment();
			// The listener is attached before startRegisterDelay so the fragment has its callback
			// from the moment the delay begins.
			this.delayFragment.setProgressListener(this);
			this.delayFragment.startRegisterDelay();

			final FragmentTransaction fragmentTransaction = manager.beginTransaction();
			fragmentTransaction.add(this.delayFragment, "rewardDelay");
			fragmentTransaction.commit();
		} else {
			boolean isCompleted = false;
			if (this.delayFragment.isCompleted()) {
				isCompleted = true;
			} else {
				// A delay still running is pointed at this new instance, since onDestroy detached
				// it from the previous one.
				this.delayFragment.setProgressListener(this);
			}
			if (isCompleted) {
	            return view;
			}
		}
		// Reached for a new or still running delay; the splash is looked up by tag so a recreated
		// page does not add a second one.
		this.splash = (SplashScreenFragment) manager.findFragmentByTag("splashScreen");
		if (this.splash == null) {
			this.splash = new SplashScreenFragment();
			final FragmentTransaction transaction2 = manager.beginTransaction();
			// Placed in the activity's root content container rather than inside this slide's
			// view.
			transaction2.add(android.R.id.content, this.splash, "splashScreen");
			transaction2.commit();
		} 

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		tracker.set(Fields.SCREEN_NAME, "Register");
		tracker.send(MapBuilder.createAppView().build());
		// Pass the state of an already open or closed session to the handler.
        final Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed())) {
        	handleSessionState(session.getState());
        }
        this.lifecycleHelper.onResume();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// Every result is forwarded first so a Facebook login started by the button completes,
    	// whatever the request code.
    	this.lifecycleHelper.onActivityResult(requestCode, resultCode, data);
		// Only the Twitter request code 99 with result code 1 leads to storing the token and
		// registering; other outcomes do nothing more here.
		if (requestCode == 99 && resultCode == 1) {
			((HessApplication) this.getActivity().getApplication()).getUserSession().setTwitterToken("Twitter");
			Register.doRegister((MainActivity) this.getActivity());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.lifecycleHelper.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.lifecycleHelper.onDestroy();
		// A reward delay that ends after this page is gone does not call it.
		if (this.delayFragment != null) {
			this.delayFragment.removeProgressListener();
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		this.lifecycleHelper.onSaveInstanceState(outState);	
	}
    
	@Override
	public void onCompletion(final Response response) {
		// delayFragment is null once this method has run, so a later call skips the teardown and
		// only parses the response.
		if (this.delayFragment != null) {
			final FragmentManager manager = this.getActivity().getSupportFragmentManager();
			this.splash = (SplashScreenFragment) manager.findFragmentByTag("splashScreen");
			if (this.splash != null) {
				if (this.splash.isAdded()) {
					manager.beginTransaction().remove(this.splash).commit();
				}
				this.splash = null;
			}
			if (this.delayFragment.isAdded()) {
				manager.beginTransaction().remove(this.delayFragment).commit();
			}
			this.delayFragment = null;
		}
		if (response != null) {
			if (response.status == Response.ResponseStatus.SUCCESS) {
				if (response.payload != null) {
					// Any exception in this block, from conversion or from parsing the snippet,
					// lands in the empty catch and leaves the image and label as they were at that
					// point.
					try {
			        	final ObjectMapper mapper = new ObjectMapper();
			        	// Jackson converts the payload into a list of string-keyed maps, one per
			        	// offer; only the first is used.
			        	final List<HashMap<String, Object>> offers = mapper.convertValue(response.payload, new TypeReference<List<HashMap<String, Object>>>() {});
	
					    if (offers.size() != 0) {
					    	final Map<String, Object> firstOffer = offers.get(0);
					    	
					    	final String firstOfferImage = (String)firstOffer.get("smallofferimage");
							if (firstOfferImage != null) {
								// The image path is the src attribute of the offer's HTML snippet.
								final int srcIndex = firstOfferImage.indexOf("src=\"");
								if (srcIndex >= 0) {
									// For a snippet such as <img src="a/b.png">, srcIndex points
									// at the s, adding 5 skips the five characters src=" to leave
									// a/b.png">, endIndex is 7, and the path a/b.png is appended
									// to the fixed base address.
									final String offerImagePath = firstOfferImage.substring(srcIndex + 5);
									final int endIndex = offerImagePath.indexOf("\"");
									final String offerImageString = "http://demo.shop.example/" + offerImagePath.substring(0, endIndex);
									final ImageLoader imageLoader = ImageLoader.getInstance();
									imageLoader.displayImage(offerImageString, this.rewardImage);
								}
								// The headline is read only inside the image branch, so an offer
								// without smallofferimage leaves offerLabel at its layout text.
								final String offerTitle = (String)firstOffer.get("headline");
								if (offerTitle != null) {
									this.offerLabel.setText(offerTitle);
								}
							}
					    }
			        } catch (final Exception e) {
			        }
				}
			}
		}
	}
	
	/**
	 * The argument-less completion does nothing; only the response form updates this page.
	 */
	@Override
	public void onCompletion() {
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        // The Facebook and Twitter listeners and onResume all use tracker, so they depend on this
        // assignment having run.
        tracker = EasyTracker.getInstance(this.getActivity());        
    }
}
