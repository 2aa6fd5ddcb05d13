/*
 * Registers the device for Google Cloud Messaging and reports the token to a server named in
 * resources, caching the result in private preferences. init stores the context, loads or creates
 * a random per-install identifier, and reuses a saved registration id unless it is missing, past
 * its seven-day expiry or tied to another versionCode. Otherwise register runs an AsyncTask that
 * gets a token and posts it as JSON signed with HMAC-SHA1 over the path and the body's SHA-1 hash.
 * The id, versionCode and expiry are saved only after a 200 answer. All state is static, so init
 * must run before anything else.
 */
package com.fenrero.pfpushnotification;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotification {
	
	/************** GoogleCloudMessaging ******************/
	
	private static final String TAG = "GoogleCloudMessaging";
	
	/**
	 * Keys in the GoogleCloudMessaging preferences file; WebActivity's feedback email reads the
	 * identifier key from the same file.
	 */
	private static final String PROPERTY_IDENTIFIER = "identifier";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Holds the absolute time in ms when the saved registration goes stale: now plus
	 * REGISTRATION_EXPIRY_TIME_MS, where 1000*3600*24*7 = 604,800,000 ms is seven days and fits in
	 * an int.
	 */
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";
	
	/** Default expiration time for the registration with the server. */
	private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	
	/**
	 * Per-install UUID kept in preferences; it becomes the last path segment of the registration
	 * URL.
	 */
	private static String identifier;
	
	/******************************************/
	
	private static GoogleCloudMessaging googleCloudMessaging;
	/**
	 * Shared between init and the background task, which overwrites it with the new token before
	 * calling the server.
	 */
	private static String registrationId;
	private static Context context;
	private static String senderId;
	/**
	 * Assigned only on the branch of init that goes ahead, so the helpers that use them must run
	 * after that assignment.
	 */
	private static SharedPreferences preferences;
	private static SharedPreferences.Editor editor;
	
	public static void init(Context context) {
		Log.d("PushNotification", "init started");
		PushNotification.context = context;
		
		// The account check uses the static context assigned just above; from Jelly Bean on,
		// registration proceeds even without a Google account.
		boolean hasAccounts = deviceHasGoogleAccount();
		if(hasAccounts || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			// Preferences and editor must exist before getIdentifier and getRegistrationId, which
			// read and write through them.
			preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			editor = preferences.edit();
			googleCloudMessaging = GoogleCloudMessaging.getInstance(context);
			identifier = getIdentifier();
			senderId = context.getString(R.string.project_id);
			registrationId = getRegistrationId();
			// An empty id (absent, expired or from another app version) triggers a fresh
			// registration; register returns at once and the work happens in the background.
			if (registrationId.length() == 0) {
		
				register();
			} else {
				Log.d(TAG, "Device registered with existing registration id = "+registrationId);
			}			
		} else {
			Log.d(TAG, "Device requires google account, none found");
		}
	}
	
	private static String getIdentifier() {
		// On first run nothing is stored, so a random UUID is generated and committed; later calls
		// return the same string.
		String identifier = preferences.getString(PROPERTY_IDENTIFIER, "");
		if (identifier.length() == 0) {
			Log.d(TAG, "Identifier not found.");
			final UUID uuid = UUID.randomUUID();
			identifier = uuid.toString();
			editor.putString(PROPERTY_IDENTIFIER, identifier);
			editor.commit();
		}
		Log.d(TAG, "Application configured with identifier = " + identifier);
		return identifier;
	}
	
	private static String getRegistrationId() {
		// Each empty return here makes init register again.
		String registrationId = preferences.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0) {
			Log.d(TAG, "Registration not found.");
			return "";
		} else if (isRegistrationExpired()) {
			Log.d(TAG, "Registration expired.");
			return "";
		}
		// check if app was updated; if so, must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = preferences.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		// Integer.MIN_VALUE stands in for a missing stored version so it differs from the current
		// versionCode; after an update the mismatch discards the old id.
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.d(TAG, "Registered version out of date.");
			return "";
		}
		return registrationId;
	}
	
	private static boolean isRegistrationExpired() {
		// checks if the information is not stale
		long expirationTime = preferences.getLong(
				PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		// A missing expiry reads as -1, which is below any current time, so an id with no stored
		// expiry counts as expired.
		return System.currentTimeMillis() > expirationTime;
	}
	
	private static int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// The stored version is versionCode, not the versionName shown elsewhere.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	private static void register() {
		new AsyncTask<Void, Void, Void>() {
			@SuppressWarnings("resource")
			@Override
			protected Void doInBackground(Void... params) {
				// try to register the device for a few times;
				int retry = 0;
				// Up to four attempts, with retry running from 0 to 3: after each failure the
				// thread sleeps 2, 4, 8 and then 16 seconds, and once retry reaches 4 the check at
				// the top returns.
				while (true) {
					int nextRetry = retry + 1;
					if (retry >= 4) {
						return null;
					}
					try {
						// synchronously tries to register with GCM server
						// and gets the registration ID
						Log.d("PushNotification.java", "GCM Register: "+senderId);
						registrationId = googleCloudMessaging.register(senderId);
						// register with our server
						Log.d("PushNotification.java", "BLARGH BLARGH + " + identifier);
						String listUrl;
						String CLIENT_ID = context.getString(R.string.client_id);
						String HMAC_API_KEY = context.getString(R.string.hmac_key);
						String APP_VERSION = context.getString(R.string.app_version); 
						Log.d("PushNotification.java", "CLIENT ID: " + CLIENT_ID + "; VERSION: " + APP_VERSION);
						String HMAC_SECRET_KEY = context.getString(R.string.hmac_secret);
						
						// Path form: /api/app/<client id>/notification/<identifier>/?apikey=<key>;
						// this same string is both signed and posted to.
						listUrl = "/api/app/" + CLIENT_ID + "/notification/";
						listUrl += identifier;
						listUrl += "/" + "?apikey=" + HMAC_API_KEY;
						
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("lang", "en");
						jsonObject.put("app_version", APP_VERSION);
						jsonObject.put("token", registrationId);
						jsonObject.put("platform", "android");
						
						// SHA-1 of the serialized JSON body, turned into 40 lowercase hex
						// characters by bytesToHex.
						MessageDigest md = MessageDigest.getInstance("SHA-1");
						String shaString = bytesToHex(md.digest(jsonObject.toString().getBytes()));
												
						// the body hash is only part of the signed string, not of the request path
						String urlToSign = listUrl + "&bodyhash=" + shaString;
						
						// The HMAC covers the path plus &bodyhash=<hex>, so changing the path, the
						// query or the body changes the signature.
						String signature = calculateRFC2104HMAC(urlToSign, HMAC_SECRET_KEY);
											    
						HttpClient httpClient = new DefaultHttpClient();

						String cms_protocol = context.getResources().getString(R.string.cms_server_protocol);
						String cms_server_name = context.getResources().getString(R.string.cms_server_name);
	
						HttpPost postMethod = new HttpPost(cms_protocol + "://" + cms_server_name + listUrl);

						postMethod.setHeader("Content-Type","application/json");
						// trim strips the line break that Base64.DEFAULT appends to the encoded
						// signature.
						postMethod.addHeader("App-Signature", signature.trim());
						postMethod.addHeader("App-Authorization", HMAC_API_KEY);

						postMethod.setEntity(new ByteArrayEntity(jsonObject.toString().getBytes("UTF8")));
						
						HttpResponse response = httpClient.execute(postMethod);						
						int responseCode = response.getStatusLine().getStatusCode();
						// Any status other than 200 becomes an IOException, so it follows the
						// retry path; the client is shut down first.
						if (responseCode != HttpStatus.SC_OK) {
							System.out.println(response.getStatusLine().getReasonPhrase());
							httpClient.getConnectionManager().shutdown();
					        throw new IOException("Received invalid response " + responseCode);
						}
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
						StringBuffer result = new StringBuffer();
						String line = "";
						while ((line = reader.readLine()) != null) {
							result.append(line);
						}
						reader.close();
						httpClient.getConnectionManager().shutdown();
						
						// Everything worked, let's save the data
						int appVersion = getAppVersion();
						// Written only after the server accepted the token, so a failed attempt
						// leaves the earlier preferences as they were and the next init tries
						// again.
						long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
						editor.putString(PROPERTY_REG_ID, registrationId);
						editor.putInt(PROPERTY_APP_VERSION, appVersion);
						editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
						editor.commit();
						Log.d(TAG, "Device registered with new registration id = "+ registrationId);
						return null;
					} catch (IOException e) {
						// Each caught failure drops through to the back-off sleep below.
						Log.d(TAG, "IOException: " + e.getMessage());
					} catch (JSONException e) {
						Log.d(TAG, "JSONException: " + e.getMessage());
					} catch (NoSuchAlgorithmException e) {
						Log.d(TAG, "NoSuchAlgorithmException: " + e.getMessage());
					} catch (SignatureException e) {
						Log.d(TAG, "SignatureException: " + e.getMessage());
					}
					if (nextRetry > 4) {
						break;
					}
					// sleep a little before retrying
					try {
						// Example: after the first failure nextRetry is 1, so the wait is 2^1 *
						// 1000 = 2000 ms.
						Thread.sleep((long) (Math.pow(2.0, nextRetry) * 1000.0));
					} catch (InterruptedException ie) {
						Log.d(TAG, "InterruptedException: " + ie.getMessage());
					}
					retry = nextRetry;
				}
				Log.d(TAG, "Registration failed, please try again later.");
				return null;
			}
		}.execute(null, null, null);
	}
	
	private static String bytesToHex(byte[] b) {
        String result = "";
        for (int i=0; i < b.length; i++) {
          // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
          // byte gives exactly two: 0x0a becomes 0x10a, then "10a", then "0a".
          result += Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return result;
	}
	
	/**
	 * Returns the Base64 HMAC-SHA1 of data's bytes keyed with key's bytes, both in the default
	 * charset; any failure inside, such as a bad key, is rethrown as SignatureException so the
	 * caller's retry loop handles it.
	 */
	private static String calculateRFC2104HMAC(String data, String key) throws java.security.SignatureException {
		String result;
		try {
			// get an hmac_sha1 key from the raw key bytes
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			// get an hmac_sha1 Mac instance and initialize with the signing key
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			// compute the hmac on input data bytes
			byte[] rawHmac = mac.doFinal(data.getBytes());
			// base64-encode the hmac
			result = Base64.encodeToString(rawHmac, Base64.DEFAULT);
			} catch (Exception e) {
				throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
		return result;
	}
	
	@SuppressWarnings("deprecation")
	private static boolean deviceHasGoogleAccount() {
		AccountManager accountManager = AccountManager.get(context);
		Account accounts[] = accountManager.getAccountsByType("com.google");
		// True when at least one account of type com.google exists on the device.
		return accounts.length >= 1;
	}
	
}
