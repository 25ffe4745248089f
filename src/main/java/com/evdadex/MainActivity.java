/*
 * Hosts the app's screens in one activity: onCreate picks a starting screen, registers the device
 * for push messages in the background, and shows a splash while a retained SplashDelayFragment
 * works. When that fragment reports completion, onCompletion removes the splash once and routes to
 * the tour, register, login or tabbed main screen. showMain builds a ViewPager whose pages and
 * action bar tabs both follow NavigationTab order and stay in step with each other. Other code
 * reaches the running activity through the static instance to play a sound, show toasts, reset
 * searches or restart after logout.
 */
package com.evdadex;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evdadex.gaspricesearch.GpsSearchFragment;
import com.evdadex.gaspricesearch.StationAdapter;
import com.evdadex.model.Response;
import com.evdadex.register.Register;
import com.evdadex.tour.TourController;
import com.evdadex.twitter.T4JTwitterLoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener, CompletionCallback {

	public static MainActivity instance = null;
	GoogleCloudMessaging gcmClient;
	String registrationId;
	Context appContext;
	private SplashScreenFragment splashScreenFragment;
	private SplashDelayFragment splashDelayFragment;
	private boolean completionHandled = false;
    private HessApplication.Screen appState;
    private PagerAdapter pagerAdapter;
	private ViewPager viewPager;
    public StationAdapter priceAdapter;

    public GpsSearchFragment gpsSearchFragment = null;

    public boolean skipNextStart = false;

	public final String getProjectNumber() {
		// Returns one of two fixed sender ids, chosen by whether the lowercased app name contains
		// a fixed word; the result is passed to the GCM register call.
		boolean isWilco = getResources().getString(R.string.app_name).toLowerCase().contains("wilco");

		return isWilco ? "YOUR_GCM_SENDER_ID_1" : "YOUR_GCM_SENDER_ID_2";
	}

	/**
	 * Holds the argument handed to showMain until a caller reads it with getPendingArg and drops
	 * it with clearPendingArg.
	 */
	private Object pendingArg = null;

    public final void clearPendingArg() {
        pendingArg=null;
    }

    public final Object getPendingArg() {
        return pendingArg;
    }

	/**
	 * Starts on TOUR when the session has no account id (phone) and on MAIN otherwise. Saved state, or else
	 * intent extras, can override the splash flag and the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else so code running during startup can already reach this activity
		// through the static field.
		MainActivity.instance = this;

		appContext = getApplicationContext();
        HessApplication app = (HessApplication) getApplication();
        if (app.getUserSession().getPhone() == null||app.getUserSession().getPhone().length()==0) {
            appState = HessApplication.Screen.TOUR;
        }else{
            appState = HessApplication.Screen.MAIN;
        }

        boolean showSplash = true;
		// A recreated activity carries "splash" true from onSaveInstanceState only while the splash
		// was showing, so its retained splash fragments are found again and removed when it ends.
		// The register screen is not restored: its restored pages would lack the form they share.
		if (savedInstanceState != null) {
            showSplash = savedInstanceState.getBoolean("splash", true);
			if (savedInstanceState.getSerializable("state") != HessApplication.Screen.REGISTER)
				appState=(HessApplication.Screen) savedInstanceState.getSerializable("state");
		}else{
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				showSplash = bundle.getBoolean("splash", true);
                appState = (HessApplication.Screen) bundle.getSerializable("state");
			}
		}

		// Check device for Play Services APK.
		boolean playServicesAvailable = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Log.i("FuelApp", "This device is not supported.");
				finish();
			}
			playServicesAvailable = false;
		}


		if (playServicesAvailable) {
			gcmClient = GoogleCloudMessaging.getInstance(this);
			// Empty when nothing is stored or when the stored id was saved under another version
			// code, and an empty id triggers a fresh registration below.
			registrationId = getRegistrationId(appContext);


			// The session gets the id as read here, which may be empty; the background task below
			// writes only the field and the preferences.
			app.getUserSession().setPushToken(registrationId);


			if (registrationId.isEmpty()) {
				// register blocks on the network, so it runs off the main thread; a failure only
				// ends up in the returned message, which onPostExecute ignores.
				new AsyncTask(){

					@Override
					protected Object doInBackground(Object[] objects) {
						String msg = "";
						try {
							if (gcmClient == null) {
								gcmClient = GoogleCloudMessaging.getInstance(appContext);
							}
							registrationId = gcmClient.register(getProjectNumber());

							msg = "Device registered, registration ID=" + registrationId;

							SharedPreferences prefs = getPrefs();
							int appVersion = getAppVersion(appContext);
							Log.i("FuelApp", "Saving regId on app version " + appVersion);
							SharedPreferences.Editor editor = prefs.edit();
							// Saved together with the current version code so getRegistrationId
							// accepts this id until the app version changes.
							editor.putString("registration_id", registrationId);
                            editor.putInt("appVersion", appVersion);
							editor.commit();
						} catch (IOException ex) {
							msg = "Error :" + ex.getMessage();
						}
						return msg;
					}

					@Override
					protected void onPostExecute(Object msg) {}
				}.execute(null, null, null);

			}
		} else {
			Log.i("FuelApp", "No valid Google Play Services APK found.");
		}



		// Built before any screen is shown, so fragments on every screen share this one adapter
		// through the public field.
		priceAdapter = new StationAdapter(this, ((HessApplication) getApplication()).gasPriceManager);


        if (showSplash) {
            FragmentManager fm = getSupportFragmentManager();
            splashDelayFragment = (SplashDelayFragment) fm.findFragmentByTag("splashDelay");
            // Finding a retained SplashDelayFragment by tag means the activity was recreated while
            // the splash was up, and its task is not started again.
            if (splashDelayFragment == null) {
                // Set up the task fragment that loads the content
                splashDelayFragment = new SplashDelayFragment();
                splashDelayFragment.setProgressListener(this);
                splashDelayFragment.startSplashDelay(this);
                fm.beginTransaction().add(splashDelayFragment, "splashDelay").commit();
            } else {
                // If the task already ended while no listener was attached, completion runs now
                // and the rest of the splash setup is skipped.
                if (finishSplashIfCompleted()) return;
            }

            // The screen fragment is not retained, but the fragment manager restores it after
            // recreation, so it is looked up by tag before a second one is added.
            splashScreenFragment = (SplashScreenFragment) fm.findFragmentByTag("splashScreen");
            if (splashScreenFragment == null) {
                splashScreenFragment = new SplashScreenFragment();
                fm.beginTransaction().add(android.R.id.content, splashScreenFragment, "splashScreen").commit();
            }
        }else{
            // Without a splash, routing happens at once; splashDelayFragment is still null, so
            // nothing is removed.
            this.onCompletion();
        }

    }

    /**
     * The screen saved here is the application's current screen, not appState. The splash flag
     * says whether the splash is still showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("splash", splashDelayFragment != null);
        outState.putSerializable("state", ((HessApplication) getApplication()).screen);
        super.onSaveInstanceState(outState);
    }

	@Override
	public void onCompletion() {
		// Guards against routing twice, since both the task's onPostExecute and
		// finishSplashIfCompleted can call this; restart clears the flag.
		if (!completionHandled) {
			completionHandled = true;

			if (splashDelayFragment != null) {
				FragmentManager fm = getSupportFragmentManager();
				splashScreenFragment = (SplashScreenFragment) fm.findFragmentByTag("splashScreen");
				if (null != splashScreenFragment) {
					if (splashScreenFragment.isAdded()) {
						fm.beginTransaction().remove(splashScreenFragment).commit();
					}
					splashScreenFragment = null;
				}

				if (splashDelayFragment.isAdded()) {
					fm.beginTransaction().remove(splashDelayFragment).commit();
				}
				// Cleared so onSaveInstanceState records the splash as finished and onStart and
				// onStop no longer touch the fragment.
				splashDelayFragment = null;
			}

            HessApplication app = (HessApplication) getApplication();
            HessApplication.Screen targetNext = HessApplication.Screen.TOUR;
            // A session with a non-empty account id (phone) goes to MAIN. Otherwise the action bar leaves tab
            // mode and the tour is shown. A screen that onCreate read from saved state or the intent
            // comes first.
            if(app.getUserSession()!=null&&app.getUserSession().getPhone()!=null&&app.getUserSession().getPhone().length()!=0){
                targetNext=HessApplication.Screen.MAIN;
            }else{
                getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                targetNext=HessApplication.Screen.TOUR;
            }


            if(appState!=null) {
                targetNext = appState;
                // The saved or intent screen is used once; later calls, such as from restart,
                // follow the session alone.
                appState=null;
            }

            switch(targetNext){
                case TOUR:
                    TourController.showTour(this, false);
                    break;
                case REGISTER:
                    Register.doRegister(this);
                    break;
                case LOGIN:
                    TourController.showLogin(this);
                    break;
                case MAIN:
                    this.showMain(null);
                    break;
            }
		}
	}

    public final void showMain(Object arg){
        ((HessApplication) getApplication()).screen = HessApplication.Screen.MAIN;
        // Stored before the pages exist so a page fragment can pick it up when it is created.
        pendingArg=arg;
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayUseLogoEnabled(false);
        setContentView(R.layout.activity_main);


        // Each page is created from NavigationTab by position, so page order and count match the
        // tabs added below.
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return NavigationTab.values()[position].createFragment();
            }

            @Override
            public int getCount() {
                return NavigationTab.values().length;
            }


        };

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);


        viewPager = (ViewPager) findViewById(R.id.sections_pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so switching between tabs
        // does not recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(
                new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        // Swiping moves the tab selection, and onTabSelected moves the pager the
                        // other way, keeping both on the same index.
                        actionBar.setSelectedNavigationItem(position);
                    }
                }
        );

        // The pager is assigned before the tabs are added, because adding a tab can select it and
        // onTabSelected moves viewPager.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            ActionBar.Tab tab = NavigationTab.values()[i].createTab(actionBar);
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        // Opens on NavigationTab's default entry, whatever position it has.
        viewPager.setCurrentItem(NavigationTab.getDefault().ordinal());
    }

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	public final void playCashSound() {
		MediaPlayer player = MediaPlayer.create(this, R.raw.cash_register_open_02);
		// Each sound releases its own player once it has played.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}

	@Override
	protected void onStart() {
		super.onStart();
        // When a caller has set the flag, one start is skipped: neither the splash check nor the
        // location updates run for it.
        if(skipNextStart){
            skipNextStart=false;
        }else {
            if (splashDelayFragment != null) {
                // Re-attaches this activity as listener, or finishes the splash if the task ended
                // while the activity was stopped.
                finishSplashIfCompleted();
            }
            ((HessApplication) getApplication()).gasPriceManager.startLocationUpdates();
        }
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (splashDelayFragment != null) {
			// Detached so the task's onPostExecute does not route a stopped activity; onStart
			// picks the result up again.
			splashDelayFragment.removeProgressListener();
		}
		((HessApplication) getApplication()).gasPriceManager.stopLocationUpdates();
	}

	private boolean finishSplashIfCompleted() {
		if (splashDelayFragment.isCompleted()) {
			this.onCompletion();
			return true;
		} else {
			splashDelayFragment.setProgressListener(this);
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home on the register screen steps its pager back one page, or leaves for the tour from
		// the start of the flow.
		if ((item.getItemId() == android.R.id.home) && (((HessApplication) getApplication()).screen == HessApplication.Screen.REGISTER)) {
			ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
			ViewPager pager = (ViewPager) group.findViewById(R.id.register_pager);
			int cur = pager.getCurrentItem();

            HessApplication app = (HessApplication)getApplication();

            // The flow counts as at its start on page 0, on page 1 for a twitter login or on page
            // 3 for a facebook login; e.g. twitter on page 1 goes to the tour, while facebook on
            // page 1 steps back to page 0.
            if ((app.getUserSession().getProvider()!= null && app.getUserSession().getProvider().equals("twitter") && cur == 1)||cur==0||(app.getUserSession().getProvider()!= null && app.getUserSession().getProvider().equals("facebook") && cur == 3)) {
                // The social login is undone before leaving: a facebook user closes the active
                // session and clears its tokens, otherwise a twitter token is logged out.
                if (app.getUserSession().getFacebookUser() !=null) {
                    app.getUserSession().setFacebookUser(null);
                    Session session = Session.getActiveSession();
					if (session != null) {
						session.closeAndClearTokenInformation();
					}
                }else if(app.getUserSession().getTwitterToken()!=null){
                    app.getUserSession().setTwitterToken(null);
                    T4JTwitterLoginActivity.logout(this);
                }
                TourController.showTour(this, true);
            }else{
                pager.setCurrentItem(cur - 1, true);
            }
		}else if ((item.getItemId() == android.R.id.home) && (((HessApplication) getApplication()).screen == HessApplication.Screen.LOGIN)) {
			ViewGroup group = (ViewGroup) findViewById(android.R.id.content);
			ViewPager pager = (ViewPager) group.findViewById(R.id.login_pager);
			int cur = pager.getCurrentItem();
            pager.setCurrentItem(cur - 1, true);
            // From page 0 the login screen is replaced by the tour.
            if (cur == 0) {
                TourController.showTour(this, true);
            }
		}
		// The superclass result is returned even when the home press was handled above.
		return super.onOptionsItemSelected(item);
	}

	public final void showToast(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public final String getRegistrationId(Context context) {
		SharedPreferences prefs = getPrefs();
		String registrationId = prefs.getString("registration_id", "");
		// An empty string stands for no registration, and onCreate tests for exactly that.
		if (registrationId.isEmpty()) {
			Log.i("FuelApp", "Registration not found.");
			return "";
		}
		// Check if app was updated
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("FuelApp", "App version changed.");
			return "";
		}
		return registrationId;
	}

	final SharedPreferences getPrefs() {
		// Private preferences named after this class hold the registration id and its version
		// code.
		return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The checked exception is rethrown unchecked; looking up the app's own package is not
			// expected to fail.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

    @Override
    public void onCompletion(Response response) {

    }

    public final void restart(){
        ((HessApplication)getApplication()).logout();
        // Cleared so onCompletion routes again; appState was consumed by the first routing, so the
        // route follows the session after logout.
        completionHandled = false;
        // Tabs are removed so a later showMain does not add a second set.
        getActionBar().removeAllTabs();

        //restart main
        this.onCompletion();
    }

    /**
     * Requires gpsSearchFragment to be non-null. When inMap is true, the map is first built or
     * refreshed depending on mapInitialized. The filter icon is always updated and the session dropped.
     */
    public final void resetSearch(boolean inMap) {
        String test2="current class:"+((FragmentStatePagerAdapter) pagerAdapter).getItem(this.viewPager.getCurrentItem()).getClass().getName();
        if(inMap){
            if(!gpsSearchFragment.mapInitialized){
                gpsSearchFragment.initMap();
            }else {
                gpsSearchFragment.refreshMap(false);
            }
        }
        gpsSearchFragment.updateFilterIcon();
        priceAdapter.notifyDataSetChanged();
        // The reference is dropped, so each call needs gpsSearchFragment set again beforehand.
        gpsSearchFragment=null;
    }

    /**
     * Filters on the single amenity code with 0.0 radii and the current fuel type, then moves
     * the pager to page 1.
     */
    public final void searchAmenity(String amenityCode) {
        HessApplication application=(HessApplication)getApplication();

        List<String> amenityCodes= new ArrayList<String>();
        amenityCodes.add(amenityCode);
        // Only the amenity list changes; the fuel type is read back from the manager so it stays
        // as it was.
        application.gasPriceManager.configureFilters(amenityCodes, 0.0, 0.0, application.gasPriceManager.getPriceIndex(), true);
        viewPager.setCurrentItem(1, true);
        priceAdapter.notifyDataSetChanged();
    }

}
