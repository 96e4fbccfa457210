/*
 * Hosts a web page inside a WebView and wraps it with native controls for requesting a drive at
 * the user's current position. A position comes from a fused location fix, a stored favorite or
 * the last stored location. It is sent to the backend to find the nearest known point, whose map
 * URL is then loaded into the page. Request, cancel and favorite buttons are shown or hidden by
 * setupUI from the stored request id, the stored favorites and the current location; most state
 * changes end by calling it again. The page calls back through the "Android" JavaScript interface
 * to report a driver arrival, a moved pin or a wait timeout. Push intents update the drive state
 * and reload the page.
 */
package com.galbevio.pub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.galbevio.favorite.FavoritesDialog;
import com.galbevio.gcm.GcmRegisterCallBack;
import com.galbevio.gcm.GcmRequestUtil;
import com.galbevio.location.ACLocation;
import com.galbevio.request.DriveRequestUtil;
import com.galbevio.request.DriveRequestWrapper;
import com.galbevio.util.ACConstants;
import com.galbevio.util.DeviceUtil;
import com.galbevio.util.DisableDoubleClickListener;
import com.galbevio.util.PreferencesUtils;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class MainActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Log tag; only findLocation logs with it.
     */
    private static final String TAG = "MainActivity";
    /**
     * Read from the manifest meta-data in onCreate and overwritten from saved state on
     * re-creation; prefixes every backend URL built here.
     */
    private String baseUrl;
    /**
     * Read from the manifest meta-data; sent with drive, cancel and locate requests and appended
     * to the map URL.
     */
    private String companyId;
    /**
     * URL to show in the WebView on resume; tracks the last finished page other than about:blank,
     * or a location's URL set by load.
     */
    private String currentUrl;
    /**
     * Position the next request is made for; null until a fix, a favorite or the last stored
     * location supplies one, and setupUI hides the request button while it is null.
     */
    private ACLocation currentACLocation;
    /**
     * True from the start of a location search until an accurate fix is accepted; it also
     * suppresses the search prompt after re-creation.
     */
    private boolean isSearching;
    /**
     * Stays null when Google Play services is unavailable, so every use checks it or is gated by
     * locationSearchAvailable.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Set only by the connection callbacks; requestLocationUpdates refuses to start a search while
     * it is false.
     */
    private boolean locationSearchAvailable = false;
    /**
     * Counts consecutive fixes rejected for poor accuracy; every third one stops updates and asks
     * whether to keep trying.
     */
    private int badLocationRetries = 0;
    /**
     * Ensures one arrival notification per drive; set by triggerGeofence and cleared by push
     * responses in onNewIntent.
     */
    private boolean driveArrived;
    /**
     * Set when the user declines the initial location search, so a re-created activity does not
     * ask again.
     */
    private boolean ignoreSearchDialog;

    // used for the calculation of hours, mins and secs in case of pre-booking
    Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());

    /**
     * Second step of scheduling a pickup: the chosen hour and minute go to timeSelected, which
     * completes cal and opens the request screen in timed mode.
     */
    public static class TimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {

        /**
         * Hold the values the dialog was opened with; onTimeSet does not update them, so a saved
         * state reopens with those initial values.
         */
        int hour;
        int minute;

        /**
         * On a fresh start the picker shows the current time; after re-creation it shows the saved
         * hour and minute, and the clock style follows the device's 24-hour setting.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();

            // if state was saved, use the saved values
            if (savedInstanceState != null) {
                hour = savedInstanceState.getInt("hour");
                minute = savedInstanceState.getInt("minute");
            } else {
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
            }
            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this,
                    hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * The cast assumes this fragment is always hosted by MainActivity; any other host would
         * throw ClassCastException here.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.timeSelected(hourOfDay, minute);
        }

        /**
         * Keys "hour" and "minute" must match the ones read in onCreateDialog.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // out state is used for later use
            outState.putInt("hour", hour);
            outState.putInt("minute", minute);
        }
    }

    /**
     * First step of scheduling a pickup: stores the picked date in the activity's cal, then opens
     * TimePickerFragment for the time.
     */
    public static class DatePickerFragment extends DialogFragment implements
            DatePickerDialog.OnDateSetListener {

        int year;
        int month;
        int day;

        /**
         * Defaults to today, or to the saved year, month and day after re-creation; the month is
         * zero-based as in Calendar, so March is 2.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // if we have instance state = saved state , get the saved values
            if (savedInstanceState != null) {
                year = savedInstanceState.getInt("year");
                month = savedInstanceState.getInt("month");
                day = savedInstanceState.getInt("day");
            } else {
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            }
            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Fields are updated here so that onSaveInstanceState keeps the chosen date rather than
         * the initial one.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            this.year = year;
            this.month = month;
            this.day = day;

            MainActivity mainActivity = (MainActivity) getActivity();
            // save the date
            mainActivity.dateSelected(year, month, day);

            // show the time dialog
            DialogFragment newFragment = new TimePickerFragment();
            // Shown through the same fragment manager, so the time dialog opens as the date dialog
            // closes; confirming the time completes the request.
            newFragment.show(getFragmentManager(), "timePicker");
        }

        /**
         * Keys "year", "month" and "day" must match the ones read in onCreateDialog.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // out state is used for later use
            outState.putInt("year", year);
            outState.putInt("month", month);
            outState.putInt("day", day);
        }
    }

    // called when date is set
    public void dateSelected(int year, int month, int day) {
        // Sets only the date fields, so the hour and minute from before stay until timeSelected
        // overwrites them; the month arrives zero-based from the picker.
        cal.set(year, month, day);
    }

    // called when time is set
    public void timeSelected(int hourOfDay, int minute) {
        // Seconds are zeroed so the pickup time is on a whole minute; for example 5 March, 14:30
        // gives a cal of 14:30:00 on that day, whose millis are sent later.
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        // Timed mode tells the request flow to send cal's time as the pickup time instead of 0 for
        // an immediate request.
        confirmRequest(true);
    }

    // opens CallCabActivity for the current location; cal is reset once the request is sent
    private void confirmRequest(boolean timed) {
        // use the call cab activity.
        Intent intent = new Intent(this, CallCabActivity.class);
        // putting extra info
        intent.putExtra("location", currentACLocation);
        // The requested mode travels with the intent; onActivityResult reads "timed" back from the
        // returned intent, not from this one.
        intent.putExtra("timed", timed);
        // Request code 201 is matched in onActivityResult, where result 200 means the user
        // confirmed and a comment is attached.
        startActivityForResult(intent, 201);
    }

    /**
     * Used after an order or a cancel so that the page shows the new request state; it looks the
     * WebView up again when the delay ends.
     */
    private void reloadWebView() {
        // reload the web view after a short delay
        Handler handler = new Handler();
        // The Handler binds to the calling thread's looper; both callers post from runOnUiThread,
        // so the reload runs on the main thread 500 ms later.
        handler.postDelayed(new Runnable() {
            public void run() {
                WebView wv = new AQuery(MainActivity.this).find(R.id.main_web)
                        .getWebView();
                wv.reload();
            }
        }, 500);
    }

    /**
     * Asks for confirmation before sending a cancel for the stored request id; a No simply closes
     * the dialog.
     */
    private void cancelRequest() {
        // alert dialog to cancel request
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.cancel_taxi);
        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // if possible the request will be cancelled.
                        DriveRequestUtil.sendCancelRequest(PreferencesUtils
                                .getRequestId(MainActivity.this), companyId,
                                MainActivity.this);
                    }
                });
        // A null listener makes No only dismiss the dialog, and nothing is sent.
        builder.setNegativeButton(R.string.no, null);
        // show() does not block, so the reset of cal below happens right away, whatever the user
        // answers.
        builder.create().show();
        // reset cal to the current time
        cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
    }

    /**
     * Called from the page's script, not on the main thread; it does nothing unless a request id
     * is stored, so repeated timeouts after a cancel are ignored.
     */
    @JavascriptInterface
    public void triggerWaitTimeout() {
        // The stored request id is the single marker of an active request, shared with setupUI and
        // canceled.
        if (PreferencesUtils.hasRequestId(this)) {
            // to cancel the request at the back end
            DriveRequestUtil.sendCancelRequest(PreferencesUtils
                    .getRequestId(this), companyId, this);
            Toast.makeText(this, R.string.request_not_processed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows or hides the buttons based on the current location, the stored
     * favorites and the active request id.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setupUI() {
        // Rebuilt on every call because favorites, location and request state may have changed
        // since the last call; each call also replaces the click handlers.
        AQuery a = new AQuery(this);

        // Favorites are kept as one JSON array of ACLocation in preferences; with nothing stored
        // the list starts empty.
        String favorites = PreferencesUtils.getFavorites(this);
        // The TypeToken keeps the generic element type so Gson builds ACLocation objects instead
        // of generic maps.
        final List<ACLocation> items = favorites != null ? new Gson()
                .fromJson(
                        favorites,
                        new TypeToken<ArrayList<ACLocation>>() {
                        }.getType()) : new ArrayList<ACLocation>();

        // Offered only when a location exists and is not already saved, judged by ACLocation's
        // equals.
        a.id(R.id.add_favorite)
                .visibility(
                        currentACLocation != null
                                && !items.contains(currentACLocation) ? View.VISIBLE
                                : View.GONE)
                .clicked(new DisableDoubleClickListener() {
                    @Override
                    public void clicked(View v) {

                        // Removing first keeps the list free of duplicates and moves an existing
                        // entry to the end.
                        if (items.contains(currentACLocation)) {
                            items.remove(currentACLocation);
                        }
                        // The click handler captures the list built for this call; that list is
                        // rebuilt when setupUI runs again right after the store.
                        items.add(currentACLocation);

                        // The whole list is written back as JSON, which overwrites the stored
                        // value.
                        PreferencesUtils.storeFavorites(MainActivity.this,
                                new Gson().toJson(items));
                        // refresh the buttons
                        setupUI();
                    }
                });

        // setting the visibility and updating the current GPS
        a.id(R.id.refresh)
                .visibility(isGpsAvailable() ? View.VISIBLE : View.GONE)
                .clicked(new DisableDoubleClickListener() {
                    @Override
                    public void clicked(View v) {
                        requestLocationUpdates();
                    }
                });

        // Requesting needs a known position and no active request, so the request and cancel
        // buttons are never visible together.
        a.id(R.id.callTaxi)
                .visibility(
                        currentACLocation != null
                                && !PreferencesUtils.hasRequestId(this) ? View.VISIBLE
                                : View.GONE)
                .clicked(new DisableDoubleClickListener() {
                    @Override
                    public void clicked(View v) {
                        confirmRequest(false);
                    }
                });

        // Visible exactly when a request id is stored, which is the opposite of the request
        // button's request condition.
        a.id(R.id.cancelTaxi)
                .visibility(
                        PreferencesUtils.hasRequestId(this) ? View.VISIBLE
                                : View.GONE)
                .clicked(new DisableDoubleClickListener() {
                    @Override
                    public void clicked(View v) {
                        cancelRequest();
                    }
                });

        // visible if the list is not empty
        a.id(R.id.favorites)
                .visibility(!items.isEmpty() ? View.VISIBLE : View.GONE)
                .clicked(new DisableDoubleClickListener() {
                    @Override
                    public void clicked(View v) {
                        startActivityForResult(new Intent(MainActivity.this,
                                FavoritesDialog.class), 101);
                    }
                });

        // Registered on every setupUI call as well as in onResume, under the name the page's
        // script uses.
        WebView wv = a.id(R.id.main_web).getWebView();
        // expose this activity to the page's javascript
        wv.addJavascriptInterface(this, "Android");
    }

    /**
     * Initialization order: settings from the manifest, then Play services, then saved state, then
     * network and GPS checks; any failure in the first step ends the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Any failure here, including missing meta-data where metaData is null, leads to the toast
        // and finish below.
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            // Both keys must be declared as meta-data in the manifest; a missing key leaves the
            // field null and produces "null" inside the URLs.
            baseUrl = aBundle.getString("baseUrl");
            companyId = aBundle.getString("companyId");
            // Start page used until a location is loaded, for example baseUrl +
            // "/public/start.elb?companyId=" + companyId.
            currentUrl = baseUrl + "/public/start.elb?companyId=" + companyId;
        } catch (Exception e) {
            Toast.makeText(this, R.string.invalid_settings, Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }

        // Without Play services googleApiClient stays null and location search is never enabled,
        // but the page and the stored locations still work.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
            if (!googleApiClient.isConnected() || !googleApiClient.isConnecting()) {
                googleApiClient.connect();
            }
        } else {
            Toast.makeText(this, R.string.should_have_gps, Toast.LENGTH_LONG)
                    .show();
        }

        // Restored values override the defaults from above, so a rotation keeps the page, the
        // position, the pickup time and the dialog choices.
        if (savedInstanceState != null) {
            cal = (Calendar) savedInstanceState.getSerializable(ACConstants.CALENDAR);
            currentUrl = savedInstanceState.getString(ACConstants.CURRENT_URL);
            isSearching = savedInstanceState.getBoolean(ACConstants.IS_SEARCHING);
            currentACLocation = (ACLocation) savedInstanceState
                    .getSerializable(ACConstants.CURRENT_LOCATION);
            driveArrived = savedInstanceState.getBoolean(ACConstants.DRIVE_ARRIVED, false);
            ignoreSearchDialog = savedInstanceState
                    .getBoolean(ACConstants.IGNORE_SEARCH_DIALOG);
            // companyId is not restored because the manifest read above already set it again.
            baseUrl = savedInstanceState.getString(ACConstants.BASE_URL);
        }

        // check online, with no network, alert the user with a message and
        // finish the app
        boolean online = DeviceUtil.isOnline(this);
        // finish() has no early return here, but the rest of setup is in the else branch, so
        // nothing more happens when offline.
        if (!online) {
            Toast.makeText(this, R.string.must_be_online, Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {

            AQuery q = new AQuery(this);

            // The search prompt is offered only when the GPS provider is enabled.
            if (!isGpsAvailable()) {
                Toast.makeText(this, R.string.should_have_gps,
                        Toast.LENGTH_LONG).show();
            } else {

                // if current location is null , not searching , not ignoring to
                // search then show dialog
                if (currentACLocation == null && !isSearching
                        && !ignoreSearchDialog) {
                    // Asks once whether to search for a fix; Yes starts updates, which succeeds
                    // only if the Play services connection is already up.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.ask_search_gps).setTitle(
                            R.string.no_gps_location);
                    builder.setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    requestLocationUpdates();
                                }
                            });
                    builder.setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Remembered in saved state so the prompt does not come back
                                    // on rotation.
                                    ignoreSearchDialog = true;
                                }
                            });
                    builder.create().show();
                }
            }

            // set on click listener
            q.id(R.id.preferences).clicked(new DisableDoubleClickListener() {
                @Override
                public void clicked(View v) {
                    Intent preference = new Intent(MainActivity.this,
                            ACPrefActivity.class);
                    startActivity(preference);
                }
            });

            // Falls back to the last location stored by findLocation, so a restart shows the
            // previous map without a new fix.
            if (currentACLocation == null) {
                currentACLocation = PreferencesUtils
                        .getLastLocation(MainActivity.this);
                if (currentACLocation != null) {
                    load(currentACLocation);
                }
            }

            // Runs even without a location so that the buttons start out in the right visibility.
            setupUI();

        }

    }

    /**
     * Runs on every return to the foreground: it configures the WebView, reloads the current page
     * and drops an expired request before refreshing the buttons.
     */
    @Override
    protected void onResume() {

        super.onResume();

        boolean online = DeviceUtil.isOnline(this);
        if (online) {
            AQuery q = new AQuery(this);
            WebView webView = q.id(R.id.main_web).getWebView();
            // Script must be enabled for the page to call the "Android" interface.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(this, "Android");
            // The client records each finished page so that onResume and saved state reopen where
            // the user was.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {

                    // about:blank is loaded as a clearing step in load and onNewIntent; skipping
                    // it keeps currentUrl on the real page.
                    if (!"about:blank".equals(url)) {
                        currentUrl = url;
                        super.onPageFinished(view, url);
                    }
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
            });

            // After a failed settings read currentUrl may be empty, so nothing is loaded.
            if (!TextUtils.isEmpty(currentUrl)) {
                webView.loadUrl(currentUrl);
            }

        }

        // Drops a stored request that has expired; the setupUI call after it then hides the cancel
        // button.
        if (PreferencesUtils.cancelExpiredRequest(this)) {
            Toast.makeText(this, R.string.deleted_expired_request,
                    Toast.LENGTH_LONG).show();
        }
        setupUI();

    }

    /**
     * Stops location updates while in the background; the listener is this activity, so no fix
     * arrives while it is paused.
     */
    @Override
    protected void onPause() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        super.onPause();
    }

    /**
     * Every key written here is read back in onCreate under the same ACConstants key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ACConstants.CURRENT_URL, currentUrl);
        outState.putSerializable(ACConstants.CALENDAR, cal);
        outState.putBoolean(ACConstants.IS_SEARCHING, isSearching);
        outState.putSerializable(ACConstants.CURRENT_LOCATION, currentACLocation);
        outState.putBoolean(ACConstants.DRIVE_ARRIVED, driveArrived);
        outState.putBoolean(ACConstants.IGNORE_SEARCH_DIALOG, ignoreSearchDialog);
        outState.putString(ACConstants.BASE_URL, baseUrl);

    }

    /**
     * Request code 101 with result 100 is a picked favorite; 201 with result 200 is a confirmed
     * request from CallCabActivity; every case except the favorite reloads the current location.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A chosen favorite replaces any running search, so updates are removed before the
        // location is swapped.
        if (requestCode == 101 && resultCode == 100) {
            // a favorite was picked, stop searching for the location
            if (googleApiClient != null && googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient, this);
            }
            // The favorite is used directly as the request position and the request screen opens
            // in immediate mode.
            currentACLocation = (ACLocation) data
                    .getSerializableExtra("favorite");
            // This opens CallCabActivity again, so the favorite path ends in the 201 branch below.
            confirmRequest(false);
        } else {
            // result from CallCabActivity
            if (requestCode == 201 && resultCode == 200) {
                // get the comment
                String comment = data.getStringExtra("comment");
                // now create drive request wrapper
                DriveRequestWrapper driveRequest = DriveRequestUtil
                        .createDriveRequestWrapper(companyId, PreferencesUtils
                                        .getCustomerId(this), currentACLocation,
                                data.getBooleanExtra("timed", false) ? cal.getTimeInMillis() : 0,
                                MainActivity.this, comment);
                // The returned intent's "timed" flag chooses between cal's millis as pickup time
                // and 0 for immediate; cal is reset afterwards so a later request does not reuse
                // an old booking time.
                cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
                DriveRequestUtil.sendRequestToServlet(this, driveRequest);
            }

            // Reloads the location's page so it shows the new state, also when the user backed out
            // of a dialog.
            if (currentACLocation != null)
                load(currentACLocation);
        }
    }

    /**
     * Location services are connected, location search can be started.
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Only from here on may requestLocationUpdates register for fixes.
        locationSearchAvailable = true;
    }

    /**
     * A suspended connection disables searching until onConnected runs again.
     */
    @Override
    public void onConnectionSuspended(int i) {
        locationSearchAvailable = false;
    }

    /**
     * A failed connection keeps searching disabled; no retry is made here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        locationSearchAvailable = false;
    }

    /**
     * Load a web page based on location of history or favorites.
     *
     * @param favorite
     */
    public void load(final ACLocation favorite) {
        // Posted to the main thread because callers include the AQuery callback and script-driven
        // paths; the WebView may only be used on the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                currentUrl = favorite.getUrl();
                currentACLocation = favorite;
                AQuery q = new AQuery(MainActivity.this);
                WebView webView = q.id(R.id.main_web).getWebView();
                // Loading a blank page first forces a fresh load even when the URL equals the
                // current one; onPageFinished ignores the blank page.
                webView.loadUrl("about:blank");
                webView.loadUrl(favorite.getUrl());
                setupUI();
            }
        });
    }

    /**
     * Used by findLocation to build the locate URL.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Used by findLocation for the request header and the map URL parameter.
     */
    public String getCompanyId() {
        return companyId;
    }

    /**
     * Receives push intents while the activity is already running; intents without extras are
     * ignored entirely.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification sound plays for any intent with extras, before the response code is
        // checked.
        if (intent.getExtras() != null) {
            // Any failure while playing the sound is swallowed so the state update below still
            // runs.
            try {
                Uri notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
                        notification);
                r.play();
            } catch (Exception e) {
                // playing the sound is optional
            }

            // Absent for intents without a response code, in which case only the sound and the
            // reload happen.
            final String response = intent.getStringExtra("responseCode");

            // A cancel or reject from the other side shows a dialog and clears driveArrived so a
            // new drive can notify again.
            if (response != null
                    && (response.equals("CANCEL") || response.equals("REJECT"))) {
                driveArrived = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(
                        getString(R.string.drive_request_canceled)).setMessage(
                        getString(
                                R.string.your_drive_is_canceled)).create()
                        .show();
            } else if (response != null
                    && (response.equals("CUSTOMER_CANCEL")
                    || response.equals("START")
                    || response.equals("END") || response
                    .equals("ACCEPT"))) {
                // These responses only clear driveArrived so that the next arrival event can
                // notify again.
                driveArrived = false;
            }

            // The WebView is used on the main thread; setupUI runs first so the buttons match the
            // new request state.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AQuery q = new AQuery(MainActivity.this);
                    WebView webView = q.id(R.id.main_web).getWebView();
                    if (webView != null) {
                        setupUI();
                        // Reloads the page the WebView shows now, not currentUrl, using the same
                        // blank-then-load step as load.
                        String lastURL = webView.getUrl();
                        webView.loadUrl("about:blank");
                        webView.loadUrl(lastURL);
                    }
                }
            });
        }
    }

    /**
     * Helper called from javascript when the driver is arrived.
     *
     * @param distance
     */
    @JavascriptInterface
    public void triggerGeofence(Integer distance, String driveNumber) {
        // if sts of drive arrived is false
        if (!driveArrived) {
            // display notification
            int NOTIFICATION_ID = 3;
            // Called from script on a background thread; the driveArrived guard makes repeated
            // calls for the same drive post only one notification.
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Tapping the notification opens this activity; request code 0 and flags 0 are fixed.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true)
                    .setContentTitle(getString(R.string.drive_request, driveNumber))
                    .setContentText(getString(R.string.driver_is_arrived, driveNumber)
            );
            mBuilder.setContentIntent(contentIntent);
            // The fixed id 3 means a later arrival replaces the earlier notification instead of
            // adding one.
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            Toast.makeText(this, getString(R.string.driver_is_arrived, driveNumber), Toast.LENGTH_LONG).show();
            // Remains set until onNewIntent sees a response code that clears it.
            driveArrived = true;
        }
    }

    /**
     * @return The location accuracy threshold from the preferences.
     */
    public float getAccuracy() {
        // Converts the stored preference to a float in metres for comparison with
        // Location.getAccuracy in onLocationChanged.
        return Double.valueOf(
                PreferencesUtils.getAccuracy(MainActivity.this)).floatValue();
    }

    /**
     * Called when ordering is complete. Runs on main thread , shows a message
     * to the user , and updates UI elements, then reloads the web view.
     *
     * @param msg
     */
    public void ordered(final String msg) {
        // May be called off the main thread, so the toast, the button refresh and the reload are
        // posted together.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                setupUI();
                reloadWebView();
            }
        });
    }

    /**
     * Starts a high-accuracy search with one-second updates when Play services is connected;
     * otherwise it only tells the user no fix is available.
     */
    @SuppressWarnings("deprecation")
    public void requestLocationUpdates() {
        // Since the flag is set only in onConnected, googleApiClient is non-null and connected
        // when this branch runs.
        if (locationSearchAvailable) {
            Toast.makeText(MainActivity.this, R.string.searching_gps,
                    Toast.LENGTH_LONG).show();
            isSearching = true;
            // Fixes arrive about once per second at high accuracy until onLocationChanged removes
            // the updates.
            LocationRequest locationRequest =
                    LocationRequest.create().setInterval(1000).setFastestInterval(1000)
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates
                    (googleApiClient, locationRequest, this);
        } else {
            Toast.makeText(this, R.string.no_gps_location, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks only whether the GPS provider is enabled in system settings, independently of the
     * Play services connection.
     */
    public boolean isGpsAvailable() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Accepts a fix when it has no accuracy or its accuracy is within getAccuracy(); with a
     * threshold of 50, a 30 m fix is accepted and an 80 m fix is rejected and counted.
     */
    @Override
    public void onLocationChanged(Location location) {

        // accept the location if it has no accuracy or its accuracy is
        // within the accepted threshold.
        if (!location.hasAccuracy()
                || location.hasAccuracy()
                && location.getAccuracy() <= getAccuracy()) {

            // User settings ignored if the location has no accuracy.
            badLocationRetries = 0;
            // Updates stop at the first acceptable fix, so findLocation runs once per search.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            isSearching = false;
            findLocation(location);
        } else {
            // The location has accuracy above the accepted threshold. Inform
            // the user.
            Toast.makeText(
                    this,
                    getString(
                            R.string.bad_accuracy,
                            "" + location.getAccuracy()),
                    Toast.LENGTH_SHORT).show();
            // The counter is reset only by an accepted fix, so it keeps growing across the rounds
            // the user chooses to continue.
            badLocationRetries++;
            // The question comes on the 3rd, 6th, 9th rejected fix and so on; the count shown is
            // the running total, for example 6.
            if (badLocationRetries % 3 == 0) {// 3 times
                // Don't keep searching , ask the user if
                // keep searching.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                // Yes restarts updates through requestLocationUpdates; No leaves them stopped
                // while isSearching stays true.
                new AlertDialog.Builder(this)
                        .setTitle(
                                getString(
                                        R.string.keep_trying_after_retries,
                                        ""
                                                + badLocationRetries))
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        requestLocationUpdates();
                                    }
                                })
                        .setNegativeButton(R.string.no, null).create().show();
            }
        }

    }

    /**
     * Resolves a raw fix into an ACLocation: the backend returns the nearest known point and a map
     * URL, which is stored as the last location and loaded.
     */
    protected void findLocation(Location location) {
        final AQuery q = new AQuery(this);
        // Hidden while the lookup runs; load calls setupUI, which decides again whether to show
        // it.
        q.id(R.id.add_favorite).visibility(View.GONE);
        final String deviceId = DeviceUtil.getRawDeviceId(this);
        // Posts the fix as "lat" and "lng" with the device id and company id as headers.
        String url = getBaseUrl() + "/locateNearestSinglePoint";
        Log.w(TAG, url);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("lat", location.getLatitude());
        params.put("lng", location.getLongitude());
        // AQuery runs the request asynchronously and calls back on the main thread, so the
        // callback can show toasts and dialogs directly.
        q.ajax(url, params, JSONObject.class,
                new AjaxCallback<JSONObject>() {

                    @Override
                    public void callback(String url, JSONObject json,
                                         AjaxStatus status) {
                        // A null object is treated as a failed lookup and only shows the error
                        // toast.
                        if (json != null) {
                            Gson gson = new Gson();
                            Type stringStringMap = new TypeToken<Map<String, String>>() {
                            }.getType();
                            Map<String, String> reply = gson.fromJson(
                                    json.toString(), stringStringMap);
                            String name = reply.get("name");
                            String distance = reply.get("distance");
                            String senderId = reply.get("SENDER_ID");
                            // Query parameters are appended to the returned mapUrl, for example
                            // mapUrl + "?latitude=1.5&longitude=2.5&deviceid=" + the device id +
                            // "&companyid=" + companyId + "&lang=en".
                            String mapUrl = reply.get("mapUrl")
                                    + "?latitude=" + location.getLatitude()
                                    + "&longitude=" + location.getLongitude()
                                    + "&deviceid=" + deviceId
                                    + "&companyid=" + getCompanyId()
                                    + "&lang="
                                    + Locale.getDefault().getLanguage();
                            // A sender id in the reply is stored before the registration check,
                            // because the check reads it back from preferences.
                            if (senderId != null) {
                                PreferencesUtils.storeSenderId(
                                        MainActivity.this, senderId);
                                // check if registered
                                showRegistrationDialogIfNeeded();
                            }
                            Toast.makeText(
                                    MainActivity.this,
                                    getString(R.string.nearest_known)
                                            + name
                                            + " | "
                                            + getString(R.string.distance)
                                            + ": " + distance,
                                    Toast.LENGTH_LONG).show();
                            // The label is the nearest point's name, while the coordinates are the
                            // device's own fix, not the point's.
                            ACLocation acCurrentLocation = new ACLocation(name,
                                    mapUrl, location.getLatitude(), location.getLongitude()
                            );
                            // Stored so that onCreate can fall back to it after a restart.
                            PreferencesUtils
                                    .storeLastLocation(
                                            acCurrentLocation,
                                            MainActivity.this
                                    );
                            // Sets currentACLocation and loads the map, which makes the request
                            // button available.
                            load(acCurrentLocation);
                        } else {
                            // Shown when the lookup fails or returns no object; currentACLocation
                            // keeps its previous value.
                            Toast.makeText(MainActivity.this,
                                    R.string.unable_to_geocode, Toast.LENGTH_LONG)
                                    .show();
                        }

                    }
                }.header("deviceId", deviceId).header("companyId", getCompanyId()));
    }

    /**
     * Offers push registration when a sender id is stored but no registration id has been saved
     * yet.
     */
    private void showRegistrationDialogIfNeeded() {
        // if previousley registered , get the reg id
        String gcmRegistrationId = PreferencesUtils
                .getGcmRegistrationId(this
                );
        // check if the command for registration is recieved
        // check if the registration id exists
        if (PreferencesUtils.hasSenderId(this
        )
                && gcmRegistrationId.isEmpty()) {
            // Registration starts only after the user agrees and Play services passes DeviceUtil's
            // check.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_gcm_registration);
            builder.setMessage(R.string.ac_reg_now);
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // When the check fails nothing is registered and the dialog simply
                            // closes.
                            if (DeviceUtil.checkPlayServices(MainActivity.this
                            )) {
                                // registerInBackground calls onSuccess or onFail off the main
                                // thread, so both handlers post their UI work with runOnUiThread.
                                GcmRequestUtil
                                        .registerInBackground(
                                                new GcmRegisterCallBack() {

                                                    @Override
                                                    public void onSuccess(
                                                            final String registrationId
                                                    ) {

                                                        // registration id ,
                                                        // and shared
                                                        // preferences
                                                        PreferencesUtils
                                                                .storeGcmRegistrationId(
                                                                        MainActivity.this,
                                                                        registrationId
                                                                );
                                                        // updating back ui
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                setupUI();
                                                                Toast.makeText(
                                                                        MainActivity.this,
                                                                        R.string.registration_success,
                                                                        Toast.LENGTH_LONG
                                                                ).show();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onFail() {
                                                        // fail , show back
                                                        // ui
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                // Turning the preference off records that push
                                                                // messaging cannot be used on this device.
                                                                PreferencesUtils
                                                                        .storeUseGCM(
                                                                                MainActivity.this,
                                                                                false
                                                                        );
                                                                Toast.makeText(
                                                                        MainActivity.this,
                                                                        "Cannot use google play cloud messaging",
                                                                        Toast.LENGTH_LONG
                                                                ).show();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public Context getContext() {
                                                        return MainActivity.this;
                                                    }
                                                });

                            }
                        }

                    }).setNegativeButton(R.string.no, null);
            builder.create().show();
        }

    }

    /**
     * Update UI for cancelled request & remove the request id.
     */
    public void canceled() {
        // The id is removed before the UI refresh, so setupUI hides the cancel button and shows
        // the request button again.
        PreferencesUtils.removeRequestId(this);
        runOnUiThread(new Runnable() {
            public void run() {
                setupUI();
                reloadWebView();
            }
        });
    }

    /**
     * Called from script when the user moves the position on the page; it changes the current
     * location in place and throws if no location has been set.
     */
    @JavascriptInterface
    public void setNewLocation(double newLat, double newLng) {
        // The URL of the location is not changed, so only the coordinates and the label go into
        // the next request.
        currentACLocation.setLat(newLat);
        currentACLocation.setLng(newLng);
        // The label becomes the coordinates as text, for example "47.1,8.5".
        currentACLocation.setLabel(newLat + "," + newLng);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shown directly without setupUI's check, because the moved position is treated as
                // a new place that may be saved as a favorite.
                new AQuery(MainActivity.this).id(R.id.add_favorite)
                        .visibility(View.VISIBLE);
            }
        });
    }

}
