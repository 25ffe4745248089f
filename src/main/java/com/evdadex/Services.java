/*
 * Wraps the app's remote calls as static methods that each build a request, send it and return the
 * parsed reply, or null when anything fails. setHost stores the base host and derives
 * secureBaseUrl from it. Most loyalty and account calls append a service path to that shared URL,
 * so setHost must run before them; sendFeedbackForm reads host directly, while retrieveStores,
 * fetchDriverRewards and getPosters use fixed URLs. Calls tied to a signed-in user nest the phone
 * number, session data and API key under a "session" entry of the body; the others put the key at
 * top level.
 */
package com.evdadex;

import android.util.Log;

import com.evdadex.model.Response;
import com.evdadex.model.Station;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.web.client.RestTemplate;

public final class Services {

	/**
	 * Holds the base host and is null until setHost runs. Paths are appended with plain
	 * concatenation, so the value must end with a separator: host "H/" gives "H/SecureServices/",
	 * but host "H" gives "HSecureServices/".
	 */
	private static String host;

	/**
	 * Recomputed by setHost; each service call reads it when it runs, so a later setHost redirects
	 * every following request.
	 */
	private static String secureBaseUrl = Services.host + "SecureServices/";

	/**
	 * Sent under the name held in API_KEY, inside the session map for calls tied to a user and at
	 * the top level of the body for the others.
	 */
	private static final String apikey = "YOUR_API_KEY";

	private static final String API_KEY = "apikey";

	/**
	 *
	 * sets the base host used for all service calls
	 *
	 * @param apikey
	 * 			unused
	 * @param host
	 * 			Base host name for services
	 */
	public static void setHost(String apikey, String host) {
		try {
			// Both fields are written together so secureBaseUrl follows the latest host; the
			// apikey argument plays no part and the constant key stays as it is.
			Services.host = host;
			secureBaseUrl = Services.host + "SecureServices/";
		} catch (Exception ex) {
			// do nothing
		}
	}

	/**
	 * downloads all stores
	 *
	 * @return array of stores
	 */
	public static List<Station> retrieveStores() {
		// Stays null, and is returned as null, when any step throws or when the archive holds no
		// file entry.
		List<Station> ret = null;
		try {
			// Fixed address, so setHost has no effect on this download.
			URL url = new URL("https://fuel-stations.example/AllStores.json.zip");

			HttpURLConnection zipConnection = (HttpURLConnection) url.openConnection();
			zipConnection.setRequestMethod("GET");
			zipConnection.setDoOutput(false);
			zipConnection.connect();

			int zipFileLength = zipConnection.getContentLength();
			// download the file

			ObjectMapper mapper;

			// ensure that the store cache directory exists

			String storesPath = MainActivity.instance.getCacheDir() + "/stores/";

			// The archive goes into a stores subfolder of the app cache dir; MainActivity.instance
			// must be set, otherwise the NullPointerException is caught below and null is
			// returned.
			File directory = new File(storesPath);

			if (!directory.exists()) {
				directory.mkdirs();
			}

			File zipFile = new File(directory, "stores.zip");

			if (zipFile.exists()) {
				zipFile.delete();
			}

			// Both streams are closed on leaving the block, also when a read or write fails.
			try (FileOutputStream fileout = new FileOutputStream(zipFile); InputStream in = zipConnection.getInputStream()) {
				// Copies the body in chunks of up to 1024 bytes; a 2500-byte body can arrive as
				// reads of 1024, 1024 and 452 bytes before read returns -1.
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				// Only bytesRead bytes are written, because the last read may fill the buffer only partly.
				while ((bytesRead = in.read(buffer)) != -1) {
					fileout.write(buffer, 0, bytesRead);
				}

				fileout.flush();
				fileout.close();
				in.close();
			}

			// open the file
			FileInputStream fis = new FileInputStream(zipFile);
			// The archive is read back from the cache file, because the network stream was closed
			// when the copy block ended.
			ZipInputStream zin = new ZipInputStream(fis);
			ZipEntry ze = null;

			// getNextEntry moves to each entry in archive order; directory entries only create
			// folders under storesPath.
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
					// recursively create the necessary directories while we unzip
					File recurse = new File(storesPath + ze.getName());

					if (!recurse.isDirectory()) {
						recurse.mkdirs();
					}
				} else {
					// don't bother to save to cache directory, just process the file
					BufferedInputStream entry = new BufferedInputStream(zin);

					mapper = new ObjectMapper();
					// The entry must be JSON matching Response; its payload is expected to be an
					// array of arrays, one inner array per station.
					Response response = mapper.readValue(entry, Response.class);

					// convertValue turns the untyped payload into nested lists; for example,
					// [[1,"A"],[2,"B"]] becomes two lists of two elements, giving two Station
					// objects.
					List<List<Object>> originals = mapper.convertValue(response.payload, new TypeReference<List<List<Object>>>() { });

					ret = new ArrayList<Station>();

					for (List<Object> original : originals) {
						Station station = new Station();
						station.setOriginalArray(original);
						ret.add(station);
					}

					// Returns after the first file entry, so later entries in the archive are
					// never read.
					return ret;
				}
			}
			zin.close();
		} catch (Exception ex) {
			// If a Station throws while taking its row, ret already holds the stations built
			// before it, and that partial list is returned.
			Log.e("Services.retrieveStores", "Exception downloading stores " + ex.getMessage());
			ex.printStackTrace();
		}

		return ret;
	}

	/**
	 *
	 * called to retrieve wallet
	 */
	public static Response getWallet(HessApplication application) {
		String url = secureBaseUrl + "LoyaltyService.svc/getmywalletwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {

			Map<String, Object> postParams = new HashMap<String, Object>();

			Map<String, Object> sessionAttributes = new HashMap<String, Object>();

			// The session map is stored before it is filled; the later puts still reach the
			// request because postParams holds a reference to the same map.
			postParams.put("session", sessionAttributes);
			sessionAttributes.put("phonenumber", application.getUserSession().getPhone());
			sessionAttributes.put("sessiondata", application.getUserSession().getSessionData());
			sessionAttributes.put(API_KEY, apikey);

			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			// Any exception, such as a missing user session or a failed request, is logged and
			// leaves response null for the caller to check.
			Log.e("Services.getWallet", ex.getMessage(), ex);
		}
		return response;
	}

	/**
	 *
	 * called to redeem a balance
	 */
	public static Response redeem(long storeID, String couponID, double savings, HessApplication application) {
		String url = secureBaseUrl + "LoyaltyService.svc/redeemwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {

			Map<String, Object> postParams = new HashMap<String, Object>();
			Map<String, Object> sessionAttributes = new HashMap<String, Object>();

			postParams.put("session", sessionAttributes);
			sessionAttributes.put("phonenumber", application.getUserSession().getPhone());
			sessionAttributes.put("sessiondata", application.getUserSession().getSessionData());
			sessionAttributes.put(API_KEY, apikey);
			// Numbers are sent as strings: storeID 42 becomes "42" and savings 2.5 becomes "2.5";
			// the fraud ID comes from getDeviceId2 on the application.
			postParams.put("storeidentifier", "" + storeID);
			postParams.put("coupon_id", couponID);
			postParams.put("savings", "" + savings);
			postParams.put("fraudID", application.getDeviceId2());

			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.redeem", ex.getMessage(), ex);
		}
		return response;
	}

	/**
	 *
	 * called to perform action
	 */
	public static Response performAction(long storeID, String challengeID, String socialAction, String socialType, List<String> socialIDs, long challengeRequestID, HessApplication application) {
		String url = secureBaseUrl + "LoyaltyService.svc/performactionwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {

			Map<String, Object> postParams = new HashMap<String, Object>();

			Map<String, Object> sessionAttributes = new HashMap<String, Object>();

			postParams.put("session", sessionAttributes);
			sessionAttributes.put("phonenumber", application.getUserSession().getPhone());
			sessionAttributes.put("sessiondata", application.getUserSession().getSessionData());
			sessionAttributes.put(API_KEY, apikey);
			postParams.put("storeidentifier", "" + storeID);
			// The phone number travels twice, inside the session map and at the top level of the
			// body.
			postParams.put("phonenumber", application.getUserSession().getPhone());
			postParams.put("challenge_id", challengeID);
			postParams.put("action", socialAction);
			postParams.put("social_type", socialType);
			// social_ids carries the list object itself, while the numeric ids are turned into
			// strings with "" +, so challengeRequestID 0 goes as "0".
			postParams.put("social_ids", socialIDs);
			postParams.put("challenge_request_id", "" + challengeRequestID);

			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.performAction", ex.getMessage(), ex);
		}
		return response;
	}

	/**
	 *
	 * called to confirm a phone number
	 */
	public static Response confirmPhoneNumber(String phoneNumber) {
		String url = secureBaseUrl + "AccountService.svc/confirmphonenumber";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {

			Map<String, Object> postParams = new HashMap<String, Object>();
			// No session is sent: only the phone number and the API key, the same shape as
			// forgotPIN.
			postParams.put("phonenumber", phoneNumber);
			postParams.put(API_KEY, apikey);
			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.confirmPhoneNumber", ex.getMessage(), ex);
		}
		return response;
	}

	/**
	 *
	 * called to help a user retrieve pin
	 */
	public static Response forgotPIN(String phoneNumber) {
		String url = secureBaseUrl + "AccountService.svc/forgotpinwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {
			Map<String, Object> postParams = new HashMap<String, Object>();
			postParams.put("phonenumber", phoneNumber);
			postParams.put(API_KEY, apikey);
			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.forgotPIN", ex.getMessage(), ex);
		}
		return response;
	}

	/**
	 *
	 * called to change pin
	 */
	public static Response changePIN(String currentPIN, String updatedPIN, HessApplication application) {
		String url = secureBaseUrl + "AccountService.svc/changepinwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {
			Map<String, Object> postParams = new HashMap<String, Object>();

			Map<String, Object> sessionAttributes = new HashMap<String, Object>();

			postParams.put("session", sessionAttributes);
			sessionAttributes.put("phonenumber", application.getUserSession().getPhone());
			sessionAttributes.put("sessiondata", application.getUserSession().getSessionData());
			sessionAttributes.put(API_KEY, apikey);

			postParams.put("currentPIN", currentPIN);
			postParams.put("updatedPIN", updatedPIN);
			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.changePIN", ex.getMessage(), ex);
		}

		return response;
	}

	/**
	 *
	 * called to login a user
	 */
	public static Response login(String phoneNumber, String pin) {
		String url = secureBaseUrl + "AccountService.svc/loginwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {
			Map<String, Object> postParams = new HashMap<String, Object>();
			// Sent before any session exists, so the key sits at top level next to the
			// credentials.
			postParams.put(API_KEY, apikey);
			postParams.put("pin", pin);
			postParams.put("phonenumber", phoneNumber);
			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.login", ex.getMessage(), ex);
		}

		return response;
	}

	/**
	 *
	 * called to create a account without a social media component
	 */
	public static Response createBasicAccount(HashMap<String, Object> parameters) {
		String url = secureBaseUrl + "AccountService.svc/registerwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {
			// The key is written into the caller's map, so the map passed in is changed and keeps
			// the entry after the call.
			parameters.put(API_KEY, apikey);

			ObjectMapper mapper = new ObjectMapper();
			String output = mapper.writeValueAsString(parameters);
			response = request.postForObject(url, parameters, Response.class);
		} catch (Exception ex) {
			Log.e("Services.createBasicAccount", ex.getMessage(), ex);
		}

		return response;
	}

	/**
	 *
	 * called to create a user that has an associated social account
	 */
	public static Response createSocialAccount(HashMap<String, Object> parameters) {
		String url = secureBaseUrl + "AccountService.svc/registersocialwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {

			// As in createBasicAccount, the caller's map gains the API key entry.
			parameters.put(API_KEY, apikey);

			ObjectMapper mapper = new ObjectMapper();
			String output = mapper.writeValueAsString(parameters);
			response = request.postForObject(url, parameters, Response.class);
		} catch (Exception ex) {
			Log.e("Services.createSocialAccount", ex.getMessage(), ex);
		}

		return response;
	}

	/**
	 *
	 * updates an existing account
	 */
	public static Response updateAccount(HashMap<String, Object> parameters, HessApplication application) {
		String url = secureBaseUrl + "AccountService.svc/updateaccountwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {

			Map<String, Object> sessionAttributes = new HashMap<String, Object>();

			// Any "session" entry already in parameters is replaced, and the caller's map keeps
			// the new one after the call.
			parameters.put("session", sessionAttributes);
			sessionAttributes.put("phonenumber", application.getUserSession().getPhone());
			sessionAttributes.put("sessiondata", application.getUserSession().getSessionData());
			sessionAttributes.put(API_KEY, apikey);

			response = request.postForObject(url, parameters, Response.class);
		} catch (Exception ex) {
			Log.e("Services.updateAccount", ex.getMessage(), ex);
		}

		return response;
	}

	public static Response getMessages(String socialType, List<String> socialIDs, HessApplication application) {
		String url = secureBaseUrl + "LoyaltyService.svc/getmessageswh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {
			Map<String, Object> postParams = new HashMap<String, Object>();

			Map<String, Object> sessionAttributes = new HashMap<String, Object>();

			postParams.put("session", sessionAttributes);
			postParams.put("social_type", socialType);
			postParams.put("social_ids", socialIDs);
			sessionAttributes.put("phonenumber", application.getUserSession().getPhone());
			sessionAttributes.put("sessiondata", application.getUserSession().getSessionData());
			sessionAttributes.put(API_KEY, apikey);

			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.getMessages", ex.getMessage(), ex);
		}
		return response;
	}

	public static Response getRegistrationReward() {
		String url = secureBaseUrl + "LoyaltyService.svc/getregistrationrewardwh";

		RestTemplate request = new RestTemplate();
		Response response = null;
		try {
			Map<String, Object> postParams = new HashMap<String, Object>();

			// Needs no user session; the API key is the only field sent.
			postParams.put(API_KEY, apikey);

			response = request.postForObject(url, postParams, Response.class);
		} catch (Exception ex) {
			Log.e("Services.getRegistrationReward", ex.getMessage(), ex);
		}
		return response;
	}

	/**
	 *
	 * retrieves Driver Rewards for an account
	 */
	public static String fetchDriverRewards(String account) {
		String ret;
		// Always asks for page 1 with up to 10000 records, and account is appended as given:
		// account 123 gives "?_account=123&_page=1&_recsperPage=10000".
		String url = "https://fuel-stations.example/checkbalanceservice.ashx" + "?_account=" + account + "&_page=" + "1" + "&_recsperPage=" + "10000";

		try {

			URL u = new URL(url);
			URLConnection uc = u.openConnection();
			InputStream is = uc.getInputStream();

			// Closing the reader closes the connection's stream, also when a read fails.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
				StringBuilder rewards = new StringBuilder();
				String retString;
				// readLine drops line endings and the lines are joined with nothing between them,
				// so a reply "a\nb" yields "ab".
				while ((retString = in.readLine()) != null) {
					rewards.append(retString);
				}

				ret = rewards.toString();
			}
		} catch (Exception ex) {
			Log.e("Services.retrieveDriverRewardsForAccount", ex.getMessage(), ex);
			// Null is the only signal of a failed connection or read.
			ret = null;
		}

		return ret;
	}

	/**
	 *
	 * sends the feedback form
	 */
	public static Response sendFeedbackForm(Map<String, String> params) {
		// Built from host under Service/ rather than SecureServices/, so it still depends on
		// setHost: host "H/" gives "H/Service/ConnectService.svc/connectappwh".
		String url = host + "Service/ConnectService.svc/connectappwh";

		Response response;
		RestTemplate request = new RestTemplate();
		try {
			ObjectMapper mapper = new ObjectMapper();
			String debug = mapper.writeValueAsString(params);

			response = request.postForObject(url, params, Response.class);
		} catch (Exception ex) {
			response = null;
			Log.e("Services.sendFeedbackForm", ex.getMessage(), ex);
		}
		return response;
	}

	public static Response getPosters() {
		String url = "https://api.fuel-services.example/Service/SitecoreService.svc/getPosters";

		Response response;
		RestTemplate request = new RestTemplate();
		try {
			// A GET to a fixed address that sends no API key or session and ignores setHost.
			response = request.getForObject(url, Response.class);

		} catch (Exception ex) {
			response = null;
			Log.e("Services.getPosters", ex.getMessage(), ex);
		}

		return response;
	}

}
