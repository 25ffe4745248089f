/*
 * Runs the professional-drivers screen: two shortcut buttons start amenity searches in
 * MainActivity with fixed codes, and the submit button looks up a rewards account.
 * RewardsLookupTask fetches the account data through Services, parses it as a JSON tree off the
 * main thread, then follows DataSet, diffgr:diffgram and NewDataSet to show balances from Table1
 * and one inflated row for each entry of Table2. The typeface loaded in onCreateView is shared
 * with the task's rows, and the tracker fetched in onActivityCreated is used by the buttons,
 * onResume and the task.
 */
package com.evdadex.prodrivers;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.MainActivity;
import com.evdadex.R;
import com.evdadex.Services;

import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public final class ProDriversFragment extends Fragment  {
	private LinearLayout transactionHistory;
	private EditText accountNumberField;
	private TextView pointsBalance;
	private TextView showersBalance;
	private TextView recentTxHeader;
	private LinearLayout balancesLayout;
	private ProgressBar loadingProgress;
	private Button largeTruckButton;
	private Button travelPlazaButton;
	private Typeface typeface;
	private Tracker tracker;
	static final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

	public ProDriversFragment() {
	}

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so the click handlers can reach the hosting MainActivity through this instance.
		final ProDriversFragment fragment = this;
		View rootView = layoutInflater.inflate(R.layout.fragment_section_prodrivers, container, false);
		accountNumberField = (EditText) rootView.findViewById(R.id.prodriver_account_number);
		transactionHistory = (LinearLayout) rootView.findViewById(R.id.drivers_transaction_history);
		loadingProgress = (ProgressBar) rootView.findViewById(R.id.drivers_loading_progress);

		pointsBalance = (TextView) rootView.findViewById(R.id.drivers_points_balance);
		showersBalance = (TextView) rootView.findViewById(R.id.drivers_showers_balance);
		balancesLayout = (LinearLayout) rootView.findViewById(R.id.drivers_balances);
		recentTxHeader = (TextView) rootView.findViewById(R.id.recentTxHeader);

		largeTruckButton = (Button) rootView.findViewById(R.id.largeTruckFueling);
		largeTruckButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(MapBuilder.createEvent("ProDrivers", "Search", "Large Truck", null).build());
				MainActivity activity = (MainActivity) fragment.getActivity();
				// The codes passed to searchAmenity are fixed strings; each button also sends its
				// own analytics event first.
				activity.searchAmenity("42");
			}
		});
		travelPlazaButton = (Button) rootView.findViewById(R.id.travelPlaza);
		travelPlazaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tracker.send(MapBuilder.createEvent("ProDrivers", "Search", "Travel Plaza", null).build());
				MainActivity activity = (MainActivity) fragment.getActivity();
				activity.searchAmenity("55");
			}
		});

		Button submitButton = (Button)rootView.findViewById(R.id.prodriver_submit_button);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank or whitespace-only input is rejected with a toast, but the untrimmed text
				// is what gets sent.
				if (accountNumberField.getText().toString().trim().length() == 0) {
					tracker.send(MapBuilder.createEvent("ProDrivers", "GetRewards", "Failure", null).build());
					Toast.makeText(getActivity(), "Account Number is not valid.", Toast.LENGTH_SHORT).show();
				}
				else {
					((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
					// The spinner is hidden again only in onPostExecute.
					loadingProgress.setVisibility(View.VISIBLE);
					new RewardsLookupTask().execute(new String[] { accountNumberField.getText().toString() });
				}
			}
		});

		// Stored in a field because RewardsLookupTask applies it to each transaction row it
		// inflates later.
		this.typeface = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/Montserrat-Bold.ttf");

		TextView header = (TextView) rootView.findViewById(R.id.prodrivers_header_txt);
		header.setTypeface(this.typeface);
		header.setTextSize(18);

		TextView subheader1 = (TextView) rootView.findViewById(R.id.subheader1Text);
		subheader1.setTypeface(this.typeface);
		subheader1.setTextSize(14);

		TextView subheader2 = (TextView) rootView.findViewById(R.id.subheader2Text);
		subheader2.setTypeface(this.typeface);
		subheader2.setTextSize(14);

		TextView balanceHeader = (TextView) rootView.findViewById(R.id.prodriver_balance_header);
		balanceHeader.setTypeface(this.typeface);
		balanceHeader.setTextSize(18);

		TextView pointsTitle = (TextView) rootView.findViewById(R.id.drivers_points_title);
		pointsTitle.setTypeface(this.typeface);
		pointsTitle.setTextSize(10);

		TextView showersTitle = (TextView) rootView.findViewById(R.id.drivers_showers_title);
		showersTitle.setTypeface(this.typeface);
		showersTitle.setTextSize(10);

		recentTxHeader.setTypeface(this.typeface);
		recentTxHeader.setTextSize(16);

		pointsBalance.setTypeface(this.typeface);
		pointsBalance.setTextSize(25);

		showersBalance.setTypeface(this.typeface);
		showersBalance.setTextSize(25);

		submitButton.setTypeface(this.typeface);
		submitButton.setTextSize(16);

		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.tracker = EasyTracker.getInstance(getActivity());
	}

	@Override
	public final void onResume() {
		super.onResume();
		// "&cd" is the analytics screen-name field, the same one the login screen sets through
		// Fields.SCREEN_NAME, so the app view that follows is recorded under this screen.
		tracker.set("&cd", "Professional Drivers");
		this.tracker.send(MapBuilder.createAppView().build());
	}

    /**
     * Non-static inner task; each lookup creates a new instance, because an AsyncTask runs only
     * once.
     */
    final class RewardsLookupTask extends AsyncTask {
    	private ProDriversFragment fragment;

    	/**
    	 * The outer fragment is captured in a field so the result handler can reach its views and
    	 * tracker.
    	 */
    	private RewardsLookupTask() {
    		super();
    		fragment = ProDriversFragment.this;
    	}

        @Override
        protected final Object doInBackground(Object[] args) {
        	// The submit handler passes a String[], so the varargs array arrives as that type and
        	// the cast holds; only the first element, the account number, is used.
        	return fetchResults((String[]) args);
        }

        @Override
        protected final void onPostExecute(Object result) {
        	JsonNode resultNode = (JsonNode) result;
        	// A fragment detached during the request returns before touching views or
        	// getActivity().
        	if (!fragment.isAdded()) {
        		return;
        	}
        	// Earlier rows are cleared first so that repeated lookups do not pile up.
        	fragment.transactionHistory.removeAllViews();
            // A null tree from a failed parse, or a missing level anywhere down to Table1 or
            // Table2, counts as no results.
            if ((resultNode == null) || (resultNode.get("DataSet") == null) || (resultNode.get("DataSet").get("diffgr:diffgram") == null) ||
            		(resultNode.get("DataSet").get("diffgr:diffgram").get("NewDataSet") == null) ||
            		(resultNode.get("DataSet").get("diffgr:diffgram").get("NewDataSet").get("Table1") == null) ||
            		(resultNode.get("DataSet").get("diffgr:diffgram").get("NewDataSet").get("Table2") == null)) {
                fragment.tracker.send(MapBuilder.createEvent("ProDrivers", "GetRewards", "Failure", null).build());
                Toast.makeText(fragment.getActivity(), "No results found for this account.", Toast.LENGTH_LONG).show();
                // The failure branch hides the spinner, the balances and the history header
                // together.
                fragment.loadingProgress.setVisibility(View.GONE);
                fragment.balancesLayout.setVisibility(View.GONE);
                fragment.recentTxHeader.setVisibility(View.GONE);
            } else {
            	fragment.tracker.send(MapBuilder.createEvent("ProDrivers", "GetRewards", "Success", null).build());

            	JsonNode dataTable = resultNode.get("DataSet").get("diffgr:diffgram").get("NewDataSet");
        		JsonNode table1Node = dataTable.get("Table1");

        		fragment.balancesLayout.setVisibility(View.VISIBLE);
        		// Both balances are read from Table1 and rendered through getValueAsText, so
        		// numeric values appear as their text form.
        		fragment.pointsBalance.setText(table1Node.get("PointBalance").getValueAsText());
        		fragment.showersBalance.setText(table1Node.get("ShowerBalance").getValueAsText());

        		JsonNode table2Node = dataTable.get("Table2");
        		Iterator<JsonNode> iter = table2Node.iterator();
    			LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
    			fragment.recentTxHeader.setVisibility(View.VISIBLE);
    			while (iter.hasNext()) {
    				JsonNode node = iter.next();
    				// Passing the parent with attachToRoot false gives the row layout parameters
    				// from the list without adding it; the row is added only at the end of the
    				// try, so a row that throws is never shown.
    				View layout = inflater.inflate(R.layout.prodriver_transaction_item, fragment.transactionHistory, false);
    				TextView description = (TextView) layout.findViewById(R.id.drivers_trans_description);
    				TextView gallonsShowers = (TextView) layout.findViewById(R.id.drivers_gallons_showers);
    				TextView points = (TextView) layout.findViewById(R.id.drivers_points);
    				TextView value = (TextView) layout.findViewById(R.id.drivers_value);

    				description.setTypeface(fragment.typeface);
    				description.setTextSize(12);

    				gallonsShowers.setTypeface(fragment.typeface);
    				gallonsShowers.setTextSize(12);

    				points.setTypeface(fragment.typeface);
    				points.setTextSize(12);

    				value.setTypeface(fragment.typeface);
    				value.setTextSize(12);
					try {
						String isoDate = node.get("TranDateTime").getTextValue();
						// The date is rebuilt by character position: characters 5-7 become the
						// month, 8-10 the day and 0-4 the year, giving MM/dd/yyyy from the leading
						// yyyy-MM-dd part.
						String date = isoDate.substring(5,7)+"/"+isoDate.substring(8, 10)+"/"+isoDate.substring(0, 4);
						description.setText(date+"-"+node.get("TransType").getTextValue());
						points.setText("Points: "+node.get("TranPoints").getTextValue());
						value.setText("Value: $"+node.get("Dollars_redeemed").getTextValue());
						gallonsShowers.setText("Gallons:"+node.get("Gallons").getTextValue()+
								"  Showers:"+node.get("TranShowers").getTextValue());
						fragment.transactionHistory.addView(layout);
					} catch (Exception e) {
						// rows with missing or malformed fields are skipped
					}

    			}
            	// The spinner is hidden only after every row has been handled.
            	fragment.loadingProgress.setVisibility(View.GONE);
            }
        }

        /**
         * Runs on the background thread; any parse exception is logged and leaves the result null,
         * which onPostExecute reports as no results.
         */
        private JsonNode fetchResults(String... args) {
        	String result = Services.fetchDriverRewards(args[0]);
        	ObjectMapper mapper = new ObjectMapper();

        	JsonNode node = null;
        	try {
        		node = mapper.readTree(result);
        	} catch (Exception e) {
        		Log.e("StationApp", e.getMessage(), e);
        	}
        	return node;
        }
    }
}
