/*
 * Supplies a Context to GcmRequestUtil.registerInBackground and receives its registration outcome.
 */
package com.galbevio.gcm;

import android.content.Context;

public interface GcmRegisterCallBack {

    public void onSuccess(String regId);

    public void onFail();

    public Context getContext();

}
