package com.evdadex.twitter;

import android.app.Activity;
import android.content.Context;

import twitter4j.IDs;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Every request method builds a fresh Twitter instance from the given consumer key and secret plus
 * the access token and secret read through getAccessToken and getAccessTokenSecret. Only getUserId blocks
 * its caller.
 */
public class TwitterHelper {
    /**
     * A callback that's done with a String (either the ProfileImageUrl, or null if it isn't available)
     */
    public static abstract class TwitterCallback {
        public abstract void onResult(String result);
    }

    /**
     * Gets the profile image of the given user ID (or null if not available)
     */
    public static void getProfileImage(Context context, Activity activity, String consumerKey, String consumerSecret, long twitterUserId, TwitterCallback callback) {
        // When isConnected(context) is false, no thread starts and the callback gets
        // null at once, on the calling thread.
        if (T4JTwitterLoginActivity.isConnected(context)) {
            final ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
            configurationBuilder.setOAuthConsumerKey(consumerKey);
            configurationBuilder.setOAuthConsumerSecret(consumerSecret);
            configurationBuilder.setOAuthAccessToken(T4JTwitterLoginActivity.getAccessToken(context));
            configurationBuilder.setOAuthAccessTokenSecret(T4JTwitterLoginActivity.getAccessTokenSecret(context));
            Configuration configuration = configurationBuilder.build();
            final Twitter twitter = new TwitterFactory(configuration).getInstance();
            Runnable task = new ProfileImageTask(twitter, twitterUserId, activity, callback);
            // Each call starts its own thread, with no pooling or cancellation. The result comes
            // back through activity.runOnUiThread.
            new Thread(task).start();
        } else {
            callback.onResult(null);
        }
    }

    /**
     * Returns the Twitter user ID of the currently logged in user
     */
    public static long getUserId(Context context, String consumerKey, String consumerSecret) {
        // 0 stays the result when isConnected(context) is false or getId() throws, so callers should treat 0
        // as no result.
        long result = 0;

        if (T4JTwitterLoginActivity.isConnected(context)) {
            final ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
            configurationBuilder.setOAuthConsumerKey(consumerKey);
            configurationBuilder.setOAuthConsumerSecret(consumerSecret);
            configurationBuilder.setOAuthAccessToken(T4JTwitterLoginActivity.getAccessToken(context));
            configurationBuilder.setOAuthAccessTokenSecret(T4JTwitterLoginActivity.getAccessTokenSecret(context));
            final Configuration configuration = configurationBuilder.build();
            final Twitter twitter = new TwitterFactory(configuration).getInstance();

            try {
                // This request runs on the calling thread and blocks until it completes.
                result = twitter.getId();
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * A callback that's done with the follower IDs (or null if not available)
     */
    public static abstract class FollowersCallback {
        public abstract void onResult(IDs result);
    }

    /**
     * Retrieves the followers of the given Twitter User ID.
     */
    public static void getFollowers(Context context, final Activity activity, String consumerKey, String consumerSecret, long twitterUserId, final FollowersCallback callback) {
        // This works like getProfileImage. On the else branch, null is delivered synchronously,
        // meaning the followers are not available.
        if (T4JTwitterLoginActivity.isConnected(context)) {
            final ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
            configurationBuilder.setOAuthConsumerKey(consumerKey);
            configurationBuilder.setOAuthConsumerSecret(consumerSecret);
            configurationBuilder.setOAuthAccessToken(T4JTwitterLoginActivity.getAccessToken(context));
            configurationBuilder.setOAuthAccessTokenSecret(T4JTwitterLoginActivity.getAccessTokenSecret(context));
            Configuration configuration = configurationBuilder.build();
            final Twitter twitter = new TwitterFactory(configuration).getInstance();
            Runnable task = new FollowersTask(twitterUserId, twitter, activity, callback);
            new Thread(task).start();
        } else {
            callback.onResult(null);
        }
    }

    /**
     * A callback that's done with a boolean result (success or not)
     */
    public static abstract class PostStatusCallback {
        public abstract void onResult(Boolean result);
    }

    /**
     * Sets Twitter correct credentials before sending an update to Twitter with the given status message
     */
    public static void postStatus(Context context, Activity activity, String consumerKey, String consumerSecret, String statusMessage, PostStatusCallback callback) {
        // Here failure is reported as false rather than null, and it comes synchronously when
        // isConnected(context) is false.
        if(T4JTwitterLoginActivity.isConnected(context)) {
            final ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
            configurationBuilder.setOAuthConsumerKey(consumerKey);
            configurationBuilder.setOAuthConsumerSecret(consumerSecret);
            configurationBuilder.setOAuthAccessToken(T4JTwitterLoginActivity.getAccessToken(context));
            configurationBuilder.setOAuthAccessTokenSecret(T4JTwitterLoginActivity.getAccessTokenSecret(context));
            Configuration configuration = configurationBuilder.build();
            final Twitter twitter = new TwitterFactory(configuration).getInstance();
            // The status text goes to updateStatus unchanged; this method does not check its
            // length or emptiness.
            Runnable task = new PostStatusTask(twitter, statusMessage, activity, callback);
            new Thread(task).start();
        } else {
            callback.onResult(false);
        }
    }
}
