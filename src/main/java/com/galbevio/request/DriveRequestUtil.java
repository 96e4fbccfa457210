/*
 * Builds cab requests and sends them, along with cancellations, to the server given by
 * MainActivity.getBaseUrl, and reports back to that activity. Each request gets a fresh random id
 * that is saved in preferences before sending, is cleared if no JSON reply arrives, and is
 * otherwise kept so a later cancel can name it. Any non-null JSON object counts as success and a
 * null one as failure, which is shown as a toast.
 */
package com.galbevio.request;

import android.content.Context;
import android.widget.Toast;

import com.galbevio.location.ACLocation;
import com.galbevio.pub.MainActivity;
import com.galbevio.pub.R;
import com.galbevio.util.DeviceUtil;
import com.galbevio.util.PreferencesUtils;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class DriveRequestUtil {

    private static final String TAG = "DriveRequestUtil";

    /**
     * A reserve time of 0 means the current time and is sent as "NOW"; any other time is a
     * reservation, sent as "RES".
     */
    public static DriveRequestWrapper createDriveRequestWrapper(String companyId, String customerId, ACLocation location, long reserveDateInMs, Context context, String comment) {
        String deviceId = DeviceUtil.getRawDeviceId(context);
        String phoneNumber = DeviceUtil.getTelephoneNumber(context);
        // With 0, now is true and date becomes the current time in milliseconds; with 5000, now is
        // false and date stays 5000.
        boolean now = reserveDateInMs == 0;
        if (reserveDateInMs == 0) {
            reserveDateInMs = System.currentTimeMillis();
        }
        return new DriveRequestWrapper(location, deviceId, phoneNumber, reserveDateInMs, customerId, companyId, now, comment);
    }

    /**
     * sends the drive request parameters to the server
     *
     * @param activity
     * @param driveRequestWrapper
     */
    public final static void sendRequestToServlet(final MainActivity activity, final DriveRequestWrapper driveRequestWrapper) {
        String requestId = UUID.randomUUID().toString();
        // The id is saved before sending so it is in place when a success reply is handled; the
        // failure branch below clears it again.
        PreferencesUtils.storeRequestId(activity, requestId);

        AQuery aq = new AQuery(activity);

        Map<String, Object> params = new HashMap<String, Object>();

        params.put("longitude", String.valueOf(driveRequestWrapper.getLocation().getLng()));
        params.put("latitude", String.valueOf(driveRequestWrapper.getLocation().getLat()));
        params.put("deviceId", driveRequestWrapper.getDeviceId());
        params.put("phoneNumber", driveRequestWrapper.getPhoneNumber());
        params.put("customerId", driveRequestWrapper.getCustomerId());
        // Milliseconds since the epoch, sent as decimal text.
        params.put("date", String.valueOf(driveRequestWrapper.getDate()));
        params.put("actionType", driveRequestWrapper.isNow() ? "NOW" : "RES");
        params.put("address", driveRequestWrapper.getLocation().getLabel());
        params.put("companyId", driveRequestWrapper.getCompanyId());
        params.put("customerName", PreferencesUtils.getCustomerName(activity));
        params.put("comment", driveRequestWrapper.getComment());
        // The GCM registration id is sent so the server can address replies to this device.
        params.put("regId", PreferencesUtils.getGcmRegistrationId(activity));
        params.put("requestId", requestId);

        String url = activity.getBaseUrl() + "/callTaxiFromApp";

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // The object's content is not checked; being non-null is enough to count as
                // accepted.
                if (json != null) {
                    try {
                        // Exceptions from ordered are swallowed, and the stored request id stays
                        // in place.
                        activity.ordered(activity.getString(R.string.request_sent));
                    } catch (Exception e) {

                    }
                } else {
                    // The id stored above is dropped, since no reply confirmed the request.
                    PreferencesUtils.removeRequestId(activity);
                    Toast.makeText(activity, R.string.request_not_processed, Toast.LENGTH_LONG)
                            .show();
                }
            }
        };

        aq.ajax(url, params, JSONObject.class, cb);

    }

    /**
     * sends a cancel request for the given request id to the server
     *
     * @param requestId
     * @param companyId
     * @param activity
     */
    public static void sendCancelRequest(String requestId, String companyId, final MainActivity activity) {
        AQuery aq = new AQuery(activity);

        Map<String, Object> params = new HashMap<String, Object>();
        // Only the request id, company, device and registration id identify the ride to cancel; no
        // location or time is sent.
        params.put("actionType", "CANCEL");
        params.put("deviceId", DeviceUtil.getRawDeviceId(activity));
        params.put("regId", PreferencesUtils.getGcmRegistrationId(activity));
        params.put("requestId", requestId);
        params.put("companyId", companyId);

        String url = activity.getBaseUrl() + "/cancelTaxiFromApp";

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                // Neither branch changes the stored request id.
                if (json != null) {
                    activity.canceled();
                } else {
                    Toast.makeText(activity, R.string.request_not_processed, Toast.LENGTH_LONG)
                            .show();
                }
            }
        };

        aq.ajax(url, params, JSONObject.class, cb);

    }

}
