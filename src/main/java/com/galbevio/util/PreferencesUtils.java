/*
 * Reads and writes app settings in one private SharedPreferences file named by PREFS: GCM
 * registration data, a sender id, a favorites string, customer details, an accuracy setting, a
 * pending request id with its timestamp, and the last location as JSON. Every write uses commit(),
 * which blocks until the value is stored. storeRequestId saves the current time next to the id,
 * and cancelExpiredRequest compares that time against a five-minute limit. Both removeRequestId
 * and cancelExpiredRequest clear the id and the date together.
 */
package com.galbevio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galbevio.location.ACLocation;
import com.google.gson.Gson;

public class PreferencesUtils {

	public static final String PREFS = "AC_PREFERENCES";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String SENDER_ID = "SENDER_ID";
	private static final String GCM = "gcm";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String REQUEST_ID = "requestId";
	private static final String REQUEST_DATE = "requestDate";
	private static final String FAVORITES = "FAVORITES";
	private static final String YOUR_NAME = "your_name";
	private static final String ACCURACY = "accuracy";
	private static final String CUSTOMER_ID = "customerId";
	
	/**
	 * Single place that opens the preferences file; all accessors except getCustomerName go
	 * through it.
	 */
	private static final SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
	
	public static final String getGcmRegistrationId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// Returns an empty string, not null, when nothing is stored. Use hasGcmRegistrationId to
		// tell a missing id from a stored empty one.
		return prefs.getString(PROPERTY_REG_ID, "");
	}
	
	public static final String getFavorites(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// Returns null when no favorites have been stored.
		return prefs.getString(FAVORITES, null);
	}
	
	public static final void removeFavorites(Context context) {
		getSharedPreferences(context).edit().remove(FAVORITES).commit();
	}
	
	public static void storeFavorites(Context context, String favorites) {
		getSharedPreferences(context).edit().putString(FAVORITES, favorites).commit();
	}
	
	public static boolean hasFavorites(Context context) {
		return getSharedPreferences(context).contains(FAVORITES);
	}
	
	public static String getCustomerId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getString(CUSTOMER_ID, null);		
	}
	
	public static String getAccuracy(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// Accuracy is kept as a string, and "50" is returned when unset.
		return prefs.getString(ACCURACY, "50");		
	}
	
	public static boolean isUseGCM(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getBoolean(GCM, false);
	}
	
	public static int getRegAppVersion(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		// Integer.MIN_VALUE marks "no version stored", so it never equals a real stored version.
		return prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	}
	
	public static final String getRequestId(Context context) {
		return getSharedPreferences(context).getString(REQUEST_ID, null);
	}
	
	public static void storeRequestId(Context context, String requestId) {
		final SharedPreferences prefs = getSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(REQUEST_ID, requestId);
		// The timestamp is what lets cancelExpiredRequest age this request.
		editor.putLong(REQUEST_DATE, System.currentTimeMillis());
		editor.commit();
	}
	
	public static void removeRequestId(Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.remove(REQUEST_ID);
		editor.remove(REQUEST_DATE);
		editor.commit();
	}
	
	public static String getCustomerName(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The default is computed on every call, so getRawDeviceId runs even when a name is
		// stored; with no name saved, the device id is returned instead.
		return prefs.getString(YOUR_NAME, DeviceUtil.getRawDeviceId(context));
	}
	
	public static void storeGcmRegistrationId(Context context, String regId) {
		getSharedPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}
	
	public static void storeRegAppVersion(Context context, int version) {
		getSharedPreferences(context).edit().putInt(PROPERTY_APP_VERSION, version).commit();
	}
	
	public static String getSenderId(Context context) {
		return getSharedPreferences(context).getString(SENDER_ID, "");
	}
	
	public static boolean hasSenderId(Context context) {
		return getSharedPreferences(context).contains(SENDER_ID);
	}
	
	public static void storeSenderId(Context context, String senderId) {
		getSharedPreferences(context).edit().putString(SENDER_ID, senderId).commit();
	}
	
	public static void storeUseGCM(Context context, boolean useGcm) {
		getSharedPreferences(context).edit().putBoolean(GCM, useGcm).commit();
	}
	
	public static boolean hasRequestId(Context context) {
		return getSharedPreferences(context).contains(REQUEST_ID);
	}
	
	/**
	 * Return true if it has removed the request id
	 */
	public static boolean cancelExpiredRequest(Context context) {
		boolean result = false;
		final SharedPreferences prefs = getSharedPreferences(context);
		// Only a request with a stored date can expire; a REQUEST_ID without REQUEST_DATE is left
		// untouched.
		if (prefs.contains(REQUEST_DATE)) {
			long date = prefs.getLong(REQUEST_DATE, 0);
			// 300 * 1000 ms is five minutes. For example, with a date of 1,000,000 the request is
			// cleared once now exceeds 1,300,000; exactly 1,300,000 does not expire it.
			if ((System.currentTimeMillis() - date) > 300 * 1000) {
				result = true;
				final SharedPreferences.Editor editor = prefs.edit();
				editor.remove(REQUEST_DATE);
				editor.remove(REQUEST_ID);
				editor.commit();
			}
		}
		return result;		
	}

	public static boolean hasGcmRegistrationId(Context context) {
		return getSharedPreferences(context).contains(PROPERTY_REG_ID);
	}
	
	public static void storeLastLocation(ACLocation location, Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		// Gson serializes the location's fields to JSON under the literal key "lastLocation",
		// which getLastLocation reads back.
		final String locStr = new Gson().toJson(location);
		editor.putString("lastLocation", locStr);
		editor.commit();
	}
	
	public static ACLocation getLastLocation(Context context) {
		ACLocation result = null;
		final SharedPreferences prefs = getSharedPreferences(context);
		final String loc = prefs.getString("lastLocation", "");
    	// A missing or empty entry yields null; otherwise the JSON is parsed back into an
    	// ACLocation.
    	if (!TextUtils.isEmpty(loc))
    		result = new Gson().fromJson(loc, ACLocation.class);
		return result;
	}
}
