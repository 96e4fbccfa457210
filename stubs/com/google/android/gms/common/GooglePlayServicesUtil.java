// Stand-in for Google Play services (not to be had here): only the members this app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/**
 * Answers as a device with Google Play services does: they are available, since the stand-ins
 * beside this class do their work.
 */
public class GooglePlayServicesUtil {

    /**
     * This stub always returns SUCCESS, whereas the real method checks the Play services installed
     * on the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error here can be resolved by the user, for no error is ever reported. */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode).create();
    }
}
