/*
 * Sends one status text through the supplied Twitter instance on a worker thread, then posts the
 * outcome to the activity's UI thread as a PostStatusResult.
 */
package com.evdadex.twitter;

import android.app.Activity;

import twitter4j.Twitter;
import twitter4j.TwitterException;

final class PostStatusTask implements Runnable {
    final TwitterHelper.PostStatusCallback callback;
    private Twitter twitter;
    private String status;
    private Activity activity;

    /*package*/ PostStatusTask(Twitter twitter, String status, Activity activity, TwitterHelper.PostStatusCallback callback) {
        super();
        this.twitter = twitter;
        this.status = status;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        boolean result = false;
        try {
            twitter.updateStatus(status);
            // This is reached only if updateStatus returns without throwing, so a TwitterException
            // leaves the result false.
            result = true;
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        this.activity.runOnUiThread(new PostStatusResult(this, result));
    }
}
