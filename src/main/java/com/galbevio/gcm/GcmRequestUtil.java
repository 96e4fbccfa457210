/*
 * Registers the device with Google Cloud Messaging off the main thread, using the sender id kept
 * in preferences, and reports the outcome through a GcmRegisterCallBack.
 */
package com.galbevio.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.galbevio.util.PreferencesUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public final class GcmRequestUtil {

    private static final String TAG = GcmRequestUtil.class.getSimpleName();

    public static final void registerInBackground(final GcmRegisterCallBack regCallBack) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = regCallBack.getContext();
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    String regid = gcm.register(PreferencesUtils.getSenderId(context));


                    // Both callbacks are called inside doInBackground, so they run on the worker
                    // thread and must not touch views directly.
                    regCallBack.onSuccess(regid);
                } catch (Exception e) {
                    // Any exception lands here, including one thrown by onSuccess, so a failing
                    // onSuccess is followed by onFail.
                    regCallBack.onFail();
                }
                return null;
            }

        }.execute(null, null, null);
    }
}
