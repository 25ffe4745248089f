/*
 * Looks up one user on a worker thread and posts that user's profile image URL to the activity's
 * UI thread as a ProfileImageResult.
 */
package com.evdadex.twitter;

import android.app.Activity;

import twitter4j.Twitter;
import twitter4j.User;

final class ProfileImageTask implements Runnable {
    final TwitterHelper.TwitterCallback callback;
    private Twitter twitter;
    private long userId;
    private Activity activity;

    /*package*/ ProfileImageTask(Twitter twitter, long userId, Activity activity, TwitterHelper.TwitterCallback callback) {
        super();
        this.twitter = twitter;
        this.userId = userId;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String result = null;
        try {
            User user = twitter.showUser(this.userId);
            result = user.getProfileImageURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity.runOnUiThread(new ProfileImageResult(this, result));
    }
}
