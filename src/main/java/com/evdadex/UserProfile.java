/*
 * Keeps the user's profile in memory: plain fields set through setters or copied from a server map
 * by populateFromMap, plus the Facebook user or Twitter token that decides the provider and where
 * friends come from. loadFriends caches friend ids in friendIds and fetches them asynchronously
 * from Facebook or Twitter only when that cache is null or empty.
 */
package com.evdadex;

import android.app.Activity;
import android.location.Location;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import com.evdadex.twitter.TwitterHelper;
import twitter4j.IDs;

/**
 * Contains cached data about the user and any
 * account
 */
public final class UserProfile {
	
	/**
	 * Used by getBirthdateDate; the pattern has no zone field, so the text is read in the device's
	 * default time zone.
	 */
	private static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public List<String> deletedMessageIds;
	public List<String> readMessageIds;
	
	// Push (GCM) registration id
	private String pushToken;
	// Facebook user ID
	private long facebookUserId;
	// Twitter user ID
	private long twitterUserId;
	// Name information
	private String firstName;
	private String lastName;
	private String phone;
	private String sessionData;
	private String email;
	private String gender;
	private String preferredZip;
	// Profile birthdate
	private String birthdate;
	// if we should send push notifications
	private Boolean pushNotifications;
	// Facebook user
	private GraphUser facebookUser;
	// Twitter token
	private String twitterToken; 
	
	// Friends info
	private List<String> friendIds;
	
	/**
	 * Each of the six keys must be present, since a missing key makes map.get return null and
	 * toString throw. Values are taken through toString, and Boolean.valueOf gives true only for
	 * "true" in any letter case, so "1" or "yes" becomes false. Phone, birthdate and tokens are
	 * left unchanged.
	 */
	public void populateFromMap(HashMap<String, Object> map) {
		// Main fields
		firstName = map.get("first").toString();
		lastName = map.get("last").toString();
		email = map.get("email").toString();
		pushNotifications = Boolean.valueOf(map.get("sendpushnotifications").toString());
		gender = map.get("gender").toString();
		preferredZip = map.get("preferredzip").toString();
	}
	
	/**
	 * Twitter takes priority: with both a Twitter token and a Facebook user set this returns
	 * "twitter", and with neither it returns null.
	 */
	public String getProvider() {
		String provider = null;
		if(twitterToken != null)
			provider = "twitter";
		else if(facebookUser != null)
			provider = "facebook";
		return provider;
	}
	
	public String getPushToken() {
		return pushToken;
	}

	public void setPushToken(String token) {
		this.pushToken = token;
	}
	
	public long getFacebookUserId() {
		return facebookUserId;
	}

	public void setFacebookUserId(long facebookUserId) {
		this.facebookUserId = facebookUserId;
	}
	
	public long getTwitterUserId() {
		return twitterUserId;
	}

	public void setTwitterUserId(long twitterUserId) {
		this.twitterUserId = twitterUserId;
	}

	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getSessionData() {
		return sessionData;
	}
	public void setSessionData(String sessionData) {
		this.sessionData = sessionData;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		this.gender = gender;
	}
	public Boolean getPushNotifications() {
		return pushNotifications;
	}
	public void setPushNotifications(Boolean pushNotifications) {
		this.pushNotifications = pushNotifications;
	}
	
	/**
	 * Throws ParseException when birthdate does not match DATE_FORMAT's pattern, for example when
	 * it holds a date with no time part.
	 */
	public Date getBirthdateDate() throws ParseException {
		return DATE_FORMAT.parse(birthdate);
	}
	
	public String getBirthdate() {
		return birthdate;
	}
	public void setBirthdate(String birthdate) {
		this.birthdate = birthdate;
	}
	public String getPreferredZip() {
		return preferredZip;
	}
	public void setPreferredZip(String preferredZip) {
		this.preferredZip = preferredZip;
	}

	public void updateLocation(Location location) {
		// Does nothing
	}

	public GraphUser getFacebookUser() {
		return facebookUser;
	}

	public void setFacebookUser(GraphUser facebookUser) {
		this.facebookUser = facebookUser;
	}

	public String getTwitterToken() {
		return twitterToken;
	}

	public void setTwitterToken(String twitterToken) {
		this.twitterToken = twitterToken;
	}
	
	/**
	 * Returns the cached list at once when it holds any ids. Facebook is tried before Twitter
	 * here, the reverse of getProvider's order. A fetch that yields nothing leaves friendIds
	 * empty, so the next call fetches again.
	 */
	public void loadFriends(final Activity activity, final FriendsCallback callback) {
		
		if(friendIds == null || friendIds.size() <= 0) {
			// Each load fills its own list, so a load started before an earlier one returns does not
			// add the same friends twice to one list.
			final List<String> loadedIds = friendIds = new ArrayList<String>();
			
			// Facebook friends
			if(facebookUser != null) {
				Request friendRequest = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users, com.facebook.Response response) {
						// On a Facebook error nothing is added and the callback still runs with
						// the empty list, so callers cannot tell a failure from having no friends.
						if(response.getError() == null) {
							if(users != null) {
								for(GraphUser user : users) {
									loadedIds.add(user.getId());
								}
							}
						} else {
							Log.e("getFriends", "FB Friends error " + response.getError().getErrorMessage());
							Log.e("getFriends", response.getError().toString());
						}
						callback.onFriendsLoaded(loadedIds);
					}
				});
				friendRequest.executeAsync();
			// Twitter friends
			} else if(twitterToken != null) {
					TwitterHelper.getFollowers(activity, activity, activity.getResources().getString(R.string.twitter_consumer_key),
							activity.getResources().getString(R.string.twitter_consumer_secret), twitterUserId,
							new TwitterHelper.FollowersCallback(){
						@Override
						public void onResult(IDs ids) {
							if(ids != null) {
								long[] followerIds = ids.getIDs();
								if(followerIds != null) {
									for(int i = 0; i < followerIds.length; ++i) {
										// Twitter ids are stored as decimal strings, so follower
										// 12345 becomes "12345", matching the string ids taken
										// from Facebook.
										loadedIds.add(followerIds[i] + "");
									}
								}
							}
							callback.onFriendsLoaded(loadedIds);
						}
					});
			} else {
				// With no linked account the callback runs synchronously with the newly created
				// empty list.
				callback.onFriendsLoaded(friendIds);
			}
		} else {
			callback.onFriendsLoaded(friendIds);
		}
	}
	
	/**
	 * Receives the friend id list; for Facebook and Twitter it is called from the request's
	 * completion callback rather than from loadFriends itself.
	 */
	public static abstract class FriendsCallback {
		public abstract void onFriendsLoaded(List<String> friendIds);
	}
}
