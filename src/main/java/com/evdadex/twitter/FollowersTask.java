/*
 * Fetches one user's follower IDs on a worker thread, then posts a FollowersResult to the
 * activity's UI thread so the callback runs there.
 */
package com.evdadex.twitter;

import android.app.Activity;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;

final class FollowersTask implements Runnable {
    final TwitterHelper.FollowersCallback callback;
    private long userId;
    private Twitter twitter;
    private Activity activity;

    /*package*/ FollowersTask(long userId, Twitter twitter, Activity activity, TwitterHelper.FollowersCallback callback) {
        super();
        this.userId = userId;
        this.twitter = twitter;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        IDs result = null;
        try {
            String rateLimits = "Rate Limits: " + twitter.getRateLimitStatus().toString();

            // A cursor of -1 asks for the first page of follower IDs.
            result = twitter.getFollowersIDs(userId, -1);
            // An absent or empty first page triggers one more request with that page's previous
            // cursor, and that second result is kept as it is.
            if (result.getIDs() == null || result.getIDs().length == 0) {
                result = twitter.getFollowersIDs(userId, result.getPreviousCursor());
            }
        } catch (TwitterException e) {
            e.printStackTrace();
        }
        // This is posted even after a TwitterException, so the callback still runs, receiving
        // null.
        this.activity.runOnUiThread(new FollowersResult(this, result));
    }
}
