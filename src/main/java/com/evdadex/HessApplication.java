/*
 * Acts as the app-wide Android Application that, on startup, loads a native library for the API
 * key and base URLs, points Services at the chosen host, restores the saved user profile from the
 * private HESS_PREFS preferences file, and builds the station search with the stored favorites.
 * saveSession writes account fields, message id lists, social ids and the Facebook user JSON into
 * that same file, then calls restoreSession so userSession is refilled from what was just stored.
 * Favorites are kept as a JSON list of store numbers and fed back into the station search after
 * each save. logout empties the whole preferences file, closes the Twitter and Facebook sessions
 * and swaps in a blank profile. Device identifiers are formed from the hash codes of the Android
 * id and the telephony id.
 */
package com.evdadex;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.facebook.Session;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.evdadex.gaspricesearch.StationSearch;
import com.evdadex.model.Favorite;
import com.evdadex.model.Station;
import com.evdadex.twitter.T4JTwitterLoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

public class HessApplication extends Application {
	/**
	 * Assigned once in the static initializer below, where it is always set to PROD.
	 */
	public static final Environment environment;
	private UserProfile userSession;
	public StationSearch gasPriceManager;
	public Screen screen;
	/**
	 * Static so any screen can reach it; it stays null until onCreate has loaded the bundled font
	 * asset.
	 */
	public static Typeface montserratTypeface;
	public int storeRadiusMeters = 500;
	
	/**
	 * These are bound from the native library loaded in the static block; if that load failed,
	 * calling any of them throws UnsatisfiedLinkError.
	 */
	public native String getApiKey();
	public native String getEvdaDexUrl();
	public native String getHessUrl();

	public enum Screen{
		TOUR,
		REGISTER,
		MAIN,
		LOGIN
	}
	
	public static enum Environment{
		DEMO, 
		DEV, 
		PROD
	}
	
	/**
	 * System.loadLibrary turns the bare name into lib<name>.so on the library path, which is why
	 * the log messages add the prefix and suffix; returns true on success, and on failure logs and
	 * returns false instead of throwing.
	 */
	private static boolean loadNativeLibrary(String sharedLibraryName) {
		try{
			System.loadLibrary(sharedLibraryName);
			return true;
		} 
		catch (UnsatisfiedLinkError e){ 
			Log.e("Hess", "The library lib" + sharedLibraryName+ ".so could not be loaded");
		}
		catch (SecurityException e){
			Log.e("Hess", "The library lib" + sharedLibraryName+ ".so was not allowed to be loaded");
		}
		return false;
	}
	
	static{
		// A static block runs when the class is first loaded, before onCreate, so the native
		// getters are already bound when onCreate reads the key and URLs.
		loadNativeLibrary("HessApp");
		environment = Environment.PROD;
	}
	
	/**
	 * Uses the hash-based identifier from buildDeviceIdentifier and falls back to the raw
	 * ANDROID_ID if that result is null.
	 */
	public final String getDeviceId2(){
		String s = buildDeviceIdentifier(this);
		if (s == null){
			s = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return s;
	}
	
	/**
	 * Order matters here: the host must be set before any service call, and userSession must exist
	 * before restoreSession fills it in place.
	 */
	@Override
	public void onCreate() {
		montserratTypeface  = Typeface.createFromAsset(this.getAssets(), "fonts/Montserrat-Regular.ttf");
		// The host URL depends on the branding in the app_name resource: names containing the
		// marker use getEvdaDexUrl, all others use getHessUrl, and both share the same API key.
		if (getResources().getString(R.string.app_name).toLowerCase().contains("wilco")){
			Services.setHost(getApiKey(), getEvdaDexUrl());
		}
		else{
			Services.setHost(getApiKey(), getHessUrl());
		}
		userSession = new UserProfile();
		restoreSession();
		// The stored favorites are handed in at construction, so stations can be flagged before
		// any later saveFavorites call.
		gasPriceManager = new StationSearch(getApplicationContext(), loadFavorites());
		// ImageLoader is a singleton and must be initialised once before any image request; the
		// default configuration is used.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext()).build();
        ImageLoader.getInstance().init(config);
	}
	
	/**
	 * Missing account values are stored as "" for names, id and email, but as "none" for gender,
	 * birthdate and zip; gender, birthdate and zip are also trimmed.
	 */
	public final void saveSession(String sessionData, HashMap<String, Object> accountInfo) {	
		SharedPreferences.Editor editor = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE).edit();
		String fname = "";
            if (accountInfo.get("firstname") != null)
                fname = accountInfo.get("firstname").toString();
		editor.putString("firstName", fname);
        String lname = "";
        if (accountInfo.get("lastname") != null)
            lname = accountInfo.get("lastname").toString();
        editor.putString("lastName", lname);
        String phoneno = "";
        if (accountInfo.get("id") != null)
            phoneno = accountInfo.get("id").toString();
		// The account "id" is stored under "id" and later restored as the profile's phone number.
		editor.putString("id", phoneno);
		editor.putString("sessionData", sessionData);
        String email = "";
        if (accountInfo.get("email") != null)
            email = accountInfo.get("email").toString();
        editor.putString("email", email);
        String gender = "none";
        if (accountInfo.get("gender") != null)
            gender = accountInfo.get("gender").toString().trim();
        editor.putString("gender", gender);
        // Push notifications are enabled only when the value is exactly the Integer 1; null or any
        // other number stores false.
        Integer sendPushNotifications = (Integer)accountInfo.get("sendpushnotifications");
        if (sendPushNotifications != null && sendPushNotifications == 1){
            editor.putBoolean("pushnotifications", true);
        } else {
            editor.putBoolean("pushnotifications", false);
        }

        String birthdate = "none";
        if (accountInfo.get("birthdate") != null)
            birthdate = accountInfo.get("birthdate").toString().trim();
        editor.putString("birthdate", birthdate);

        String zipCode = "none";
        if (accountInfo.get("zip") != null)
            zipCode = accountInfo.get("zip").toString().trim();
        editor.putString("zip", zipCode);

        ObjectMapper mapper = new ObjectMapper();

        // The list is written only when it is non-empty, so a null or empty list leaves any
        // previously stored value in place.
        if (userSession.deletedMessageIds != null && userSession.deletedMessageIds.size() > 0) {
            try {
                editor.putString("deletedMessages", mapper.writeValueAsString(userSession.deletedMessageIds));
            }
            catch (JsonGenerationException e) {
                Log.e("Hess", e.getMessage(), e);
            }
            catch (IOException e) {
                Log.e("Hess", e.getMessage(), e);
            }
        }

        if (userSession.readMessageIds != null && userSession.readMessageIds.size() > 0) {
            try {
                editor.putString("readMessages", mapper.writeValueAsString(userSession.readMessageIds));
            }
            catch (JsonGenerationException e) {
                Log.e("Hess", e.getMessage(), e);
            }
            catch (IOException e) {
                Log.e("Hess", e.getMessage(), e);
            }
        }

        // The anonymous subclass keeps the generic element type at runtime, so Jackson can turn
        // the raw value into a list of maps.
        TypeReference<List<HashMap<String, Object>>> typeRef = new TypeReference<List<HashMap<String, Object>>>() {
        };

        // An account with no "SocialAccounts" entry converts to null and has no social accounts.
        List<HashMap<String, Object>> socialAccounts = mapper.convertValue(accountInfo.get("SocialAccounts"), typeRef);
        if (socialAccounts == null) socialAccounts = new ArrayList<HashMap<String, Object>>();

        for (HashMap<String, Object> socialMediaInfo : socialAccounts) {
            String socialtype = "";

            if (socialMediaInfo.get("socialtype") != null) {
                socialtype = socialMediaInfo.get("socialtype").toString();
            }

            // The social id is parsed as a long, for example "12345" becomes 12345; a non-numeric
            // or non-positive id stays 0 and is not written, so any earlier twitterID is kept.
            if (socialtype.equals("twitter")) {
                long socialId = 0;

                if (socialMediaInfo.get("social_id") != null) {
                    try {
                        String socialIdStr = socialMediaInfo.get("social_id").toString();

                        if (socialIdStr != null) {
                            socialId = Long.parseLong(socialIdStr);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                if (socialId > 0) {
                    editor.putLong("twitterID", socialId);
                }
            }
            else if (socialtype.equals("facebook")) {
                long socialId = 0;

                if (socialMediaInfo.get("social_id") != null) {
                    try {
                        String socialIdStr = socialMediaInfo.get("social_id").toString();

                        if (socialIdStr != null) {
                            socialId = Long.parseLong(socialIdStr);
                        }
                    }
                    catch (Exception e) {
                    }
                }

                if (socialId > 0) {
                    editor.putLong("facebookID", socialId);
                }
            }
        }

        // The Graph user is stored as its raw JSON so restoreSession can rebuild it with
        // GraphObject.Factory.
        if (userSession.getFacebookUser() != null) {
            try {
                editor.putString("FBUSER", userSession.getFacebookUser().getInnerJSONObject().toString());
            }
            catch (Exception ex) {
            }
        }

		// commit writes synchronously, so the restoreSession that follows reads the values just
		// saved.
		editor.commit();
		restoreSession();
	}
	
	public final void saveFavorites(){
		// Only each station's store number is persisted as the favorite id.
		// Every pinned station, not only those the current filter lists.
		List<Station> favs = new ArrayList<Station>();
		// The list is built from getStations, not from the price-filtered getStationsWithPrice.
		for (Station station : gasPriceManager.getStations()) if (station.isFavorite()) favs.add(station);
		List<Favorite> favsToSave = new ArrayList<Favorite>();
		SharedPreferences.Editor editor = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE).edit();
		if (favs != null){
			for(Station station : favs){
				Favorite favorite = new Favorite();
				// Concatenating with "" turns the numeric store number into the string id.
				favorite.setFavoriteID( station.getStoreNumber() + "");
				favsToSave.add(favorite);
			}
			ObjectMapper mapper = new ObjectMapper();
			try{
				// Stored as a JSON array of Favorite objects, which is the format loadFavorites
				// reads back.
				editor.putString("favorites", mapper.writeValueAsString(favsToSave));
			}catch(Exception e){
				String message = "Exception writing favorites:";
				message += e.getMessage();
				Log.e("Hess", message);
			}
		}
		editor.commit();
		// Reloading from preferences makes the search use exactly what was persisted, not the
		// in-memory station flags.
		gasPriceManager.setFavorites(loadFavorites());
	}
	
	/**
	 * Returns an empty list when the key is missing, empty or cannot be parsed, because errors are
	 * only printed.
	 */
	private List<Favorite> loadFavorites(){
		List<Favorite> favorites = new ArrayList<Favorite>();
		SharedPreferences settings = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE);
		String favs = settings.getString("favorites", "");
		String message = "Favorites:\n";
		message += favs;
		if (favs.length() > 0){
			ObjectMapper mapper = new ObjectMapper();
			try {
			favorites = mapper.readValue(favs, new TypeReference<List<Favorite>>() {});
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		message = "Loaded FavsCount:";
		message += favorites.size();
		return favorites;
	}
	
	/**
	 * Missing keys fall back to "", false or 0, so a fresh install or a just-cleared file yields a
	 * blank profile rather than nulls.
	 */
	private void restoreSession(){
		
		SharedPreferences settings = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE);
		
		String firstName = settings.getString("firstName", "");
		String lastName = settings.getString("lastName", "");
		String phoneno = settings.getString("id", "");
		String sessionData = settings.getString("sessionData", "");
		String zipCode = settings.getString("zip", "");
		String birthdate = settings.getString("birthdate", "");
		String email = settings.getString("email", "");
		String gender = settings.getString("gender", "");
		boolean sendPushNotifications = settings.getBoolean("pushnotifications", false);

		userSession.setFirstName(firstName);
		userSession.setLastName(lastName);
		userSession.setPhone(phoneno);
		userSession.setSessionData(sessionData);
		userSession.setPreferredZip(zipCode);
		userSession.setBirthdate(birthdate);
        userSession.setEmail(email);
        userSession.setGender(gender);
        userSession.setPushNotifications(sendPushNotifications);
        userSession.setTwitterUserId(settings.getLong("twitterID", 0));
        userSession.setFacebookUserId(settings.getLong("facebookID", 0));

        // A positive stored Twitter id counts as logged in; the token is set to a fixed marker
        // string, not a real credential.
        if (userSession.getTwitterUserId() > 0) {
            userSession.setTwitterToken("Twitter");
        }

        // An empty or malformed FBUSER string makes JSONObject throw, and the catch leaves the
        // Facebook user unset.
        if (userSession.getFacebookUserId() > 0) {
            String jsonFbUser = settings.getString("FBUSER", "");

            try {
                JSONObject obj = new JSONObject(jsonFbUser);
                GraphUser fbUser = GraphObject.Factory.create(obj, GraphUser.class);
                userSession.setFacebookUser(fbUser);

                if (this != null) {
                    Session session = Session.getActiveSession();

                    if (session != null) {
                        if (session.isOpened()) {
                        }
                    }
                    else {
                        // A cached Facebook session is reopened only when the manifest metadata
                        // supplies an application id.
                        String applicationId = Utility.getMetadataApplicationId(this);

                        if (applicationId != null) {
                            Session.openActiveSessionFromCache(this);
                        }
                    }
                }
            }
            catch (Exception ex) {
            }
        }

        ObjectMapper mapper = new ObjectMapper();

        // Stored ids are loaded only when the profile has no list yet, so a list already held in
        // memory takes precedence over the stored one.
        if ((userSession.deletedMessageIds == null) && settings.contains("deletedMessages")) {
            String data = settings.getString("deletedMessages", "");

            try {
                userSession.deletedMessageIds = mapper.readValue(data, new TypeReference<List<String>>() {
                });
            }
            catch (Exception e) {
                Log.e("Hess", e.getMessage(), e);
            }
        }

        if ((userSession.readMessageIds == null) && settings.contains("readMessages")) {
            String data = settings.getString("readMessages", "");

            try {
                userSession.readMessageIds = mapper.readValue(data, new TypeReference<List<String>>() {
                });
            }
            catch (Exception e) {
                Log.e("Hess", e.getMessage(), e);
            }
        }
	}
	
	public final List<Station> getStations(){
		// Delegates to the station search's price-bearing list.
		return gasPriceManager.getStationsWithPrice();
	}
	
	public final UserProfile getUserSession(){
		return userSession;
	}
	
	/**
	 * clear() also erases the favorites and message lists, because everything lives in the one
	 * HESS_PREFS file.
	 */
	public final void logout() {
		SharedPreferences.Editor e = getSharedPreferences("HESS_PREFS", Context.MODE_PRIVATE).edit();
		e.clear();
	    e.commit();
        T4JTwitterLoginActivity.logout(this);
	    Session fbSession = Session.getActiveSession();

	    if (fbSession != null) {
	        fbSession.closeAndClearTokenInformation();
	    }

	    // A new profile object replaces the old one, so callers still holding the old reference
	    // from getUserSession keep the old data.
	    userSession = new UserProfile();
	}
	
	// Builds an identifier from the hashes of the Android id and the telephony device id
	private static String buildDeviceIdentifier(Context ctx)
	{
		// This fixed value is returned only if building from the hashes throws.
		String r = "0000-0000-1111-1111";
		String telId = "NoTelephonyId";
		String andId = "NoAndroidId";
	
		try
		{
			// getDeviceId can throw, for example a SecurityException without phone-state
			// permission; the catch keeps the placeholder text, which is then hashed like any
			// other id.
			telId = ((TelephonyManager)ctx.getSystemService(TELEPHONY_SERVICE)).getDeviceId();
			if (telId == null) telId = "NoTelephonyId";
		}
		catch(Exception e) {}
	
		try
		{
			andId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (andId == null) andId = "NoAndroidId";
		}
		catch(Exception e) {}
	
		try
		{
			// Each part is a 9-character group pair, so the result has the form
			// xxxx-xxxx-xxxx-xxxx; the Android id hash comes first and the telephony hash second.
			r = toHexGroups(andId.hashCode()) + "-" + toHexGroups(telId.hashCode());
		}
		catch(Exception e) {}
	
		return r;
	}
	
	// Formats the value as 8 hex digits split into dash-separated groups of 4
	private static String toHexGroups(int i)
	{
		String x = "";
		String h = Integer.toHexString(i);
	
		// Integer.toHexString prints negative values in two's complement with 8 digits, so the
		// padding length is never negative; for example, 255 gives "ff", which is padded to
		// "000000ff".
		char[] combo = new char[8 - h.length()];
		Arrays.fill(combo, '0');
		h = new String(combo) + h;
	
		int group = 0;
		// Walking from the right adds a dash after every fourth digit, so "000000ff" builds
		// "-00ff" and then "-0000-00ff"; the leading dash is stripped below, giving "0000-00ff".
		for (int pos = h.length() - 1; pos >= 0; pos--)
		{
			group++;
			x = h.substring(pos,pos + 1) + x;
			if (group == 4)
			{
				x = "-" + x;
				group = 0;
			}
		}
	
		if (x.startsWith("-"))
		{
			x = x.substring(1, x.length());
		}
	
		return x;
	}
}
