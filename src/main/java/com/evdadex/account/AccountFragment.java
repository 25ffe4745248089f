/*
 * Builds the account screen and fills it in stages. onCreateView inflates the layout, wires each
 * menu row to start an activity, and shows the user's own picture from Facebook or Twitter. It
 * then asks the user session for friend ids, and only once they arrive does DataLoadTask fetch
 * messages and active friends off the main thread. When the task finishes it drops deleted
 * messages, fills the friends tray with one picture per active friend and refreshes the unread
 * badge. The fields messages, activeFriends and friendIds are shared: the callbacks write them,
 * and the messages click handler and the badge read them. The tracker is set in onActivityCreated
 * before onResume or a lottery click uses it.
 */
package com.evdadex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evdadex.HessApplication;
import com.evdadex.R;
import com.evdadex.Services;
import com.evdadex.UserProfile;
import com.evdadex.WebViewActivity;
import com.evdadex.model.Response;
import com.evdadex.twitter.TwitterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AccountFragment
        extends Fragment {

    // application
    HessApplication app;

    // menu buttons
    private RelativeLayout messagesLayout;
    /**
     * Menu rows found in onCreateView; any that the layout lacks keep no click listener.
     */
    private LinearLayout lotteryLayout;
    private LinearLayout feedbackLayout;
    private LinearLayout moreFromHessLayout;

    // friends tray
    private LinearLayout friendsTray;
    /**
     * Receives one ImageView per active friend when DataLoadTask completes.
     */
    private LinearLayout friendsView;
    /**
     * Shows the user's own picture, filled by ImageLoader from a Facebook or Twitter URL.
     */
    ImageView userImage;

    /**
     * Stays visible until DataLoadTask gets a non-null response while the fragment is still added.
     */
    private ProgressBar friendsProgress;

    // tracker
    private Tracker tracker;
    /**
     * Both are restyled with the bold font at the end of onCreateView without a null check, so the
     * layout must contain them.
     */
    private TextView manageButton;
    private TextView welcomeText;

    // context
    private Context context;

    // unaddressed messages
    List<HashMap<String, String>> messages;

    // active friends
    List<String> activeFriends;

    // loaded friend ids
    List<String> friendIds;

    /**
     * Loads the messages and active friends in the background.
     */
    final class DataLoadTask extends AsyncTask<String, Void, Object> {

        /**
         * Holds the same instance as AccountFragment.this, so the task's callbacks reach the
         * fragment's fields and views.
         */
        private AccountFragment fragment;

        /**
         * Private, so only code in this file creates the task; here that is the friends-loaded
         * callback once friendIds is set.
         */
        private DataLoadTask() {

            super();
            fragment = AccountFragment.this;
        }

        /**
         * Ignores its parameters and sends the session's provider, the friend ids and the
         * application to Services.getMessages; the returned object arrives in onPostExecute on the
         * main thread.
         */
        @Override
        protected final Object doInBackground(final String[] parameters) {

            return Services.getMessages(fragment.app.getUserSession().getProvider(),
                    fragment.friendIds,
                    fragment.app);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // A null result skips everything below, so the spinner keeps spinning and the badge is
            // not refreshed.
            final Response response = (Response) result;
            // The fragment may have been detached while the request ran, and then its views and
            // resources must not be touched.
            if (fragment.isAdded() && response != null) {

                // On any other status, messages and activeFriends keep their earlier values (null
                // on the first run), so the tray below falls to the no-friends branch.
                if (response.status == Response.ResponseStatus.SUCCESS) {
                    // The payload is read as a list whose element 0 is the message maps and
                    // element 1 is the active friend ids.
                    final ArrayList<Object> payload = (ArrayList<Object>) response.payload;

                    // find the unaddressed messages
                    fragment.messages = (List<HashMap<String, String>>) payload.get(0);
                    int messageCount = fragment.messages.size();

                    // find active friends
                    fragment.activeFriends = (List<String>) payload.get(1);
                    int friendCount = fragment.activeFriends.size();
                    // Null means no deletions are recorded in the session, and the filter is
                    // skipped.
                    boolean hasDeletedIds = fragment.app.getUserSession().deletedMessageIds != null;
                    if (hasDeletedIds) {

                        // drop messages the user deleted
                        final Iterator<HashMap<String, String>> iterator = fragment.messages.iterator();
                        while (iterator.hasNext()) {

                            final HashMap<String, String> message = iterator.next();
                            final String messageId = message.get("id");
                            final boolean contains = fragment.app.getUserSession().deletedMessageIds.contains(messageId);
                            if (contains == true) {
                                iterator.remove();
                            }
                        }
                    }
                }
                // Runs whether or not the status was SUCCESS, so the tray reflects whatever
                // activeFriends holds at this point.
                final boolean added = fragment.isAdded();
                if (added) {

                    // When both accounts are linked, Facebook wins for every friend picture below.
                    final boolean hasFacebook = fragment.app.getUserSession().getFacebookUser() != null;
                    final boolean hasTwitter = fragment.app.getUserSession().getTwitterToken() != null;
                    // A null list and an empty list both count as having no active friends.
                    boolean hasActiveFriends = fragment.activeFriends != null;
                    if (hasActiveFriends) {
                        hasActiveFriends = fragment.activeFriends.size() > 0;
                    }
                    if (hasActiveFriends) {

                        fragment.friendsTray.setBackgroundResource(R.drawable.account_friend_tray);
                        int index = 0;
                        // Walks activeFriends by index until the index reaches its size; null ids
                        // get no picture but still advance the index.
                        while (true) {

                            final int count = fragment.activeFriends.size();
                            if (index < count) {

                                final String friendId = fragment.activeFriends.get(index);
                                if (friendId != null) {

                                    // Uses the context saved in onCreateView, because the task can
                                    // finish long after that method returned.
                                    final ImageView imageView = new ImageView(fragment.context);
                                    imageView.setImageResource(R.drawable.challenges_friend_icon);
                                    // Fixed 150 by 150 pixels; the placeholder icon shows until
                                    // the loader replaces it.
                                    final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(150, 150);
                                    imageView.setLayoutParams(layoutParams);
                                    imageView.setPadding(5, 0, 5, 0);
                                    imageView.setAdjustViewBounds(true);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    fragment.friendsView.addView(imageView);
                                    if (hasFacebook == true) {

                                        // get the url
                                        final String pictureUrl = "http://graph.facebook.com/" + friendId + "/picture?type=square";

                                        // set the image
                                        final ImageLoader imageLoader = ImageLoader.getInstance();
                                        imageLoader.displayImage(pictureUrl, imageView);
                                    } else {
                                        if (hasTwitter) {
                                            // For Twitter, friend ids must be numeric, because
                                            // Long.parseLong throws NumberFormatException
                                            // otherwise.
                                            final long userId = Long.parseLong(friendId);

                                            // get the url and set the image
                                            TwitterHelper.getProfileImage(
                                                    fragment.getActivity().getApplicationContext(),
                                                    fragment.getActivity(),
                                                    fragment.getResources().getString(R.string.twitter_consumer_key),
                                                    fragment.getResources().getString(R.string.twitter_consumer_secret),
                                                    userId,
                                                    new TwitterHelper.TwitterCallback() {
                                                        // The callback closes over this particular
                                                        // imageView, so each picture lands in its own slot
                                                        // whatever order the lookups finish in.
                                                        @Override
                                                        public void onResult(String twitterUrl) {
                                                            final ImageLoader imageLoader = ImageLoader.getInstance();
                                                            imageLoader.displayImage(twitterUrl, imageView);
                                                        }
                                                    }
                                            );
                                        }
                                    }
                                }

                                // Incremented after every entry, including null ids, so the loop
                                // always reaches the end of the list.
                                ++index;
                            } else {
                                break;
                            }

                        }

                    } else {

                        // With no active friends, the tray switches background and shows text in
                        // place of pictures.
                        fragment.friendsTray.setBackgroundResource(R.drawable.account_friend_tray_no_social);
                        final TextView friendsText = (TextView) fragment.friendsTray.findViewById(R.id.account_active_friends_text);
                        final boolean noFacebook = hasFacebook != true;
                        final boolean noTwitter = !hasTwitter;

                        // No Facebook and no Twitter gives the no-friends text; a linked account
                        // with no active friends gives the active-friends text. Example: Twitter
                        // linked, empty list, shows account_active_friends.
                        if (noFacebook && noTwitter == true) {
                            friendsText.setText(fragment.getResources().getString(R.string.account_no_friends));
                        } else {
                            final boolean stillAdded = fragment.isAdded();
                            if (stillAdded) {
                                friendsText.setText(fragment.getResources().getString(R.string.account_active_friends));
                            }
                        }
                    }

                    // hide the loading spinner
                    fragment.friendsProgress.setVisibility(View.GONE);

                    // The messages list may just have been replaced and filtered, so the badge
                    // count is recomputed here.
                    fragment.updateNotificationBadge();
                }
            }

        }
    }

    /**
     * Creates a new fragment.
     */
    public AccountFragment() {

        // base
        super();
    }

    /**
     * Looks up all views first, then attaches listeners, starts the profile picture and friends
     * loads, and styles the text last. The friends load is asynchronous, so this method returns
     * before any message data exists.
     */
    @Override
    public final View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        // inflate the layout in the container view
        final View account = inflater.inflate(
                R.layout.fragment_section_account,
                container, false);

        // context
        // This context is kept for building the friend tray ImageViews after the task finishes.
        context = account.getContext();

        // application
        // The application class must be HessApplication, or this cast throws.
        app = (HessApplication) this.getActivity().getApplication();

        // user image
        userImage = (ImageView) account.findViewById(R.id.account_user_image);

        // friends tray
        friendsTray = (LinearLayout) account.findViewById(R.id.account_friends_tray);
        friendsView = (LinearLayout) account.findViewById(R.id.account_friends_view);

        // menu buttons
        messagesLayout = (RelativeLayout) account.findViewById(R.id.account_messages_layout);
        lotteryLayout = (LinearLayout) account.findViewById(R.id.account_lottery_layout);
        feedbackLayout = (LinearLayout) account.findViewById(R.id.account_feedback_layout);
        moreFromHessLayout = (LinearLayout) account.findViewById(R.id.account_morefromhess_layout);

        // manage button and welcome text
        manageButton = (TextView) account.findViewById(R.id.account_manage_btn);
        welcomeText = (TextView) account.findViewById(R.id.myaccount_welcome_text);

        // loading spinner
        friendsProgress = (ProgressBar) account.findViewById(R.id.account_friends_view_progress);

        // set welcome text
        if (welcomeText != null) {
            final String name = app.getUserSession().getFirstName();
            welcomeText.setText("Hello " + name + "!");
        }

        // messages event listener
        if (messagesLayout != null) {
            // Builds the intent at click time, so it carries whatever messages holds at that
            // moment.
            messagesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // switch to the message activity
                    final Intent messageIntent = new Intent(getActivity(), AccountMessagesActivity.class);

                    // add the list of message data, if it has been loaded
                    final List<HashMap<String, String>> loadedMessages = messages;
                    // messages stays null until DataLoadTask succeeds, and then the activity
                    // starts with no message extras.
                    if (loadedMessages != null) {
                        for (int x = 0; x < loadedMessages.size(); x++) {
                            // Each message map goes in its own Serializable extra with an indexed
                            // key. Example: three messages give MESSAGES_0, MESSAGES_1 and
                            // MESSAGES_2.
                            messageIntent.putExtra(
                                    "MESSAGES_" + x,
                                    loadedMessages.get(x));
                        }
                    }

                    getActivity().startActivity(messageIntent);
                }
            });
        }

        // lottery event listener
        if (lotteryLayout != null) {
            // tracker is assigned in onActivityCreated, which runs before the user can click this
            // view.
            lotteryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // track
                    tracker.send(
                            MapBuilder
                                    .createEvent("MyAccount", "Lottery", "Click", null)
                                    .build()
                    );

                    // switch to the web view
                    final Intent web = new Intent(getActivity(), WebViewActivity.class);

                    // add the lottery url
                    web.putExtra("webViewURL", "http://prizeclub.example/station");

                    // The URL travels under the webViewURL extra key.
                    getActivity().startActivity(web);
                }
            });
        }

        // feedback event listener
        if (feedbackLayout != null) {
            // The feedback, more and manage rows below each start their activity with no extras.
            feedbackLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // switch to the feedback activity
                    Intent feedback = new Intent(getActivity(), AccountFeedbackActivity.class);
                    getActivity().startActivity(feedback);
                }
            });
        }

        // more from hess event listener
        if (moreFromHessLayout != null) {
            moreFromHessLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // switch to the more from hess activity
                    Intent more = new Intent(getActivity(), AccountMoreFromHessActivity.class);
                    getActivity().startActivity(more);
                }
            });
        }

        // manage button event listener
        if (manageButton != null) {
            manageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // switch to the manage activity
                    Intent manage = new Intent(getActivity(), AccountManageActivity.class);
                    getActivity().startActivity(manage);
                }
            });
        }

        // does the user have a fb or twitter token
        final boolean hasFacebook = app.getUserSession().getFacebookUser() != null;
        final boolean hasTwitter = app.getUserSession().getTwitterToken() != null;
        // The user's own picture follows the same rule as the friends: Facebook first, Twitter
        // only when no Facebook user is set.
        if (hasFacebook == true) {

            // fire off a profile image request
            final String profileImageUrl = "http://graph.facebook.com/" + app.getUserSession().getFacebookUserId() + "/picture?type=large";
            final ImageLoader imageLoader = ImageLoader.getInstance();
            // The large size is requested for the user's own picture, unlike the square tray
            // pictures.
            imageLoader.displayImage(profileImageUrl, userImage);
        } else {

            if (hasTwitter == true) {

                // get the user's twitter profile image url
                final Activity activity = getActivity();
                final Context applicationContext = getActivity().getApplicationContext();
                final String twitterConsumerKey = getResources().getString(R.string.twitter_consumer_key);
                final String twitterConsumerSecret = getResources().getString(R.string.twitter_consumer_secret);
                final long twitterUserId = app.getUserSession().getTwitterUserId();
                // TwitterHelper receives both the application context and the activity, plus the
                // consumer key pair from string resources, to resolve the picture URL for this
                // numeric user id.
                TwitterHelper.getProfileImage(applicationContext, activity,
                        twitterConsumerKey, twitterConsumerSecret,
                        twitterUserId, new TwitterHelper.TwitterCallback() {
                            @Override
                            public void onResult(String twitterUrl) {

                                // load the image using the twitter url
                                final ImageLoader imageLoader = ImageLoader.getInstance();
                                // Loads into the userImage field when the URL arrives.
                                imageLoader.displayImage(twitterUrl, userImage);
                            }
                        }
                );
            }
        }

        // load the friends list
        final AccountFragment fragment = AccountFragment.this;
        // The message request depends on the friend ids, so the task is created only inside this
        // callback, after friendIds is stored.
        app.getUserSession().loadFriends(fragment.getActivity(), new UserProfile.FriendsCallback() {
            @Override
            public void onFriendsLoaded(List<String> friendIds) {

                // save
                fragment.friendIds = friendIds;

                // now run the message task
                final AccountFragment.DataLoadTask task = new AccountFragment.DataLoadTask();
                // The empty-string argument is ignored by doInBackground.
                task.execute("");
            }
        });

        // custom fonts
        // welcome title
        final String montserratFontAssetName = "fonts/Montserrat-Bold.ttf";
        final AssetManager assets = getActivity().getAssets();
        // Loaded from the app's assets each time the view is created; a missing asset makes
        // createFromAsset fail.
        final Typeface boldTypeface = Typeface.createFromAsset(assets, montserratFontAssetName);
        welcomeText.setTypeface(boldTypeface);
        // setTextSize with one argument uses scaled pixels (sp).
        welcomeText.setTextSize(18);

        // welcome manage button
        manageButton.setTypeface(boldTypeface);
        manageButton.setTextSize(11);

        // active friends text
        final TextView friendsText = (TextView) account.findViewById(R.id.account_active_friends_text);
        friendsText.setTypeface(boldTypeface);
        friendsText.setTextSize(16);

        // welcome menu item messages
        final TextView mitem = (TextView) account.findViewById(R.id.account_messages_btn_txt);
        mitem.setTypeface(boldTypeface);
        mitem.setTextSize(16);

        // welcome menu item lottery
        final TextView lot = (TextView) account.findViewById(R.id.account_lottery_btn_txt);
        lot.setTypeface(boldTypeface);
        lot.setTextSize(16);

        // welcome menu item feedback
        final TextView feed = (TextView) account.findViewById(R.id.account_feedback_btn_txt);
        feed.setTypeface(boldTypeface);
        feed.setTextSize(16);

        // welcome menu item morefromhess
        final TextView more = (TextView) account.findViewById(R.id.account_more_btn_txt);
        more.setTypeface(boldTypeface);
        more.setTextSize(16);

        return account;
    }

    /**
     * The tracker is fetched here rather than in onCreateView, and onResume and the lottery
     * handler depend on it being set.
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {

        // call the base onActivityCreated
        super.onActivityCreated(savedInstanceState);

        // get an analytics tracker
        tracker = EasyTracker.getInstance(getActivity());
    }

    /**
     * Runs after onActivityCreated in the lifecycle, so tracker is non-null here.
     */
    @Override
    public final void onResume() {

        // base
        super.onResume();

        // track the screen view
        tracker.set(Fields.SCREEN_NAME, "Manage Account");
        // Sets the screen name on the tracker first, so the app-view hit sent next is recorded
        // under Manage Account.
        final Map<String, String> appview = MapBuilder.createAppView().build();
        tracker.send(appview);
    }

    /**
     * Refreshes the greeting from the session on every start. Before DataLoadTask finishes,
     * messages is null and the badge is hidden.
     */
    @Override
    public final void onStart() {

        if (this.welcomeText != null) {
            welcomeText.setText("Hello " + app.getUserSession().getFirstName() + "!");
        }

        // show or hide the notification icon
        this.updateNotificationBadge();

        // base
        super.onStart();
    }

    /**
     * Shows or hides the notification icon
     */
    final private void updateNotificationBadge() {

        // messagesLayout must be non-null, because it is dereferenced here without a check.
        final TextView textView = (TextView) messagesLayout.findViewById(R.id.account_messages_notification);
        final List<HashMap<String, String>> messageList = messages;

        // A null list counts as zero messages.
        int messageCount = 0;
        if (messageList != null) {
            messageCount = messageList.size();
        }

        final boolean hasMessages = messageCount > 0;
        if (hasMessages == true) {

            // don't count "handled" messages
            final boolean hasReadIds = app.getUserSession().readMessageIds != null;
            // With no read ids recorded, every remaining message counts as unread.
            if (hasReadIds) {

                final Iterator<HashMap<String, String>> iterator = messageList.iterator();
                while (iterator.hasNext() == true) {

                    // get the message id
                    final HashMap<String, String> next = iterator.next();
                    final String messageId = next.get("id");

                    // try to find it in the read messages
                    final boolean contains = app.getUserSession().readMessageIds.contains(messageId);
                    // Each message whose id is in the read set lowers the count. Example: four
                    // messages, one read, shows 3.
                    if (contains == true) {

                        // decrement
                        --messageCount;
                    }
                }
            }
        }

        // if we have no messages left
        if (messageCount == 0) {

            // hide the notification icon
            textView.setVisibility(View.INVISIBLE);
        } else {

            // show the notification icon
            textView.setVisibility(View.VISIBLE);

            // set the number of unaddressed messages
            final String messageString = Integer.toString(messageCount);
            // The visible badge text is the unread count as a decimal string.
            textView.setText(messageString);
        }
    }
}
