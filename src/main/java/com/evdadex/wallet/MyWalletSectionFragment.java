/*
 * Shows the user's wallet as three switchable lists (rewards with deals, challenges, and savings),
 * filled from a wallet payload that is either fetched in the background or handed over by
 * MainActivity. displayWallet unpacks that payload into the list and total fields and the header
 * counters, then redraws whichever list subsection selects. Tapping a challenge's button stores
 * the challenge in pendingAction, which acts as a one-at-a-time lock. Promo-code, check-in, scan
 * or social-post steps then lead to submitPendingAction and startActionDelay, whose server result
 * comes back through onCompletion. Failure, cancel and completion branches set pendingAction back
 * to null so another challenge can start. Coupon redemption runs separately through
 * RedeemCouponTask, which shares the splash fragment tagged "splashScreen" with startActionDelay.
 */
package com.evdadex.wallet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.CompletionCallback;
import com.evdadex.HessApplication;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.RedeemFragment;
import com.evdadex.Services;
import com.evdadex.ShareHelper;
import com.evdadex.SplashScreenFragment;
import com.evdadex.UserProfile;
import com.evdadex.UserProfile.FriendsCallback;
import com.evdadex.model.Response;
import com.evdadex.model.Station;
import com.evdadex.posterize.BundleManager;
import com.evdadex.posterize.PosterizeTour;
import com.evdadex.posterize.VideoPlayback;
import com.evdadex.twitter.TwitterHelper;
import com.evdadex.twitter.TwitterHelper.TwitterCallback;
import com.evdadex.twitter.TwitterHelper.PostStatusCallback;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Acts as the click listener for the three tab buttons, and as the CompletionCallback handed to
 * the delay fragment in startActionDelay, whose response arrives in onCompletion(Response).
 */
public final class MyWalletSectionFragment extends Fragment implements View.OnClickListener, CompletionCallback {
	HessApplication app;
	/**
	 * Selects what displayWallet redraws after new data arrives: 0 redraws rewards and deals, 1
	 * challenges, 2 savings; any other value redraws nothing.
	 */
	int subsection = 0;
	/**
	 * Written by startScan or checkIn with the first station found inside the store radius, then
	 * passed to startActionDelay and copied into RedeemCouponTask; it keeps its last value between
	 * actions and is 0 until a store is found.
	 */
	int storeNumber = 0;
	/**
	 * The four totals come from positions 0, 6, 7 and 8 of the wallet payload in displayWallet and
	 * are only read by showSavings.
	 */
	private Double savingsTotal = 0.0;
	private Double savingsThisMonth = 0.0;
	private Integer couponsRedeemed = 0;
	private Integer challengesCompleted = 0;
	/**
	 * Position 9 of the payload; showSavings adds a "cached_wallet_date" entry to each map and
	 * sorts this list in place.
	 */
	private List<HashMap<String, Object>> recentTransactions=null;
	/**
	 * Position 2 of the payload; package-visible because showRewards and its boost buttons search
	 * it by "couponoriginalcoupon" to tie coupons to challenges.
	 */
	List<HashMap<String, Object>> challenges=null;
	private List<HashMap<String, Object>> rewards=null;
	private List<HashMap<String, Object>> deals=null;

	/**
	 * Non-null while a wallet fetch runs; loadWallet starts a new fetch only when it is null, and
	 * GetWalletTask clears it in onPostExecute.
	 */
	private GetWalletTask walletTask;
	/**
	 * Non-null while a redemption runs; redeemCoupon ignores taps until RedeemCouponTask clears it
	 * in onPostExecute.
	 */
	private RedeemCouponTask redeemTask;
	Button savingsButton;
	Button challengesButton;
	Button rewardsButton;
	private TextView savingsCount;
	private TextView challengesCount;
	private TextView rewardsCount;
	/**
	 * Set by startActionDelay and cleared in onCompletion; onCompletion treats a null value as a
	 * response it does not recognize.
	 */
	private RewardsFragment delayFragment;
	private SplashScreenFragment splashFragment;
	LinearLayout contentLayout;
	private RedeemFragment redeemFragment;
	private UiLifecycleHelper lifecycleHelper;
	Tracker tracker;
	ScrollView scroller;
	private LayoutInflater inflater;
	/**
	 * The challenge map currently being acted on; a non-null value blocks further challenge taps
	 * until the flow ends.
	 */
	HashMap<String, Object> pendingAction;

	/**
	 * Reads the value's text and parses it; a missing key parses the default's own text, and a
	 * non-integer yields defaultValue. Example: "3" gives 3, while "3.0" throws inside parseInt
	 * and returns defaultValue.
	 */
	private static int getInt(HashMap<String, Object> parameters, String key,int defaultValue) {
		String result = (parameters.get(key)!=null ?parameters.get(key).toString():""+defaultValue);
		int returnValue = 0;
		try {
			returnValue = Integer.parseInt(result);
		} catch (Exception e) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	/**
	 * Same parsing as getInt with longs; showChallenges passes -1 so an empty CR_ or CA_ slot
	 * reads as -1, while submitPendingAction passes 0 and tests for ids above 0.
	 */
	private static long getLong(HashMap<String, Object> parameters, String key,long defaultValue) {
		String result = (parameters.get(key)!=null ?parameters.get(key).toString():""+defaultValue);
		long returnValue = 0;
		try {
			returnValue = Long.parseLong(result);
		} catch (Exception e) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	/**
	 * Parses the value's text as a double; text that fails to parse, such as "abc", yields
	 * defaultValue.
	 */
	private static double getDouble(HashMap<String, Object> parameters, String key,double defaultValue) {
		String result = (parameters.get(key)!=null ?parameters.get(key).toString():"" + 0.0);
		double returnValue = 0;
		try {
			returnValue = Double.parseDouble(result);
		} catch (Exception e) {
			returnValue = defaultValue;
		}
		return returnValue;
	}

	/**
	 * Returns null for a missing key or null value, otherwise the value's toString, so numeric
	 * JSON values come back as text, e.g. Integer 24 becomes "24".
	 */
	static String getString(HashMap<String, Object> parameters, String key) {
		return (parameters.get(key)==null ?null:parameters.get(key).toString());
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because the show methods inflate rows later, when data arrives, long
		// after this call returns.
		this.inflater = inflater;
		app = (HessApplication)getActivity().getApplication();
		// Inflate the layout for this fragment
		View rootView =
				inflater.inflate(
						R.layout.fragment_section_mywallet,
						container,
						false);
		savingsButton = (Button)rootView.findViewById(R.id.mywallet_savings_btn);
		rewardsButton = (Button)rootView.findViewById(R.id.mywallet_rewards_btn);
		challengesButton = (Button)rootView.findViewById(R.id.mywallet_challenges_btn);
		// Loaded from the app's assets; each show method loads its own copies again for the rows
		// it builds.
		Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");  
		TextView myWalletHeader = (TextView)rootView.findViewById(R.id.mywallet_header_txt);
		myWalletHeader.setTypeface(font);
		myWalletHeader.setTextSize(18);
		TextView rewardsBtnText = (TextView)rootView.findViewById(R.id.mywallet_rewards_btn_text);
		rewardsBtnText.setTypeface(font);
		rewardsBtnText.setTextSize(10);
		TextView challengesBtnText = (TextView)rootView.findViewById(R.id.mywallet_challenges_btn_text);
		challengesBtnText.setTypeface(font);
		challengesBtnText.setTextSize(10);
		TextView savingsBtnText = (TextView)rootView.findViewById(R.id.mywallet_savings_btn_text);
		savingsBtnText.setTypeface(font);
		savingsBtnText.setTextSize(10);
		savingsCount = (TextView)rootView.findViewById(R.id.mywallet_savings_btn_count);
		savingsCount.setTypeface(font);
		savingsCount.setTextSize(27);
		challengesCount = (TextView)rootView.findViewById(R.id.mywallet_challenges_btn_count);
		challengesCount.setTypeface(font);
		challengesCount.setTextSize(27);
		rewardsCount = (TextView)rootView.findViewById(R.id.mywallet_rewards_btn_count);
		rewardsCount.setTypeface(font);
		rewardsCount.setTextSize(27);
		
		savingsButton.setOnClickListener(this);
		rewardsButton.setOnClickListener(this);
		challengesButton.setOnClickListener(this);

		// contentLayout is the single container that every show method clears and refills;
		// scroller wraps it and is scrolled by the boost button.
		contentLayout = (LinearLayout)rootView.findViewById(R.id.mywallet_content);
		scroller = (ScrollView)rootView.findViewById(R.id.scroller);
		if (savedInstanceState != null) {
			// Restore the selected tab from saved state
			int savedTab = savedInstanceState.getInt("subsection");
			RewardsTab.values()[savedTab].applyTo(this);
		} else {
			// The tab's applyTo call is made before any payload exists, so the lists it may draw
			// start empty until onResume supplies data.
			RewardsTab.defaultTab().applyTo(this);
		}
		// the built result is not used
		new DisplayImageOptions.Builder()
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// nothing is saved
	}

	public void showSavings() {
		// Clearing first means repeated calls replace the savings view instead of stacking a
		// second copy.
		contentLayout.removeAllViews();
		Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");  
		Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf");
		View theView = inflater.inflate(R.layout.mywallet_savings_include, contentLayout,false);
		contentLayout.addView(theView);
		TextView toDateLabelTextView = (TextView)theView.findViewById(R.id.to_date_label);
		toDateLabelTextView.setTypeface(regularFont);
		TextView thisMonthLabelTextView = (TextView)theView.findViewById(R.id.this_month_label);
		thisMonthLabelTextView.setTypeface(regularFont);
		TextView couponsRedeemedLabelTextView = (TextView)theView.findViewById(R.id.coupons_redeemed_label);
		couponsRedeemedLabelTextView.setTypeface(regularFont);
		TextView challengesCompletedLabelTextView = (TextView)theView.findViewById(R.id.challenges_completed_label);
		challengesCompletedLabelTextView.setTypeface(regularFont);
		TextView recentTransactionsLabelTextView = (TextView)theView.findViewById(R.id.recent_transactions_label);
		recentTransactionsLabelTextView.setTypeface(boldFont);
		TextView savingsToDateTextView = (TextView)theView.findViewById(R.id.savings_to_date);
		savingsToDateTextView.setTypeface(boldFont);
		TextView savingsThisMonthTextView = (TextView)theView.findViewById(R.id.savings_this_month);
		savingsThisMonthTextView.setTypeface(boldFont);
		TextView couponsRedeemedTextView = (TextView)theView.findViewById(R.id.coupons_redeemed);
		couponsRedeemedTextView.setTypeface(boldFont);
		TextView challengesCompletedTextView = (TextView)theView.findViewById(R.id.challenges_completed);
		challengesCompletedTextView.setTypeface(boldFont);
		savingsToDateTextView.setText("$" + savingsTotal);
		// getCurrencyInstance follows the device's default locale, so the symbol and separators
		// match the phone's settings rather than a fixed dollar format.
		NumberFormat currency = NumberFormat.getCurrencyInstance();
		savingsToDateTextView.setText(currency.format(savingsTotal));
		savingsThisMonthTextView.setText(currency.format(savingsThisMonth));
		couponsRedeemedTextView.setText(""+couponsRedeemed);
		challengesCompletedTextView.setText(""+challengesCompleted);
		// The first pass turns each transaction's "action_date" text into a Date stored under
		// "cached_wallet_date", so the sort and the row loop both read a ready Date.
		if (recentTransactions != null) {
			for (HashMap<String, Object> tx : recentTransactions) {
				String date = getString(tx, "action_date");
				// A missing date is replaced by the current time, which places that transaction at
				// the top of the newest-first order.
				if (date == null) {
					tx.put("cached_wallet_date", new Date());
				} else {
					// The server text is read as month/day/year with a 12-hour clock and AM/PM
					// marker, in GMT; text that does not match falls to the catch and also gets
					// the current time.
					SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);
					f.setTimeZone(TimeZone.getTimeZone("GMT"));
					try {
						Date theDate = f.parse(date);
						tx.put("cached_wallet_date", theDate);
					} catch (ParseException e) {
						tx.put("cached_wallet_date", new Date());
					}
				}
			}
			// Comparing the second date to the first sorts newest first; every map has a Date by
			// now because the loop above always stores one.
			Collections.sort(recentTransactions, new Comparator() {
				
				@Override
				public int compare(Object arg0, Object arg1) {
					HashMap<String, Object> one = (HashMap<String, Object>)arg0;
					HashMap<String, Object> two = (HashMap<String, Object>)arg1;
					Date oneDate, twoDate;
					oneDate = (Date)one.get("cached_wallet_date");
					twoDate = (Date)two.get("cached_wallet_date");
					return twoDate.compareTo(oneDate);
				}
			});
			// Each row is a fresh inflation of the transaction layout showing its retail value and
			// headline with the date underneath.
			for (HashMap<String, Object> tx : recentTransactions) {
				theView = inflater.inflate(R.layout.mywallet_recenttx_item, contentLayout,false);
				TextView desc = (TextView)theView.findViewById(R.id.desc);
				desc.setTypeface(regularFont);
				TextView dollar = (TextView)theView.findViewById(R.id.dollar);
				dollar.setTypeface(boldFont);
				Date date = (Date)tx.get("cached_wallet_date");
				// This formatter has no time zone set, so the GMT-parsed instant is shown in the
				// device's local zone, e.g. with minutes and AM/PM but no seconds.
				SimpleDateFormat df = new SimpleDateFormat("M/d/yyyy h:mm a", Locale.US);
				String dateString = df.format(date) ;
				// "averageretailvalue" is formatted as currency with the same locale formatter
				// used for the totals.
				dollar.setText(currency.format(getDouble(tx,"averageretailvalue",0)));
				desc.setText(getString(tx, "headline") + "\n" + dateString);
				contentLayout.addView(theView);
			}
		}
		// Added last so the note sits below the transaction rows, or directly under the totals
		// when there are none.
		TextView disclaimer = new TextView(getActivity().getApplicationContext());
		disclaimer.setTypeface(regularFont);
		disclaimer.setText("Savings are calculated based on average retail prices.");
		disclaimer.setGravity(Gravity.CENTER_HORIZONTAL);
		contentLayout.addView(disclaimer);
	}

	@Override
	public void onClick(View v) {
		// Each tab button hands its tab to RewardsTab.applyTo; clicks on any other view id fall
		// through the switch and do nothing.
		switch (v.getId()) {
		case R.id.mywallet_rewards_btn:
			RewardsTab.REWARDS.applyTo(this);
			break;
		case R.id.mywallet_challenges_btn:
			RewardsTab.CHALLENGES.applyTo(this);
			break;
		case R.id.mywallet_savings_btn:
			RewardsTab.SAVINGS.applyTo(this);
			break;
		}
	}

	/**
	 * Rebuilds the challenges list, one row per challenge map, choosing the banner, description,
	 * button label, expiry, action counter and friend avatars from the map's fields. Group
	 * challenges (groupsize above 1) pick one of several layouts from the request and offer slots;
	 * single-user challenges show a remaining-actions counter. Each row's button starts the action
	 * flow guarded by pendingAction.
	 */
	public void showChallenges() {
		contentLayout.removeAllViews();
		if (challenges != null) {
			for (final HashMap<String, Object> item : challenges) {			
				final View theView = inflater.inflate(R.layout.mywallet_challenges_item, contentLayout,false);
				ImageView image = (ImageView)theView.findViewById(R.id.mywallet_challenge_image);
				TextView description = (TextView)theView.findViewById(R.id.mywallet_challenge_description);
				TextView actions = (TextView)theView.findViewById(R.id.mywallet_challenge_actions);
				TextView expiration = (TextView)theView.findViewById(R.id.mywallet_challenge_expiration);
				TextView banner = (TextView)theView.findViewById(R.id.mywallet_challenge_banner);
				TextView multicount = (TextView)theView.findViewById(R.id.mywallet_challenge_multicount);
				Button button = (Button)theView.findViewById(R.id.mywallet_challenge_button);
				LinearLayout groupUsers = (LinearLayout)theView.findViewById(R.id.groupUsers);
				final ImageView groupUser1 = (ImageView)theView.findViewById(R.id.mywallet_challenge_groupUser1);
				final ImageView groupUser2 = (ImageView)theView.findViewById(R.id.mywallet_challenge_groupUser2);
				final ImageView groupUser3 = (ImageView)theView.findViewById(R.id.mywallet_challenge_groupUser3);
				// The HTML in "coupondetails" is reduced to plain text; the info icon stays hidden
				// unless some text remains after trimming.
				if (item.containsKey("coupondetails")) {
					String details = item.get("coupondetails").toString();
					details = Html.fromHtml(details).toString().trim();
					if (details.length() > 0) {
						final String finalDetails = details;
						ImageView info = (ImageView)theView.findViewById(R.id.mywallet_challenge_info);
						info.setVisibility(View.VISIBLE);
						info.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The OK button's listener is empty; pressing it simply dismisses
								// the dialog.
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(finalDetails);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
								AlertDialog dialog = builder.create();
								dialog.show();
							}
						});
					}
				}
				Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");  
				Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf");
				banner.setTypeface(boldFont);
				banner.setTextSize(12);
				description.setTypeface(boldFont);
				description.setTextSize(14);
				button.setTypeface(boldFont);
				button.setTextSize(14);

				// The row keeps a reference to its own map so the boost button in showRewards can
				// find this row by identity and scroll to it.
				theView.setTag(item);
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The log string is built but not used by anything below.
						String log = "Challenge Action " + item.toString();
						// Check that there is no action pending.
						if (pendingAction == null) {
							pendingAction = item;
							Button button = (Button)v.findViewById(R.id.mywallet_challenge_button);
							// "SPREAD THE WORD" is set only in the group layouts where the user's
							// own actions are done, so this tap only posts to a social network and
							// then ends the action (postOnly is true).
							if (button.getText().equals("SPREAD THE WORD")) {
								// Network choice: Facebook only posts to Facebook, Twitter only
								// posts to Twitter, both signed in goes to Facebook, and neither
								// clears the lock and asks the user to register.
								if (app.getUserSession().getFacebookUser() == null || app.getUserSession().getTwitterToken() == null) {
									if (app.getUserSession().getFacebookUser() != null) {
										// No twitter
										showFacebookPostDialog(true);
									} else if(app.getUserSession().getTwitterToken() != null) {
										// No Facebook
										showTwitterPostDialog(true);
									} else {
										pendingAction = null;
										Toast.makeText(getActivity(), "Please register with a Facebook or Twitter account to add friends.", Toast.LENGTH_LONG).show();
									}
								} else {
									// Both: Facebook, as loadFriends prefers it
									showFacebookPostDialog(true);
								}
							} else {
								String challengeType = getString(pendingAction, "challengetype");
								String hoursBetweenActions = getString(pendingAction, "hoursbetweenactions");
								// A cooldown applies only when the challenge carries
								// "hoursbetweenactions" and a previous "lastActionDate"; otherwise
								// the action proceeds at once.
								if (hoursBetweenActions != null) {
									// Test to see if last time of action was >= hoursBetweenActions
									String lastActionDate = getString(pendingAction, "lastActionDate");
									if (lastActionDate != null) {
										// The last action time is read as month/day/year with a
										// 12-hour clock and AM/PM marker in UTC.
										SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy hh:mm:ss a");
										sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
										Boolean allowEntry = true;
										try {
											Date trxDate = sdf.parse(lastActionDate);
											int hoursAhead = Integer.parseInt(hoursBetweenActions);
											String testDatelog = "last action date " + trxDate.toString();
											// The cooldown is added in milliseconds; for "24"
											// hours this adds 24 × 60 × 60 × 1000 = 86,400,000 ms
											// to the last action time.
											long newTimeInMillis = trxDate.getTime() + (hoursAhead * 60 * 60 * 1000);
											trxDate.setTime(newTimeInMillis);
											String compareDatelog = "date ahead " + trxDate.toString();
											Date now = new Date();
											String nowlog = "comparison " + trxDate.compareTo(now);
											// Entry is allowed only when the next allowed time is
											// already in the past; a compareTo of 0 or more keeps
											// the user waiting.
											allowEntry = trxDate.compareTo(now) < 0;
											if (!allowEntry) {
												// Disallow until the last time + hoursBetweenActions has passed
												String entryString = "";
												if (challengeType.equals("Promo Code")) {
													entryString = "enter a Promo Code";
												} else if (challengeType.equals("CheckIn")) {
													entryString = "check in";
												} else if (challengeType.equals("Scan")) {
													entryString = "scan";
												}
												// The message names the action and shows the next
												// allowed time in the device's local zone, then the
												// lock is released so the user can pick another
												// challenge.
												String toastMessage = "You may only " + entryString + " once every " + hoursBetweenActions + " hours.  You may " + entryString + " again at " + new SimpleDateFormat("M/d/yyyy h:mm a").format(trxDate) + ".";
												Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
												pendingAction = null;
												return;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								// The challenge type dispatches to a promo-code prompt, a location
								// check-in or a camera scan; each path ends in submitPendingAction
								// on success.
								if (challengeType.equals("Promo Code")) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(null);
									// A plain EditText is shown inside the dialog; its text is
									// compared when OK is pressed.
									final EditText input = new EditText(getActivity());
									builder.setMessage("Enter the Promo Code")
									.setView(input)
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											String promocode =getString(pendingAction,"promocode");
											String plog = "Promo Code:" + promocode + ":" + input.getText();
											// The entered text must equal "promocode" exactly,
											// with the same case and no extra spaces, to count as
											// a success.
											if (input.getText().toString().equals(promocode)) {
												// Success and failure are both reported to analytics
												// before the dialog closes.
												tracker.send(MapBuilder.createEvent("MyWallet", "Promo Code", "Success", null).build());
												submitPendingAction();
												dialog.cancel();
											} else {
												tracker.send(MapBuilder.createEvent("MyWallet", "Promo Code", "Failure", null).build());
												pendingAction = null;
												dialog.cancel();
												Toast.makeText(getActivity(), "The Promo Code was incorrect.", Toast.LENGTH_LONG).show();
											}
										}
									})
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										// Cancel releases the lock so another challenge can be
										// tapped.
										public void onClick(DialogInterface dialog, int id) {
											pendingAction = null;
											dialog.cancel();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								} else if (challengeType.equals("CheckIn")) {
									checkIn();
								} else if (challengeType.equals("Scan")) {
									startScan();
								}
							}
						}
					}
				});
				// This local app shadows the field of the same name for the rest of the row setup.
				HessApplication app = (HessApplication)getActivity().getApplication();
				// "__name" fills the banner; a missing name leaves it blank rather than showing
				// the word null.
				String headline = getString(item, "__name");
				if (headline == null) {
					banner.setText("");
				} else {
					banner.setText(headline);
				}
				// The action counter starts empty and is filled only by the single-user branch
				// below when more than one action is required.
				actions.setText("");
				Object obj = item.get("enddate");
				if (obj != null) {
					try {
						// "enddate" is read in a compact form with a literal T between the date
						// and time parts; the hour field uses a 12-hour pattern. Any parse failure
						// just leaves the expiry blank.
						Date  date = new SimpleDateFormat("yyyyMMdd'T'hhmmss").parse(item.get("enddate").toString());			
						SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
						expiration.setText("Valid until " + sdf.format(date));
					} catch (Exception e) {
						expiration.setText("");
					}
				} else {
					expiration.setText("");
				}

				// Defaults: no counts means 0 of 0 actions, and a missing "groupsize" makes the
				// challenge single-user.
				int actionCount = getInt(item, "actionCount", 0);
				int actionsRequired = getInt(item, "actionsrequired", 0);
				int groupSize = getInt(item, "groupsize", 1);
				// A sweepstakes prize image takes precedence over the coupon's small offer image.
				if (getString(item, "sweepsprizeimage") != null) {
					loadOfferImage(item, image,"sweepsprizeimage");
				} else {
					loadOfferImage(item, image,"couponsmallofferimage");
				}
				String challengeType = getString(item, "challengetype");
				// Group challenges read up to five request slots (CR_ prefix with index 0 to 4)
				// and five offer slots (CA_ prefix) flattened into the map, then choose one of
				// several layouts.
				if (groupSize > 1) {
					int requestFBCount = getInt(item, "requestFBCount", 0);
					int requestTWCount = getInt(item, "requestTWCount", 0);

					int iAccept = getInt(item, "iAccept", 0);
					int requestCount = 0;
					Boolean requestFN1IsFacebook = true;
					long requestFN1FacebookId = 0;
					long requestFN2FacebookId = 0;
					String requestFN1 = null;
					int requests = 0;
					// Each valid request slot overwrites requestFN1FacebookId, requestFN1 and
					// requestFN1IsFacebook, so after the loop they describe the last valid slot;
					// requestCount counts valid slots and requests counts those with a second
					// party.
					for (int i=0;i<5;i++) {
						long id = getLong(item, "CR_ID" + i, -1);
						if (id != -1) { // a valid id is present
							requestFN1FacebookId = getLong(item, "CR_SOCIALID" + i, -1);
							requestFN1 = getString(item,"CR_FN" + i);
							String ln1 = getString(item,"CR_LN" + i);
							long otherSocialId = getLong(item, "CR_OTHERSOCIALID" + i, -1);
							// The shown name becomes first name, a space and the last name's first
							// letter; a missing or empty last name leaves only the first name.
							if (ln1 != null && ln1.length() > 0) {
								requestFN1 += " " + ln1.substring(0, 1);
							}
							String socialType1 = getString(item,"CR_SOCIALTYPE" + i);
							// Only the exact text "facebook" selects the Facebook picture path; a
							// null or any other social type uses the Twitter lookup.
							requestFN1IsFacebook = socialType1 == null || !socialType1.equals("facebook") ? false : true;
							if (otherSocialId != -1) {
								// it has two parts 
								requests++;
								// A second party's id is remembered from the last slot that has
								// one; the joined-request layout shows it as the second avatar.
								requestFN2FacebookId = otherSocialId;
							}
							requestCount++;
						}
					}

					long offeringFN1FacebookId = 0;
					int offeringCount = 0;
					// Offer slots only count who has joined, and the last valid slot's social id
					// becomes the second avatar in the one-joined layout.
					for (int i=0;i<5;i++) {
						long id = getLong(item, "CA_ID" + i, -1);
						if (id != -1) { // a valid id is present
							offeringFN1FacebookId = getLong(item, "CA_SOCIALID" + i, -1);
							String socialType1 = getString(item,"CA_SOCIALTYPE" + i);
							offeringCount++;
						}
					}

					// The layout flags: own actions complete when actionCount equals
					// "actionsrequired" (e.g. 1 of 1), outgoing requests when either count is
					// above 0, and incoming requests split into exactly one or more than one.
					Boolean singleActionWithNeedAll = actionCount == actionsRequired;
					Boolean hasRequestsPending = requestFBCount > 0 || requestTWCount > 0;
					Boolean singleRequest = requestCount == 1;
					Boolean hasOffers = offeringCount > 0;
					Boolean multipleRequests = requestCount > 1;

					// Branches are tested in order and the first match wins. Example: actionCount
					// 0, actionsrequired 1 and one request slot with no second party skip this
					// branch and the next two, then match the single-request branch with requests
					// 0.
					if (!singleActionWithNeedAll && !singleRequest && !multipleRequests) {
						// actions left and no requests received
						description.setText(getString(item,"title"));
						if (challengeType.equals("Promo Code")) {
							button.setText("ENTER PROMO CODE");
						} else if (challengeType.equals("CheckIn")) {
							button.setText("CHECK IN");
						} else if (challengeType.equals("Scan")) {
							button.setText("SCAN");
						}
					} else if (singleActionWithNeedAll && hasRequestsPending && !hasOffers) {
						// actions done, requests sent, nobody has joined yet
						description.setText(getString(item,"title"));
						button.setText("SPREAD THE WORD");
						groupUsers.setVisibility(View.VISIBLE);
						groupUser1.setVisibility(View.VISIBLE);
						// With Facebook requests the user's own picture comes from the Facebook
						// Graph picture address by user id; otherwise the Twitter picture is
						// fetched and applied later through the callback.
						if (requestFBCount > 0) {
							String id = "" + app.getUserSession().getFacebookUserId();
							String pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  
						} else {
							TwitterCallback tw = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  
								}
							};
							// The Twitter lookup is asynchronous, so groupUser1 stays on its
							// layout image until onResult supplies the picture address.
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), app.getUserSession().getTwitterUserId(), tw);
						}
						groupUser2.setVisibility(View.VISIBLE);
						// The question-mark image marks the group places still waiting for a
						// friend.
						groupUser2.setImageResource(R.drawable.challenges_friend_question);
						groupUser3.setVisibility(View.VISIBLE);
						groupUser3.setImageResource(R.drawable.challenges_friend_question);
					} else if (singleActionWithNeedAll && hasRequestsPending && hasOffers) {
						// actions done, requests sent, one friend has joined
						description.setText(getString(item,"title"));
						button.setText("SPREAD THE WORD");
						groupUsers.setVisibility(View.VISIBLE);
						groupUser1.setVisibility(View.VISIBLE);
						groupUser2.setVisibility(View.VISIBLE);
						if (requestFBCount > 0) {
							String id = "" + app.getUserSession().getFacebookUserId();
							String pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  
							// The second avatar is the friend from the last valid offer slot,
							// fetched by that slot's social id.
							id = "" + offeringFN1FacebookId;
							pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser2);  

						} else {
							TwitterCallback tw = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  
								}
							};
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), app.getUserSession().getTwitterUserId(), tw);
							TwitterCallback tw2 = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser2);  
								}
							};
							// The offer slot's social id is passed to the Twitter lookup here,
							// since this branch runs only when there were no Facebook requests.
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), offeringFN1FacebookId, tw2);
						}
						groupUser3.setVisibility(View.VISIBLE);
						groupUser3.setImageResource(R.drawable.challenges_friend_question);
					} else if (!singleActionWithNeedAll && singleRequest && requests == 0) {
						// one request received, waiting for the first acceptor
						String title = getString(item, "groupjoinheadline");
						if (title == null) {
							description.setText("");
						} else {
							description.setText(title);
						}
						if (challengeType.equals("Promo Code")) {
							button.setText("ENTER PROMO CODE");
						} else if (challengeType.equals("CheckIn")) {
							button.setText("CHECK IN");
						} else if (challengeType.equals("Scan")) {
							button.setText("SCAN");
						}
						groupUsers.setVisibility(View.VISIBLE);
						groupUser1.setVisibility(View.VISIBLE);
						// The requester's avatar comes from the last valid request slot, using
						// Facebook or Twitter according to that slot's social type.
						if (requestFN1IsFacebook) {
							String id = "" +requestFN1FacebookId;
							String pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  

						} else {
							TwitterCallback tw2 = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  
								}
							};
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), requestFN1FacebookId, tw2);
						}
						groupUser2.setVisibility(View.VISIBLE);
						groupUser2.setImageResource(R.drawable.challenges_friend_question);
						groupUser3.setVisibility(View.VISIBLE);
						groupUser3.setImageResource(R.drawable.challenges_friend_question);
					} else if (!singleActionWithNeedAll && multipleRequests && requests == 0) {
						// several requests received, none accepted yet
						String title = getString(item, "groupjoinheadline");
						if (title == null) {
							description.setText("");
						} else {
							description.setText(title);
						}
						if (challengeType.equals("Promo Code")) {
							button.setText("ENTER PROMO CODE");
						} else if (challengeType.equals("CheckIn")) {
							button.setText("CHECK IN");
						} else if (challengeType.equals("Scan")) {
							button.setText("SCAN");
						}
						groupUsers.setVisibility(View.VISIBLE);
						groupUser1.setVisibility(View.INVISIBLE);
						groupUser2.setVisibility(View.VISIBLE);
						groupUser3.setVisibility(View.INVISIBLE);
						groupUser2.setImageResource(R.drawable.challenges_multi_request);
						multicount.setVisibility(View.VISIBLE);
						multicount.setText("" + requestCount);
					} 
					else if (singleActionWithNeedAll && !hasRequestsPending && iAccept > 0) {
						// an accepted offer is complete
						String title = "F: " + getString(item, "title");
						String title2 = getString(item, "groupcommentheadline");
						if (title2 == null) {
							description.setText("");
						} else {
							description.setText(title2);
						}
						// The action button is removed because this completed, accepted challenge
						// needs no further action.
						button.setVisibility(View.GONE);
						groupUsers.setVisibility(View.VISIBLE);
						groupUser1.setVisibility(View.VISIBLE);
						// The friend who sent the accepted request appears first and the user
						// second; "acceptedFromID" selects that friend's picture on the matching
						// network.
						String acceptedFromType = getString(item, "acceptedFromType");
						long acceptedFromID = getLong(item,"acceptedFromID", 0);
						if (acceptedFromType.equals("facebook")) {
							String id = "" + app.getUserSession().getFacebookUserId();
							String pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser2);  
							id = "" + acceptedFromID;
							pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser1);
							groupUser2.setVisibility(View.VISIBLE);
						} else {
							TwitterCallback tw2 = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser2);  
								}
							};
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), app.getUserSession().getTwitterUserId(), tw2);
							TwitterCallback tw = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  
								}
							};
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), acceptedFromID, tw);
							groupUser2.setVisibility(View.VISIBLE);
						}
						groupUser3.setVisibility(View.VISIBLE);
						groupUser3.setImageResource(R.drawable.challenges_friend_question);
					}
					else if (!singleActionWithNeedAll && singleRequest && requests > 0) {
						// one request received and accepted by the other side
						String gLog = "G:" + getString(item, "title") + " " + requestFN1FacebookId + " " + requestFN2FacebookId;
						String title = getString(item, "groupjoinheadline");
						if (title == null) {
							description.setText("");
						} else {
							description.setText(title);
						}
						if (challengeType.equals("Promo Code")) {
							button.setText("ENTER PROMO CODE");
						} else if (challengeType.equals("CheckIn")) {
							button.setText("CHECK IN");
						} else if (challengeType.equals("Scan")) {
							button.setText("SCAN");
						}
						groupUsers.setVisibility(View.VISIBLE);
						groupUser1.setVisibility(View.VISIBLE);
						groupUser2.setVisibility(View.VISIBLE);
						// Both avatars use the last request slot's social type, showing the
						// requester and the second party from the last slot that had one.
						if (requestFN1IsFacebook) {
							String id = "" +requestFN1FacebookId;
							String pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  

							id = "" +requestFN2FacebookId;
							pictureURL = "http://graph.facebook.com/" + id + "/picture?type=square";									
							ImageLoader.getInstance().displayImage(pictureURL, groupUser2);  

						} else {
							TwitterCallback tw2 = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser1);  
								}
							};
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), requestFN1FacebookId, tw2);
							TwitterCallback tw = new TwitterCallback() {
								@Override
								public void onResult(String pictureURL) {
									ImageLoader.getInstance().displayImage(pictureURL, groupUser2);  
								}
							};
							TwitterHelper.getProfileImage(getActivity().getApplicationContext(), getActivity(), getResources().getString(R.string.twitter_consumer_key), getResources().getString(R.string.twitter_consumer_secret), requestFN2FacebookId, tw);
						}
						groupUser3.setVisibility(View.VISIBLE);
						groupUser3.setImageResource(R.drawable.challenges_friend_question);

					} 
					else if (!singleActionWithNeedAll && multipleRequests && requests > 0) {
						// several requests received, some accepted
						String title = getString(item, "groupjoinheadline");
						if (title == null) {
							description.setText("");
						} else {
							description.setText(title);
						}
						if (challengeType.equals("Promo Code")) {
							button.setText("ENTER PROMO CODE");
						} else if (challengeType.equals("CheckIn")) {
							button.setText("CHECK IN");
						} else if (challengeType.equals("Scan")) {
							button.setText("SCAN");
						}
						groupUsers.setVisibility(View.VISIBLE);
						groupUser1.setVisibility(View.INVISIBLE);
						groupUser2.setVisibility(View.VISIBLE);
						groupUser3.setVisibility(View.INVISIBLE);
						groupUser2.setImageResource(R.drawable.challenges_multi_request);
						multicount.setVisibility(View.VISIBLE);
						multicount.setText("" + requestCount);
					}
					else if (singleActionWithNeedAll && !hasRequestsPending && iAccept == 0) {
						description.setText(getString(item,"title"));
						if (challengeType.equals("Promo Code")) {
							button.setText("ENTER PROMO CODE");
						} else if (challengeType.equals("CheckIn")) {
							button.setText("CHECK IN");
						} else if (challengeType.equals("Scan")) {
							button.setText("SCAN");
						}
					}
				} else {
					// Single-user challenges label the counter by type, e.g. "Scans" for a scan
					// challenge.
					String remainingLabel = "";
					description.setText(getString(item,"title"));
					if (challengeType.equals("Promo Code")) {
						button.setText("ENTER PROMO CODE");
						remainingLabel = "entries";
					} else if (challengeType.equals("CheckIn")) {
						button.setText("CHECK IN");
						remainingLabel = "Check ins";
					} else if (challengeType.equals("Scan")) {
						button.setText("SCAN");
						remainingLabel = "Scans";
					}
					// The counter appears only when more than one action is needed; for
					// actionsrequired 3 and actionCount 1 it reads "Scans remaining: 2".
					if (actionsRequired > 1) {
						actions.setText(remainingLabel + " remaining: " + (actionsRequired - actionCount));
					}
				}
				// The row is added only after all of its parts are set, so the list shows rows in
				// the same order as challenges.
				contentLayout.addView(theView);
			}
		}
	}

	/**
	 * Pulls the first src="…" value out of an HTML fragment and loads it from the fixed site
	 * prefix. Example: a value containing src="img/offer.png" loads the prefix followed by
	 * img/offer.png. A missing key or a fragment with no src attribute leaves the image view
	 * untouched.
	 */
	private static void loadOfferImage(HashMap<String, Object> item, ImageView imageView, String imageKey) {
		String offerImage = (String)item.get(imageKey);
		if (offerImage != null) {
			String imagePrefix = "src=\"";
			int index2 = offerImage.indexOf(imagePrefix);
			if (index2 >= 0) {
				offerImage = offerImage.substring(index2+imagePrefix.length());
				// The second search starts after the prefix was cut off, so it finds the closing
				// quote of the same attribute.
				index2 = offerImage.indexOf("\"");
				offerImage = offerImage.substring(0,index2);
				offerImage = "http://demosite.fuelmart.example/" + offerImage;
				ImageLoader.getInstance().displayImage(offerImage, imageView);  
			}
		}
	}


	/**
	 * Opens a multi-line text prompt prefilled with the challenge's default tweet and posts it
	 * through TwitterHelper. With postOnly true the action ends after posting; with false a
	 * successful post goes on to loadFriends for Twitter. Cancel, empty text and over-long text
	 * each release the lock.
	 */
	private void showTwitterPostDialog(final boolean postOnly) {
		String defaultTweet = getString(pendingAction, "defaulttwittercontent");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(null);
		final EditText input = new EditText(getActivity());
		input.setHeight(150);
		input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		if (defaultTweet != null) {
			input.setText(defaultTweet);
		}
		builder.setMessage("Enter your Tweet:")
		.setView(input)
		.setCancelable(false)
		.setPositiveButton("Post", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Accepted length is 1 to 139 characters; a 140-character message goes to the next
				// branch and is rejected with a toast.
				if (input.getText().length() > 0 && input.getText().length() < 140) {
					PostStatusCallback tw = new PostStatusCallback() {
						@Override
						public void onResult(Boolean loggedin) {
							// The callback reports whether the user was signed in; only a
							// signed-in post in the non-postOnly flow continues to friend loading,
							// everything else ends the action.
							if (loggedin && !postOnly) {
								loadFriends("twitter");
							} else {
								pendingAction = null;
							}
						}
					};
					TwitterHelper.postStatus(MyWalletSectionFragment.this.getActivity(), getActivity(),
							getResources().getString(R.string.twitter_consumer_key),
							getResources().getString(R.string.twitter_consumer_secret), 
							input.getText().toString(), tw);
				} else if(input.getText().length() > 0) { 
					pendingAction = null;
					Toast.makeText(getActivity(), "Please enter a message shorter than 140 characters.", Toast.LENGTH_SHORT).show();
				} else {
					pendingAction = null;
				}
				// The dialog is closed after every Post outcome, including the rejected ones.
				dialog.cancel();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				pendingAction = null;
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Opens the Facebook feed dialog on the active session, with a fixed name and the challenge's
	 * default text as the description when present. A completed post continues to loadFriends when
	 * postOnly is false; otherwise, and on cancel or any error, the lock is released.
	 */
	void showFacebookPostDialog(final boolean postOnly) {
		String defaultFacebookMessage = getString(pendingAction, "defaultfacebookcontent");
		Bundle params = new Bundle();
		params.putString("name", "New Fuelmart App Boost Request");
		if (defaultFacebookMessage != null) {
			params.putString("description", defaultFacebookMessage);
		}
		WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(getActivity(),
				Session.getActiveSession(),
				params);
		builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values,
					FacebookException error) {
				if (error == null) {
					// A post id in the result is what marks a real post; a completion without one
					// is treated as the user backing out.
					final String postId = values.getString("post_id");
					if (postId != null) {
						if (!postOnly) {
							loadFriends("facebook");
						} else {
							pendingAction = null;
						}
					} else {
						// User clicked the Cancel button
						pendingAction = null;
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
					pendingAction = null;
				} else {
					// Generic, ex: network error
					pendingAction = null;
				}
			}

		});
		WebDialog dialog = builder.build();
		dialog.show();
	}

	/**
	 * Shows a non-cancelable progress dialog while the user session loads the friend list, so the
	 * user cannot start other work meanwhile. A non-empty list starts the server action with those
	 * friends and uniqueID 0; a null or empty list releases the lock with a toast.
	 */
	void loadFriends(final String facebookOrTwitter) {
		final ProgressDialog pd = new ProgressDialog(getActivity(),R.style.MyTheme);
		pd.setCancelable(false);
		pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		pd.show();
		HessApplication app = (HessApplication)getActivity().getApplication();
		FriendsCallback fc = new FriendsCallback() {
			@Override
			public void onFriendsLoaded(List<String> friendsList) {
				// The dialog is dismissed first, in both outcomes of the callback.
				pd.dismiss();
				if (friendsList != null && friendsList.size() > 0) {
					// Call the server for the response if no error
					startActionDelay(storeNumber, facebookOrTwitter, friendsList, 0);
				} else {
					pendingAction = null;
					Toast.makeText(getActivity(), "We were unable to retrieve a list of friends for this account.", Toast.LENGTH_LONG).show();
				}
			}
		};
		app.getUserSession().loadFriends(getActivity(),fc);
	}

	/**
	 * A scan needs a camera, a known location and a station within the store radius. A nearby
	 * station records its store number and starts the scanner for real; with no station near, the
	 * user may choose practice mode instead. Missing camera or location releases the lock with a
	 * toast.
	 */
	void startScan() {
		// Check for at least one camera
		if (Camera.getNumberOfCameras() > 0) {
			Location location = app.gasPriceManager.getLastLocation();
			if (location != null) {
				List<Station> stations = app.gasPriceManager.getStations();
				boolean storeFound = false;
				if (stations != null) {
					for (Station station : stations) {
						// distanceTo returns meters, compared against storeRadiusMeters, which
						// displayWallet sets from payload position 10 or to 500.
						float distance = station.getLocation().distanceTo(app.gasPriceManager.getLastLocation());
						// Stations are checked in list order and the first one inside the radius
						// is used, even if a closer one appears later.
						if (distance < app.storeRadiusMeters) {
							// We found one within the defined distance
							this.storeNumber = station.getStoreNumber();
							// practiceMode is a shared static flag that onActivityResult reads to
							// decide between a share prompt with submission and a thank-you toast.
							PosterizeTour.practiceMode = false;
							startScanner();
							storeFound = true;
							break;
						}
					}
				}
				if (!storeFound) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(null);
					builder.setMessage("There are no stores near your location.  Would you like to try in practice mode?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Practice mode starts the scanner without changing storeNumber, and
							// its result is never submitted.
							PosterizeTour.practiceMode=true;
							startScanner();
							dialog.cancel();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							pendingAction = null;
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			} else {
				pendingAction = null;
				Toast.makeText(getActivity(), "Your location cannot be found and is required to Scan.  Please check Location Services and try again.", Toast.LENGTH_LONG).show();
			}
		} else {
			pendingAction = null;
			Toast.makeText(getActivity(), "This device doesn't support scanning because it doesn't have any cameras.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Logs the scan start and launches the scanning activity with request code 199, which
	 * onActivityResult matches to handle the outcome.
	 */
	private void startScanner() {
		tracker.send(MapBuilder
				.createEvent("MyWallet",     // category
						"Scan",  // action
						"Start",   // label
						null)            // value
						.build()
				);
		Intent intent =  new Intent();
		intent.setClass(getActivity(), VideoPlayback.class);
		startActivityForResult(intent, 199);
	}

	/**
	 * For request code 199, result code 2 means a lost scan, 1 a won scan and any other code a
	 * cancel; each is logged to analytics. Request code 299 only plays the register sound.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 199) {
			if (resultCode == 2) {
				tracker.send(MapBuilder
						.createEvent("MyWallet",     // category
								"Scan",  // action
								"Failure",   // label
								null)            // value
								.build()
						);
				// Real scans offer a share prompt for both wins and losses; practice scans never
				// do.
				if (!PosterizeTour.practiceMode) {
					showSharePrompt(false);
				}
				// The fail message is read, but no branch below shows it.
				String msg = getString(pendingAction, "failmessage");
				if (!PosterizeTour.practiceMode) {
					// the fail message is not shown
					if (msg != null && msg.length() > 0) {
					}
				}
				// A lost scan ends the action without contacting the server.
				pendingAction = null;
			} else if (resultCode == 1) {
				tracker.send(MapBuilder
						.createEvent("MyWallet",     // category
								"Scan",  // action
								"Success",   // label
								null)            // value
								.build()
						);
				if (!PosterizeTour.practiceMode) {
					showSharePrompt(true);
				}
				// A practice win only thanks the user; a real win goes on to submitPendingAction,
				// which keeps the lock until the server answers.
				if (PosterizeTour.practiceMode) {
					pendingAction = null;
					Toast.makeText(getActivity(), "Thanks for playing.  Play at a store next time to win.", Toast.LENGTH_LONG).show();
				} else {
					submitPendingAction();
				}
			} else {
				tracker.send(MapBuilder
						.createEvent("MyWallet",     // category
								"Scan",  // action
								"Cancel",   // label
								null)            // value
								.build()
						);		
				// Cancelled
				pendingAction = null;
			}
		} else if (requestCode == 299) {
			playRegisterSound();
		}
	}

	/**
	 * Offers to share a win or loss using text and image paths from the BundleManager singleton.
	 * The image path is appended to the fixed site prefix before ShareHelper posts it; "No Thanks"
	 * only closes the dialog.
	 */
	private void showSharePrompt(final boolean victory) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final BundleManager bundle = BundleManager.getInstance();
		builder.setMessage(bundle.getSharePrompt());
		DialogInterface.OnClickListener clicker = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ShareHelper gets the lifecycleHelper made in onActivityCreated, so this prompt
				// must appear after that point.
				ShareHelper helper = new ShareHelper(getActivity(), lifecycleHelper);
				helper.setTheme(AlertDialog.THEME_HOLO_DARK);
				String imageURL = "http://demosite.fuelmart.example/";
				if (victory) {
					imageURL += bundle.getWinImageURL();
					helper.share("Posterized!", bundle.getWinText(), "http://www.fuelmart.example/", null, imageURL);
				} else {
					imageURL += bundle.getLossImageURL();
					helper.share("Posterized!", bundle.getLossText(), "http://www.fuelmart.example/", null, imageURL);
				}
			}
		};
		builder.setPositiveButton("Share", clicker);
		DialogInterface.OnClickListener nothanks = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		builder.setNegativeButton("No Thanks", nothanks);
		AlertDialog dialog = builder.create();
		dialog.show();				
	}

	/**
	 * Sends the pending challenge action to the server. Single-user challenges go straight to
	 * startActionDelay. For group challenges the received request slots decide: none starts a
	 * social post and friend selection, one joins that request directly, and several let the user
	 * pick which friend to join.
	 */
	void submitPendingAction() {
		int groupSize = getInt(pendingAction, "groupsize", 1);
		if (groupSize == 1) {
			// just start the action
			startActionDelay(storeNumber, "", new ArrayList<String>(), 0);
		} else {
			// collect the received requests
			List<String> requestLabels = new ArrayList<String>();
			long uniqueID = 0;
			String requestFN1 = null;
			int requests = 0;
			for (int i=0;i<5;i++) {
				// Here a missing slot defaults to 0 and only ids above 0 count, unlike
				// showChallenges, which uses -1 as the empty marker.
				long id = getLong(pendingAction, "CR_ID" + i, 0);
				if (id  > 0) {
					requestFN1 = getString(pendingAction,"CR_FN" + i);
					String ln1 = getString(pendingAction,"CR_LN" + i);
					if (ln1 != null && ln1.length() > 0) {
						// The label appends the last name's first letter directly after the first
						// name, without the space used in showChallenges.
						requestFN1 += ln1.substring(0, 1);
					}
					// "(Needs 1)" marks a request that already has a second party, so one more
					// person completes it; otherwise it needs two.
					if (getLong(pendingAction, "CR_OTHERSOCIALID" + i, 0) > 0) {
						// it has two parts 
						requestLabels.add("(Needs 1) " + requestFN1);
					} else {
						requestLabels.add("(Needs 2) " + requestFN1);
					}
					requests++;
					// After the loop this holds the id of the last valid slot, which is exactly
					// the request used when only one was found.
					uniqueID = id; // last uniqueID
				}
			}
			// With no requests the user must recruit friends: the post dialogs are opened with
			// postOnly false so a successful post leads to loadFriends.
			if (requests == 0) {						
				// no ids found 
				HessApplication app = (HessApplication)getActivity().getApplication();
				if (app.getUserSession().getFacebookUser() == null || app.getUserSession().getTwitterToken() == null) {
					if (app.getUserSession().getFacebookUser() != null){ 
						// No twitter
						showFacebookPostDialog(false);
					} else if (app.getUserSession().getTwitterToken() != null){ 
						// No Facebook
						showTwitterPostDialog(false);
					} else {
						pendingAction = null;
						Toast.makeText(getActivity(), "Please register with a Facebook or Twitter account to add friends.", Toast.LENGTH_LONG).show();
					}
				} else {
					// Both: Facebook, as loadFriends prefers it
					showFacebookPostDialog(false);
				}
			} else if (requests == 1) {
				// One request: join it directly with no friend list.
				startActionDelay(storeNumber, "", new ArrayList<String>(), uniqueID);	
			} else {
				// multiple requests received, ask which one they mean
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
				builder.setTitle("Choose a friend to join:");
				builder.setCancelable(false)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						pendingAction = null;
						dialog.cancel();
					}
				});
				String log = "Names " + requestLabels.toString();
				CharSequence[] labels = new CharSequence[requestLabels.size()];
				labels = requestLabels.toArray(labels);
				builder.setItems(labels, new DialogInterface.OnClickListener() {
					// The tapped position indexes the labels in the order they were added, and is
					// used here as the slot number when reading "CR_ID".
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item
						long uniqueID = getLong(pendingAction, "CR_ID" + which, 0);
						startActionDelay(storeNumber, "", new ArrayList<String>(), uniqueID);	
					}
				});
				AlertDialog alert = builder.create();
				alert.show();					
			}
		}
	}

	/**
	 * The host activity must be a MainActivity, since the cast would fail otherwise.
	 */
	private void playRegisterSound() {
		// the activity's cash sound is the same sound, and releases its player once played
		((MainActivity) getActivity()).playCashSound();
	}

	/**
	 * Checks in at the first station within the store radius: it logs success, records the store
	 * number and submits the action. No nearby store or no location releases the lock with a
	 * toast, and the no-store case is also logged as a failure.
	 */
	void checkIn() {
		HessApplication application = (HessApplication)getActivity().getApplication();
		// Get Location from client
		Location location = application.gasPriceManager.getLastLocation();
		if (location != null) {
			List<Station> stations = application.gasPriceManager.getStations();
			boolean storeFound = false;
			if (stations != null) {
				for (Station station : stations) {
					// Distances are in meters from the last known location, compared with the
					// radius from the wallet payload (500 by default).
					float distance = station.getLocation().distanceTo(application.gasPriceManager.getLastLocation());
					if (distance < application.storeRadiusMeters) {
						// We found one within the defined distance
						tracker.send(MapBuilder
								.createEvent("MyWallet",     // category
										"Check In",  // action
										"Success",   // label
										null)            // value
										.build()
								);	
						this.storeNumber = station.getStoreNumber();
						submitPendingAction();
						storeFound = true;
						break;
					}
				}
			}
			if (!storeFound)  {
				tracker.send(MapBuilder
						.createEvent("MyWallet",     // category
								"Check In",  // action
								"Failure",   // label
								null)            // value
								.build()
						);	
				pendingAction = null;
				Toast.makeText(getActivity(), "There are no stores near your location.  Please go to a store and try again.", Toast.LENGTH_LONG).show();
			}
		} else {
			pendingAction = null;
			Toast.makeText(getActivity(), "Your location cannot be found and is required to Check In.  Please check Location Services and try again.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts a redemption for a reward map unless one is already running, so double taps on the
	 * confirm button create one task. Game coupons, marked by "gamecoupon" equal to "1", also send
	 * a redemption event to analytics.
	 */
	void redeemCoupon(HashMap<String,Object> item) {
		if (redeemTask == null) {
			String coupon = (String)item.get("gamecoupon");
			if (coupon != null && coupon.equals("1")) {
				EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Posterize","Coupon","Redeemed",null).build());
			}
			// The task's fields are set before execute, because doInBackground reads them on the
			// worker thread.
			redeemTask = new RedeemCouponTask();
			redeemTask.storeNumber = storeNumber;
			redeemTask.coupon = item;
			redeemTask.retailValue = getDouble(item,"averageretailvalue",0);
			redeemTask.execute(getActivity().getApplication());
		}
	}

	/**
	 * Redeems one coupon on the server off the main thread, covering the screen with the shared
	 * splash fragment while it runs. On success it refreshes the wallet from the returned payload,
	 * hides the action bar and opens RedeemFragment with the coupon; failures show the server's
	 * message or a generic error.
	 */
	final class RedeemCouponTask extends AsyncTask<Object, Object, Object> {
		private MyWalletSectionFragment fragment;
		private FragmentManager fragmentManager;
		private SplashScreenFragment splashFragment;

		// parameters
		int storeNumber = 0;
		HashMap<String,Object> coupon = null;
		double retailValue = 0;

		/**
		 * The fragment manager is captured on the main thread at construction, so onPreExecute and
		 * onPostExecute can use it without asking the activity again.
		 */
		public RedeemCouponTask() {
			super();
			this.fragment = MyWalletSectionFragment.this;
			fragmentManager = fragment.getActivity().getSupportFragmentManager();
		}

		@Override
		protected void onPreExecute() {
			// An existing splash found by tag is reused, so this task and startActionDelay never
			// add two splash screens at once.
			splashFragment = (SplashScreenFragment) fragmentManager.findFragmentByTag("splashScreen");
			if (splashFragment == null) {
				splashFragment = new SplashScreenFragment();
				fragmentManager.beginTransaction().add(android.R.id.content,  splashFragment, "splashScreen").commit();
			}
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// params[0] must be the Application object, which redeemCoupon passes as the single
			// argument.
			HessApplication app = (HessApplication)params[0];
			return Services.redeem(storeNumber, getString(coupon, "id"), retailValue, app);
		}

		@Override
		protected void onPostExecute(Object result) {
			Response response = (Response)result;
			// The splash is looked up again by tag because another flow may already have removed
			// it; it is removed only while attached.
			splashFragment = (SplashScreenFragment) fragmentManager.findFragmentByTag("splashScreen");
			if (splashFragment != null && splashFragment.isAdded()) {
				fragmentManager.beginTransaction().remove(splashFragment).commit();
				splashFragment = null;
			}
			HashMap<String, Object> localCoupon = this.coupon;
			// The guard is cleared before the response is examined, so a new redemption can start
			// even after a failure.
			redeemTask = null;
			if (response != null) {
				if (response.status == Response.ResponseStatus.SUCCESS) {
					// Redeem
					fragment.displayWallet(response.status, response.details, response.payload, false);
					String log2 = "displaying coupon\n" + localCoupon.toString();
					fragment.getActivity().getActionBar().hide();
					FragmentManager fm = fragment.getActivity().getSupportFragmentManager();
					fragment.redeemFragment = new RedeemFragment();
					Bundle extras = new Bundle();
					// The coupon map is stored as a Serializable argument; RedeemFragment receives
					// it under the key "coupon".
					extras.putSerializable("coupon", localCoupon);
					fragment.redeemFragment.setArguments(extras);
					FragmentTransaction ft = fm.beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// Added over the whole content area and pushed on the back stack, so the back
					// button returns to the wallet.
					ft.add(android.R.id.content, fragment.redeemFragment).addToBackStack(null).commit();
				} else {
					Toast.makeText(fragment.getActivity(), response.details, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.catastrophic_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Rebuilds the rewards tab: first one row per reward coupon, then one row per deal. A reward
	 * row is either a standard coupon or a sweepstakes entry, and gets a boost button when some
	 * challenge names it as "couponoriginalcoupon". Each item is built inside its own try, so an
	 * item that fails to parse is skipped without stopping the rest.
	 */
	public void showRewards()
	{
		contentLayout.removeAllViews();
		if (rewards != null) {
			for (final HashMap<String, Object> item : rewards) {						
				ObjectMapper mapper = new ObjectMapper();
				try {
					mapper.writeValueAsString(item);
					View theView = inflater.inflate(R.layout.mywallet_rewards_item, contentLayout, false);
					ImageView image = (ImageView)theView.findViewById(R.id.mywallet_reward_image);
					TextView description = (TextView)theView.findViewById(R.id.mywallet_reward_description);
					TextView redemptions = (TextView)theView.findViewById(R.id.mywallet_reward_redemptions);
					TextView expiration = (TextView)theView.findViewById(R.id.mywallet_reward_expiration);
					Button couponButton = (Button)theView.findViewById(R.id.mywallet_reward_button);
					Button redeemButton = (Button)theView.findViewById(R.id.mywallet_reward_redeem);		       
					Button boostButton = (Button)theView.findViewById(R.id.mywallet_reward_boost);
					// "details" is HTML reduced to plain text; the info icon is shown only when
					// text remains.
					if (item.containsKey("details")) {
						String details = item.get("details").toString();
						details = Html.fromHtml(details).toString().trim();
						if (details.length() > 0) {
							final String finalDetails = details;
							ImageView info = (ImageView)theView.findViewById(R.id.mywallet_reward_info);
							info.setVisibility(View.VISIBLE);
							info.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setMessage(finalDetails);
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog,
												int which) {
										}
									});
									AlertDialog dialog = builder.create();
									dialog.show();
								}
							});
						}
					}
					Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");  
					Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf");
					description.setTypeface(boldFont);
					description.setTextSize(14);
					couponButton.setTypeface(boldFont);
					couponButton.setTextSize(14);
					redeemButton.setTypeface(boldFont);
					redeemButton.setTextSize(14);
					boostButton.setTypeface(boldFont);
					boostButton.setTextSize(14);

					LinearLayout boostLayout = (LinearLayout)theView.findViewById(R.id.boostLayout);
					// An empty or missing "prizeimage" marks a standard coupon; any other value
					// marks a sweepstakes entry, which hides the coupon button and the redemption
					// counter.
					Object prizeImage = item.get("prizeimage");
					if (prizeImage == null || prizeImage.toString().length() == 0) {
						// STANDARD COUPON
						loadOfferImage(item, image, "smallofferimage"); 
						description.setText(item.get("offerdescription").toString());
					} else {
						// SWEEPSTAKES COUPON
						// Set layout to be Sweeps style
						loadOfferImage(item, image, "prizeimage");
						couponButton.setVisibility(View.GONE);
						redemptions.setVisibility(View.GONE);
						description.setText(item.get("sweepsdescription").toString());
					}
					String redemptionsRemaining = (String)item.get("redemptionsRemaining");
					String allowedRedemptions = (String)item.get("alloweduses");
					// "alloweduses" of "0" means unlimited; any other value shows
					// "redemptionsRemaining" as given. A missing "alloweduses" throws here and the
					// row is skipped.
					if (allowedRedemptions.equals("0")) {
						redemptions.setText("Unlimited redemptions");
					} else {
						redemptions.setText("Redemptions remaining: " + redemptionsRemaining);
					}
					// The row is added only at the end of this try, so a missing or malformed
					// "enddate" drops the whole reward from the list.
					Date expDate = new SimpleDateFormat("yyyyMMdd'T'hhmmss").parse(item.get("enddate").toString());
					expiration.setText("Valid until " + new SimpleDateFormat("M/d/yyyy").format(expDate));
					// When a challenge boosts this coupon, the boost area replaces the coupon
					// button; several matching challenges have the same effect as one.
					if (challenges!=null) {
						for (HashMap challenge : challenges) {
							if (challenge.get("couponoriginalcoupon") != null) {
								String originalId = challenge.get("couponoriginalcoupon").toString();
								if (originalId.equals(item.get("id").toString())) {
									// A challenge boosts this coupon
									boostLayout.setVisibility(View.VISIBLE);
									couponButton.setVisibility(View.GONE);
								}
							}
						}
					}
					couponButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(null);
							// The confirmation states "couponvalidtime" as the number of minutes
							// the shown coupon stays usable; only "Display Coupon" starts the
							// redemption.
							builder.setMessage("Are you sure you are ready to redeem this coupon?  If you click Display Coupon, you will have " + getString(item, "couponvalidtime") + " minutes to present the coupon to the cashier before it is removed from your wallet.")
							.setCancelable(false)
							.setPositiveButton("Display Coupon", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									redeemCoupon(item);
									dialog.cancel();
								}
							})
							.setNegativeButton("Redeem Later", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
					// The redeem button shows the same confirmation and starts the same redemption
					// as the coupon button.
					redeemButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(null);
							builder.setMessage("Are you sure you are ready to redeem this coupon?  If you click Display Coupon, you will have " + getString(item, "couponvalidtime") + " minutes to present the coupon to the cashier before it is removed from your wallet.")
							.setCancelable(false)
							.setPositiveButton("Display Coupon", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									redeemCoupon(item);
									dialog.cancel();
								}
							})
							.setNegativeButton("Redeem Later", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
					// Finds the first challenge that boosts this coupon, logs the boost, switches
					// to the challenges tab and scrolls to that challenge's row.
					boostButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (challenges!=null) {
								for (HashMap<String, Object> challenge : challenges) {
									String originalCoupon = getString(challenge, "couponoriginalcoupon");
									String mainCoupon = getString(item, "id");
									if (originalCoupon != null && originalCoupon.equals(mainCoupon)) {
										tracker.send(MapBuilder
												.createEvent("Coupon",     // category
														"Boost",  // action
														"Boost",   // label
														null)            // value
														.build()
												);
										RewardsTab.CHALLENGES.applyTo(MyWalletSectionFragment.this);
										// Here is the challenge
										// Find it in the contentLayout and update the scroller
										final HashMap<String, Object> finalChallenge = challenge;
										// Posting to the scroller delays the search until after
										// the new rows have been laid out, since getBottom is 0
										// before layout.
										scroller.post(new Runnable() {
											public void run() {
												int scrollerPosition = 0;

												for (int i=0; i<contentLayout.getChildCount(); i++) {
													View child = contentLayout.getChildAt(i);
													// Rows are matched by identity with the tag set in
													// showChallenges, which works because both read the
													// same map objects from the challenges field.
													if (child.getTag() != null && (child.getTag() == finalChallenge)) {
														scrollerPosition = child.getBottom();
														break;
													}
												}
												// The scroll position is the bottom edge of the
												// matched row, or the top of the list when no row
												// matched.
												scroller.scrollTo(0, scrollerPosition);
											}
										});
										break;
									}
								}
							}
						}
					});
					contentLayout.addView(theView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Deals follow the rewards in the same container; a missing "enddate" hides the expiry,
		// while a malformed one skips the row through the catch.
		if (deals != null) {
			for (HashMap<String, Object> item : deals) {						
				try {
					View theView = inflater.inflate(R.layout.mywallet_deals_item, contentLayout, false);
					ImageView image = (ImageView)theView.findViewById(R.id.mywallet_deal_image);
					loadOfferImage(item, image,"smallofferimage");
					TextView description = (TextView)theView.findViewById(R.id.mywallet_deal_description);
					TextView expiration = (TextView)theView.findViewById(R.id.mywallet_deal_expiration);
					Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");  
					description.setTypeface(boldFont);
					description.setTextSize(14);
					description.setText(item.get("offerdescription").toString());
					Object date = item.get("enddate");
					if (date == null) {
						expiration.setVisibility(View.INVISIBLE);
					} else {
						Date expDate = new SimpleDateFormat("yyyyMMdd'T'hhmmss").parse(item.get("enddate").toString());
						expiration.setText("Valid until " + new SimpleDateFormat("M/d/yyyy").format(expDate));
					}
					contentLayout.addView(theView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Unpacks a successful wallet payload into the fields, updates the three header counters and
	 * redraws the current tab. Positions in the payload list: 0 total savings, 2 challenges, 3
	 * rewards, 4 deals, 6 savings this month, 7 coupons redeemed, 8 challenges completed, 9 recent
	 * transactions, and optionally 10 the store radius. showToast controls whether a failure or
	 * empty payload shows the details message.
	 */
	private void displayWallet(Response.ResponseStatus status,String details, Object payload, Boolean showToast) {
		if (status == Response.ResponseStatus.SUCCESS) {
			if (payload != null) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					// convertValue turns the decoded JSON structure into a plain list; nested
					// objects come out as maps, which the later calls convert again into typed
					// lists.
					List<Object> list = mapper.convertValue(payload, new TypeReference<List<Object>>() { });
					savingsTotal = ((Number)list.get(0)).doubleValue();
					savingsThisMonth = ((Number)list.get(6)).doubleValue();
					// Counts are cast to Integer, which matches how Jackson represents small whole
					// JSON numbers.
					couponsRedeemed = (Integer)list.get(7);
					challengesCompleted = (Integer)list.get(8);
					recentTransactions=mapper.convertValue(list.get(9), new TypeReference<List<HashMap<String,Object>>>() { });

					challenges = mapper.convertValue(list.get(2), new TypeReference<List<HashMap<String,Object>>>() { });
					rewards = mapper.convertValue(list.get(3), new TypeReference<List<HashMap<String,Object>>>() { });
					deals = mapper.convertValue(list.get(4), new TypeReference<List<HashMap<String,Object>>>() { });
					HessApplication app = (HessApplication)getActivity().getApplication();
					// The store radius in meters comes from position 10 when present and non-null;
					// otherwise it falls back to 500.
					if (list.size() > 10) {
						Integer timeout = (Integer)list.get(10);
						if (timeout != null) {
							app.storeRadiusMeters = timeout;
						} else {
							app.storeRadiusMeters = 500;
						}
					} else {
						app.storeRadiusMeters = 500;
					}

					// round to whole cents so values like 12.29 are not truncated to 12.28
					long totalCents = Math.round(savingsTotal * 100);
					int dollars = (int)(totalCents / 100);
					int cents = (int)(totalCents % 100);
					// The text is dollars followed directly by two cent digits: 12.29 rounds to
					// 1229 cents and gives "$1229", while 12.05 gives 1205 cents and "$1205" after
					// the zero is inserted.
					String savingsTxt = "$" + dollars+cents;
					if (cents < 10) {
						savingsTxt = "$" + dollars +"0"+ cents;
					}
					SpannableStringBuilder span = new SpannableStringBuilder(savingsTxt);
					// The last two characters, the cents, are raised and shrunk to 35% size so
					// they read as a small superscript after the dollars.
					span.setSpan(new SuperscriptSpan(), savingsTxt.length()-2, savingsTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					span.setSpan(new RelativeSizeSpan(0.35f), savingsTxt.length()-2, savingsTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					savingsCount.setText(span);
					// The badges count challenges and reward coupons only; deals are not included.
					challengesCount.setText(""+challenges.size());
					rewardsCount.setText(""+rewards.size());
					// The redraw follows whichever tab subsection currently names, so fresh data
					// appears without changing the selected tab.
					switch (subsection) {
					case 0:
						showRewards();
						break;
					case 1:
						showChallenges();
						break;
					case 2:
						showSavings();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					String log = "displayWallet parsing exception:" + e.getMessage();
					e.printStackTrace();
				}
			} else {
				// Labels on the tab buttons are cleared along with the message only when showToast
				// is set.
				if (showToast) {
					savingsButton.setText("");
					challengesButton.setText("");
					rewardsButton.setText("");
					Toast.makeText(getActivity(), details, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			if (showToast) {
				Toast.makeText(getActivity(), details, Toast.LENGTH_LONG).show();
				savingsButton.setText("");
				challengesButton.setText("");
				rewardsButton.setText("");
			}
		}
	}

	/**
	 * Each resume records a screen view, then shows wallet data if the user session has data: a
	 * payload left by MainActivity is used once and then cleared, otherwise a fresh fetch starts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		tracker.set(Fields.SCREEN_NAME, "My Wallet");
		tracker.send(MapBuilder
				.createAppView()
				.build()
				);
		HessApplication app = (HessApplication)getActivity().getApplication();
		UserProfile session = app.getUserSession();
		if (session.getSessionData() != null) {
			Object cachedPayload = ((MainActivity) getActivity()).getPendingArg();
			if (cachedPayload != null) {
				// The cached payload is shown without a toast; clearing it afterwards makes the
				// next resume fetch from the server.
				displayWallet(Response.ResponseStatus.SUCCESS, null, cachedPayload, false);
				((MainActivity) getActivity()).clearPendingArg();
			} else {
				loadWallet();
			}
		}
	}

	/**
	 * Starts a background fetch unless one is already in flight; the result arrives through
	 * GetWalletTask.onPostExecute.
	 */
	private void loadWallet()
	{
		if (walletTask == null) {
			walletTask = new GetWalletTask();
			walletTask.execute(getActivity().getApplication());
		}
	}

	/**
	 * Fetches the wallet off the main thread and hands the response to displayWallet with toasts
	 * enabled, or shows the generic error when the service returns null.
	 */
	final class GetWalletTask extends AsyncTask<Object, Object, Object> {
		private MyWalletSectionFragment fragment;

		public GetWalletTask() {
			super();
			this.fragment = MyWalletSectionFragment.this;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// params[0] is the Application object passed by loadWallet.
			HessApplication application = (HessApplication)params[0];
			return Services.getWallet(application);
		}

		@Override
		protected void onPostExecute(Object result) {
			Response response = (Response)result;
			// Clearing the guard first allows the next loadWallet call even if displaying this
			// response fails.
			walletTask = null;
			if (response != null) {
				fragment.displayWallet(response.status, response.details, response.payload, true);
			} else {
				Toast.makeText(fragment.getActivity(), fragment.getResources().getString(R.string.catastrophic_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Starts the server call for pendingAction through a headless fragment found or added under
	 * the tag "walletActionDelay", and covers the screen with the shared splash. If that fragment
	 * already exists, no new fetch starts and only the splash is ensured.
	 */
	private void startActionDelay(int storeNumber, String facebookOrTwitter, List<String> friendIds, long uniqueID)
	{
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		delayFragment = (RewardsFragment)fragmentManager.findFragmentByTag("walletActionDelay");
		if (delayFragment == null) {
			// Create and attach the retained delay fragment
			delayFragment = new RewardsFragment();
			// The listener is set before fetch, so the result is delivered to onCompletion on this
			// fragment.
			delayFragment.setListener(this);
			// fetch receives the current pendingAction map, so the lock must stay set until
			// onCompletion handles the result.
			delayFragment.fetch((HessApplication)getActivity().getApplication(), storeNumber, pendingAction, facebookOrTwitter, friendIds, uniqueID);
			fragmentManager.beginTransaction().add(delayFragment,"walletActionDelay").commit();
		}
		splashFragment = (SplashScreenFragment) fragmentManager.findFragmentByTag("splashScreen");
		if (splashFragment == null) {
			splashFragment = new SplashScreenFragment();
			fragmentManager.beginTransaction().add(android.R.id.content,  splashFragment, "splashScreen").commit();
		}
	}

	/**
	 * Handles the server result of a challenge action: it removes the splash and delay fragments,
	 * then reacts to success, action error, other errors or a null response. Success shows a
	 * congratulation, switches to rewards and plays the register sound when a single-user
	 * challenge is won, and redraws the wallet from the payload.
	 */
	@Override
	public void onCompletion(Response response) {
		if (delayFragment != null) {
			// See if we can remove it
			FragmentManager fragmentManager = MainActivity.instance.getSupportFragmentManager();
			splashFragment = (SplashScreenFragment) fragmentManager.findFragmentByTag("splashScreen");
			if (splashFragment != null) {
				if (splashFragment.isAdded()) {
					fragmentManager.beginTransaction().remove(splashFragment).commit();
				}
				splashFragment = null;
			}
			// Each fragment is removed only while still attached, and the delay reference is
			// cleared so startActionDelay can create a new one.
			if (delayFragment.isAdded()) {
				fragmentManager.beginTransaction().remove(delayFragment).commit();
			}
			delayFragment = null;
			if (response != null) {
				if (response.status == Response.ResponseStatus.SUCCESS) {
					String congratsMessage = "";
					// Group size, type and counts are read from pendingAction before it is cleared
					// below.
					int groupSize = getInt(pendingAction, "groupsize", 1);
					String challengeType = getString(pendingAction, "challengetype");
					if (challengeType.equals("Promo Code")) {
						congratsMessage = "Congrats!  You have entered the correct promo code!";
					} else if (challengeType.equals("CheckIn")) {
						congratsMessage = "Congrats!  You have checked in successfully!";
					} else if (challengeType.equals("Scan")) {
						congratsMessage = "Congrats!  You have completed the scan boost!";
					}
					int actionCount = getInt(pendingAction, "actionCount", 0);
					int actionsRequired = getInt(pendingAction, "actionsrequired", 0);
					String couponHeadline = getString(pendingAction, "couponheadline");
					// A single-user challenge is won when this action reaches the requirement:
					// actionCount 2 and actionsrequired 3 give 3 ≥ 3, so the user wins
					// "couponheadline" or the challenge's own "congratsmessage" when that is
					// non-empty.
					if (groupSize == 1 && (actionCount+1) >= actionsRequired) {
						String longCongratsMessage = congratsMessage + "  You have won " + couponHeadline + ".";	
						String specialCongratsMessage = getString(pendingAction, "congratsmessage");
						if (specialCongratsMessage != null && specialCongratsMessage.length() > 0) {
							longCongratsMessage = specialCongratsMessage;
						}
						congratsMessage = longCongratsMessage;
						RewardsTab.REWARDS.applyTo(this);
						playRegisterSound();
					}
					Toast.makeText(getActivity(), congratsMessage, Toast.LENGTH_LONG).show();
					pendingAction = null; // always clear out the pending action at the point
					// that the wallet is updated
					displayWallet(response.status, response.details, response.payload, true);		
				} else if (response.status == Response.ResponseStatus.ACTIONERROR) {
					pendingAction = null;
					Toast.makeText(getActivity(), response.details, Toast.LENGTH_LONG).show();
					// Refresh the wallet after an action error
					loadWallet();
				} else {
					pendingAction = null;
					Toast.makeText(getActivity(), response.details, Toast.LENGTH_LONG).show();
				}
			} else {
				pendingAction = null;
				Toast.makeText(getActivity(), getResources().getString(R.string.catastrophic_error), Toast.LENGTH_LONG).show();
			}
		} else {
			// Reached when no delay fragment is recorded; the response is not processed and
			// pendingAction is left as it is.
			Log.e("MWSF", "Failed to recognize onCompletion category");
		}
	}

	/**
	 * The no-argument completion is not used by this fragment.
	 */
	@Override
	public void onCompletion() {}

	/**
	 * Creates the Facebook lifecycle helper used by ShareHelper and the analytics tracker. This
	 * runs before onResume, so the tracker is ready for the screen view logged there and for later
	 * click handlers.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The callback only distinguishes opened and closed states and takes no action on either.
		Session.StatusCallback statusCallback = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				// session state changes are not acted on
				if (state.isOpened()) {
				} else if (state.isClosed()) {
				}
			}
		};
		lifecycleHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		tracker = EasyTracker.getInstance(getActivity());
	}

}
