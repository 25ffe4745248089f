/*
 * Shows a screen of links to other apps and websites. onCreate inflates the layout, logs a screen
 * view, and styles the header, titles and buttons with a bold font loaded from assets. It then
 * wires three buttons to store pages through openMarket and two layouts to WebViewActivity. Each
 * tap first sends a Google Analytics event in category "MyAccount", action "More From Acme", with
 * a label naming the target, then opens it.
 */
package com.evdadex.account;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.evdadex.R;
import com.evdadex.WebViewActivity;

public class AccountMoreFromHessActivity extends Activity {

	private Button tractorButton;
	private Button chopperButton;
	private Button racerButton;
	private LinearLayout hessExpressLayout;
	private LinearLayout evdaDexLayout;	
    /**
     * Kept as a field so the click listeners below can send events after onCreate returns.
     */
    private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.account_morefromhess);

        tracker = EasyTracker.getInstance(this);
        tracker.set(Fields.SCREEN_NAME, "More From Acme");
        tracker.send(MapBuilder.createAppView().build());
        
		// Shows the action bar's up arrow.
		getActionBar().setDisplayHomeAsUpEnabled(true);   

		tractorButton = (Button)findViewById(R.id.account_more_download_tractor);
		chopperButton = (Button)findViewById(R.id.account_more_download_chopper);
		racerButton = (Button)findViewById(R.id.account_more_download_racer);
		hessExpressLayout = (LinearLayout)findViewById(R.id.account_more_visit_hessexpress);
		evdaDexLayout = (LinearLayout)findViewById(R.id.account_more_visit_evdadex);

	    // A single bold typeface instance is shared by all the text views styled below.
	    Typeface boldTypeface = Typeface.createFromAsset(getAssets(),"fonts/Montserrat-Bold.ttf");
        TextView headerText = (TextView)findViewById(R.id.account_more_header);
        headerText.setTypeface(boldTypeface);
        headerText.setTextSize(18);
        
        TextView tractorTrekTitle = (TextView)findViewById(R.id.account_more_tractortrek_title);
        tractorTrekTitle.setTypeface(boldTypeface);
        tractorTrekTitle.setTextSize(16);
        tractorButton.setTypeface(boldTypeface);
        tractorButton.setTextSize(14);
        
        TextView chopperTitle = (TextView)findViewById(R.id.account_more_chopper_title);
        chopperTitle.setTypeface(boldTypeface);
        chopperTitle.setTextSize(16);
        chopperButton.setTypeface(boldTypeface);
        chopperButton.setTextSize(14);
        
        TextView racerTitle = (TextView)findViewById(R.id.account_more_racer_title);
        racerTitle.setTypeface(boldTypeface);
        racerTitle.setTextSize(16);
        racerButton.setTypeface(boldTypeface);
        racerButton.setTextSize(14);
        
        TextView visitHessExpress = (TextView)findViewById(R.id.account_more_visit_hessexpress_txt);
        visitHessExpress.setTypeface(boldTypeface);
        visitHessExpress.setTextSize(14);
        TextView visitEvdaDex = (TextView)findViewById(R.id.account_more_visit_evdadex_txt);
        visitEvdaDex.setTypeface(boldTypeface);
        visitEvdaDex.setTextSize(14);       
        
		// A listener is attached only when the layout contains this button.
		if (tractorButton != null) {
			// A final local that the anonymous listener can capture to reach tracker and
			// openMarket.
			final AccountMoreFromHessActivity activity = this;
	        tractorButton.setOnClickListener(new OnClickListener() {
		        public final void onClick(View v) {
		        	// The event is sent before leaving the screen, so it is recorded even if the
		        	// store fails to open.
		        	activity.tracker.send(MapBuilder.createEvent("MyAccount", "More From Acme", "Download Tractor", null).build());
		            // Passes the store package id of the app to show.
		            activity.openMarket("com.lmnl.hesstractortreck");
		        }
		    });
		}
		
		if (chopperButton != null) {
			final AccountMoreFromHessActivity activity = this;
			chopperButton.setOnClickListener(new OnClickListener() {
		        public final void onClick(View v) {
		        	activity.tracker.send(MapBuilder.createEvent("MyAccount", "More From Acme", "Download Chopper", null).build());
		            activity.openMarket("com.hessexpress.hess2012");
		        }
		    });
		}
		
		if (racerButton != null) {
			final AccountMoreFromHessActivity activity = this;
			racerButton.setOnClickListener(new OnClickListener() {
		        public final void onClick(View v) {
		        	activity.tracker.send(MapBuilder.createEvent("MyAccount", "More From Acme", "Download Racer", null).build());
		            activity.openMarket("com.stickystudios.hessracer");
		        }
		    });
		}
		
		if (hessExpressLayout != null) {
			final AccountMoreFromHessActivity activity = this;
			hessExpressLayout.setOnClickListener(new OnClickListener() {
		        public final void onClick(View v) {
		            activity.tracker.send(MapBuilder.createEvent("MyAccount", "More From Acme", "Visit AcmeShop", null).build());
		        	// Opens the site inside the app, passing its address in the "webViewURL"
		        	// extra.
		        	Intent intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("webViewURL", "http://acme-shop.example");
					activity.startActivity(intent);
		        }
		    });
		}
		
		if (evdaDexLayout != null) {
			final AccountMoreFromHessActivity activity = this;
			evdaDexLayout.setOnClickListener(new OnClickListener() {
		        public final void onClick(View v) {
		        	// Same pattern as the shop link, with its own event label and address.
		        	activity.tracker.send(MapBuilder.createEvent("MyAccount", "More From Acme", "Visit AcmeStations", null).build());
		        	Intent intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("webViewURL", "http://acme-stations.example");
					activity.startActivity(intent);
		        }
		    });
		}
	}
	
    public final void openMarket(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
