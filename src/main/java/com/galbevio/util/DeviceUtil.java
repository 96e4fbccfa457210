/*
 * Static helpers that ask the Android platform about the device: network connectivity, a device
 * identifier, the default-locale language, the line-1 phone number and Google Play Services
 * availability. The methods hold no state and do not depend on each other; the Context or Activity
 * passed in supplies the system services.
 */
package com.galbevio.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Locale;

public class DeviceUtil {

	public static final boolean isOnline(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean hasWIFI = false;
		boolean hasMOBILE = false;

		// WiFi is checked first, and mobile is queried only when WiFi is not connected. If a
		// network type has no NetworkInfo, it counts as disconnected, so the method returns false.
		NetworkInfo netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (netInfo != null)
			hasWIFI = netInfo.isConnected();

		if (!hasWIFI) {
			netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null)
				hasMOBILE = netInfo.isConnected();
		}

		return hasWIFI || hasMOBILE;
	}
	
	public static final String getRawDeviceId(Context context) {
		 String deviceID = null;
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			deviceID = telephonyManager.getDeviceId();
		
		// Falls back to ANDROID_ID when there is no telephony service or the IMEI-style id comes
		// back null or empty, such as on tablets without a radio.
		if (deviceID == null || TextUtils.isEmpty(deviceID))
			deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 	
		
		return deviceID;
	}

	public static final String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public static final String getTelephoneNumber(Context context) {
		String telephoneNumber = null;

		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			telephoneNumber = telephonyManager.getLine1Number();

		// Returns null when the telephony service is absent; otherwise returns whatever the
		// platform reports, which may also be null.
		return telephoneNumber;
	}
	
	/** Request code for the Play Services error dialog */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final boolean checkPlayServices(Activity activity) {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
	    // Any status other than SUCCESS returns false. The error dialog is shown only for
	    // user-recoverable codes, so the caller gets false with or without a dialog.
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } 
	        return false;
	    }
	    return true;
	}
}
