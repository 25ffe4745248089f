/*
 * Runs Twitter OAuth sign-in inside a WebView. onCreate builds a twitter4j client from the
 * consumer key and secret in the launching intent and starts RequestTokenTask, whose result loads
 * the authorization page. When that page redirects to the callback scheme, the verifier goes to
 * AccessTokenTask. That task trades it, together with the saved request token, for an access token
 * and writes the token, secret and user id to private preferences. The static helpers read or
 * clear those preferences for the rest of the app.
 */
package com.evdadex.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in through OAuth: gets a request token, shows the authorization page, reads the verifier
 * from the callback URL and trades it for the access token, which is stored. The result is 1 on success.
 * The endpoints are twitter4j's own settings.
 */
public class T4JTwitterLoginActivity extends Activity {

    /**
     * The authorization page redirects here after sign-in; the WebView client catches this URL and
     * never loads it.
     */
    private static final String CALLBACK_URL = "evdadex-twitter://callback";
    private static final String PREFS = "TWITTER_PREFS";

    private Twitter twitter;
    private RequestToken requestToken;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other page, including the sign-in
                // form, as usual.
                if (!url.startsWith(CALLBACK_URL)) {
                    return false;
                }
                // The verifier comes from the callback's query string, and the token exchange runs
                // off the main thread.
                new AccessTokenTask().execute(Uri.parse(url).getQueryParameter("oauth_verifier"));
                return true;
            }
        });
        setContentView(webView);
        final ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
        configurationBuilder.setOAuthConsumerKey(getIntent().getStringExtra("twitter_consumer_key"));
        configurationBuilder.setOAuthConsumerSecret(getIntent().getStringExtra("twitter_consumer_secret"));
        twitter = new TwitterFactory(configurationBuilder.build()).getInstance();
        new RequestTokenTask().execute();
    }

    private class RequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
        @Override
        protected RequestToken doInBackground(Void... params) {
            try {
                // The callback URL is sent with the request, so the authorization page redirects
                // back to it.
                return twitter.getOAuthRequestToken(CALLBACK_URL);
            } catch (TwitterException e) {
                Log.e("T4JTwitterLoginActivity", "Request token failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(RequestToken token) {
            // With no request token there is nothing to authorize, so the activity ends with no
            // result set and the caller sees a cancel.
            if (token == null) {
                finish();
                return;
            }
            // Saved for AccessTokenTask. The callback can only follow the page loaded on the next
            // line, so the field is always set by the time it is read.
            requestToken = token;
            webView.loadUrl(token.getAuthorizationURL());
        }
    }

    private class AccessTokenTask extends AsyncTask<String, Void, AccessToken> {
        @Override
        protected AccessToken doInBackground(String... verifier) {
            try {
                // Needs the same request token the user authorized; the verifier alone is not
                // enough.
                return twitter.getOAuthAccessToken(requestToken, verifier[0]);
            } catch (TwitterException e) {
                Log.e("T4JTwitterLoginActivity", "Access token failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken token) {
            // On failure nothing is stored and the result is left unset.
            if (token != null) {
                // commit writes synchronously, so isConnected and getAccessToken see the new
                // values as soon as this returns.
                prefs(T4JTwitterLoginActivity.this).edit().putString("token", token.getToken())
                        .putString("secret", token.getTokenSecret()).putLong("userId", token.getUserId()).commit();
                setResult(1);
            }
            finish();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isConnected(Context context) {
        // Only the token string decides this; the secret is not checked.
        return getAccessToken(context) != null;
    }

    public static void logout(Context context) {
        // Clears the whole preferences file, so the token, secret and user id go together.
        prefs(context).edit().clear().commit();
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static String getAccessTokenSecret(Context context) {
        return prefs(context).getString("secret", null);
    }
}
