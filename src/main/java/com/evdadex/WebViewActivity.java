/*
 * Shows a single URL, passed in the intent extra named by URL, in a JavaScript-enabled WebView and
 * closes itself as soon as it is paused.
 */
package com.evdadex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebViewActivity extends Activity {
	private WebView webView;
	public static final String URL = "webViewURL";
	@SuppressLint("SetJavaScriptEnabled") @Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		// Did we come from the push notification system?
		if (getIntent().getBooleanExtra("staged", false)) {
			// Runs only when the intent carries staged set to true; it removes StagedWebView from
			// the HESS_PREFS preferences, and commit writes the change synchronously.
			SharedPreferences prefs = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("StagedWebView");
			edit.commit();
		}

		webView = (WebView) findViewById(R.id.pushWebView);
		WebSettings webSettings = webView.getSettings();
		
		webSettings.setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra(URL);
		webView.loadUrl(url);
		
	}
	@Override
	public void onPause() {
		super.onPause();
		// Finishing on every pause means leaving this screen, even briefly, destroys it, so it is
		// never resumed later.
		finish();
	}
}
