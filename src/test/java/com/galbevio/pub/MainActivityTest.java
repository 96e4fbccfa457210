/*
 * Tests MainActivity's start and locate flow against TaxiCompanyServer: settings and network
 * checks, the GPS question, accuracy retries, geocoding into a stored place, push registration,
 * favorites, double-tap guarding, request expiry, and the calls the page's script makes. Shadow
 * managers play the device, and stored preferences set up each case before launch.
 */
package com.galbevio.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.galbevio.location.ACLocation;
import com.galbevio.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startLoadsTheCompanyStartPageAndAsksToSearchGps() {
        launch();
        assertEquals(BASE_URL + "/public/start.elb?companyId=city-cabs", mainUrl());
        assertEquals(main.getString(R.string.ask_search_gps), shadowOf(latestDialog()).getMessage());
        assertFalse(visible(main, R.id.callTaxi));
        // The page's script reaches MainActivity itself under the name Android.
        assertSame(main, shadowOf((WebView) main.findViewById(R.id.main_web)).getJavascriptInterface("Android"));

        AlertDialog asked = latestDialog();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The latest dialog stays the same object after recreation, so the recreated activity did
        // not ask again.
        controller.recreate();
        assertSame("no is remembered", asked, latestDialog());
    }

    @Test
    public void startWithoutSettingsOrNetworkFinishesAndAStoredPlaceOutlivesRecreation() {
        // Removing the package's meta-data leaves MainActivity without its settings, so it toasts
        // and finishes. The meta-data is restored afterwards because later launches share this
        // package info.
        ApplicationInfo app = shadowOf(context().getPackageManager())
                .getInternalMutablePackageInfo(context().getPackageName()).applicationInfo;
        Bundle metaData = app.metaData;
        app.metaData = null;
        launch();
        assertEquals(main.getString(R.string.invalid_settings), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        app.metaData = metaData;

        ConnectivityManager network = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With both Wi-Fi and mobile info null, the app counts itself offline.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        launch();
        assertEquals(main.getString(R.string.must_be_online), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        // Only mobile is restored and Wi-Fi stays null, so one network is enough.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        launchAt(48.2085, 16.3721);
        String page = BASE_URL + "/public/map.elb?latitude=48.2085&longitude=16.3721";
        assertEquals(page, mainUrl());
        assertTrue(visible(main, R.id.callTaxi));
        // The stored place outlives recreation: the same page and call button come back.
        controller.recreate();
        main = controller.get();
        assertEquals(page, mainUrl());
        assertTrue(visible(main, R.id.callTaxi));
    }

    @Test
    public void locateMeLoadsTheNearestKnownPlace() throws Exception {
        launch();
        answer(DialogInterface.BUTTON_POSITIVE);
        // A 20 m fix is good enough. The server answers with its nearest known place, and the
        // toast carries that place's name and distance.
        fix(48.2, 16.37, 20f);
        waitForToast("Nearest known place: Old Town Square | Distance: 958 m");
        ACLocation stored = PreferencesUtils.getLastLocation(main);
        assertEquals("Old Town Square", stored.getLabel());
        assertEquals(stored.getUrl(), mainUrl());
        // The URL begins with the fix's own coordinates, and the reply adds more parameters after
        // the &.
        assertTrue(mainUrl().startsWith(BASE_URL + "/public/map.elb?latitude=48.2&longitude=16.37&"));
        assertTrue(visible(main, R.id.callTaxi));
    }

    @Test
    public void fixesWorseThanTheAccuracyAreRetriedAndEveryThirdAsks() throws Exception {
        launch();
        answer(DialogInterface.BUTTON_POSITIVE);
        for (int i = 1; i <= 3; i++) {
            // Under the default setting an 80 m fix is rejected, and each rejection toasts its
            // accuracy as 80.0.
            fix(48.2, 16.37, 80f);
            assertEquals(main.getString(R.string.bad_accuracy, "80.0"), ShadowToast.getTextOfLatestToast());
        }
        // The third rejection in a row opens a dialog that asks whether to keep trying, with the
        // count 3 in its title.
        assertEquals(main.getString(R.string.keep_trying_after_retries, "3"), shadowOf(latestDialog()).getTitle());
        // While that dialog is unanswered, even a 10 m fix is not taken, so updates must be
        // paused.
        fix(48.2, 16.37, 10f);
        assertNull("updates stopped", PreferencesUtils.getLastLocation(main));

        answer(DialogInterface.BUTTON_POSITIVE);
        // After yes, a 50 m fix is accepted, so the default limit lies between 50 and 80.
        fix(48.2, 16.37, 50f);
        waitFor(() -> PreferencesUtils.getLastLocation(main) != null);

        click(main, R.id.refresh);
        // Refresh starts a new locate. A fix without any accuracy is accepted.
        fix(48.3, 16.37, null);
        waitFor(() -> PreferencesUtils.getLastLocation(main).getLat() == 48.3);
    }

    @Test
    public void aReplyThatIsNotJsonIsNoPlace() throws Exception {
        launch();
        // With the server down, the locate gets no usable reply, shows the geocode failure and
        // stores no place.
        server.stop();
        answer(DialogInterface.BUTTON_POSITIVE);
        fix(48.2, 16.37, 20f);
        waitForToast(main.getString(R.string.unable_to_geocode));
        assertNull(PreferencesUtils.getLastLocation(main));
    }

    @Test
    public void aSenderIdInTheReplyRegistersForPushMessages() throws Exception {
        launch();
        answer(DialogInterface.BUTTON_POSITIVE);
        fix(48.2, 16.37, 20f);
        waitFor(() -> latestDialog().isShowing()
                && main.getString(R.string.no_gcm_registration).equals(shadowOf(latestDialog()).getTitle()));
        // The sender id arrives in the locate reply and is stored before the registration dialog
        // is answered.
        assertEquals("480215379116", PreferencesUtils.getSenderId(main));
        answer(DialogInterface.BUTTON_POSITIVE);
        waitForToast(main.getString(R.string.registration_success));
        assertFalse(PreferencesUtils.getGcmRegistrationId(main).isEmpty());
    }

    @Test
    public void addFavoriteStoresThePlaceOnce() {
        launchAt(48.2085, 16.3721);
        // The add button shows only for a place not yet saved, and the favorites button only once
        // favorites exist.
        assertTrue(visible(main, R.id.add_favorite));
        assertFalse(visible(main, R.id.favorites));
        click(main, R.id.add_favorite);
        assertEquals("[{\"label\":\"Old Town Square\",\"url\":\"" + BASE_URL
                + "/public/map.elb?latitude\\u003d48.2085\\u0026longitude\\u003d16.3721\",\"lat\":48.2085,\"lng\":16.3721}]",
                PreferencesUtils.getFavorites(main));
        assertFalse(visible(main, R.id.add_favorite));
        assertTrue(visible(main, R.id.favorites));
    }

    @Test
    public void aSecondTapWithinASecondIsIgnored() {
        launchAt(48.2085, 16.3721);
        View callTaxi = main.findViewById(R.id.callTaxi);
        // Both taps come at the same clock time, so DisableDoubleClickListener drops the second
        // and only one start is recorded.
        callTaxi.performClick();
        callTaxi.performClick();
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Exactly one second later the gap equals the interval, which is not less than it, so the
        // tap passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        callTaxi.performClick();
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void aRequestOlderThanFiveMinutesIsDroppedOnResume() {
        launchAt(48.2085, 16.3721);
        PreferencesUtils.storeRequestId(main, "r-1");
        // A request 4 minutes old survives resume, and one 6 minutes old is dropped with a toast,
        // so the limit lies between them.
        requestSentMinutesAgo(4);
        controller.pause().resume();
        assertTrue(visible(main, R.id.cancelTaxi));

        requestSentMinutesAgo(6);
        controller.pause().resume();
        assertEquals(main.getString(R.string.deleted_expired_request), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferencesUtils.hasRequestId(main));
        assertFalse(visible(main, R.id.cancelTaxi));
        assertTrue(visible(main, R.id.callTaxi));
    }

    /**
     * Writes the request time straight into the PreferencesUtils file in milliseconds; 6 minutes
     * is 6*60*1000 = 360000.
     */
    private void requestSentMinutesAgo(int minutes) {
        main.getSharedPreferences(PreferencesUtils.PREFS, Context.MODE_PRIVATE).edit()
                .putLong("requestDate", System.currentTimeMillis() - minutes * 60 * 1000).commit();
    }

    @Test
    public void thePageMovesThePlaceAndReportsTheDriver() {
        launchAt(48.2085, 16.3721);
        click(main, R.id.add_favorite);
        // A position from the page makes a new place that is not yet a favorite, so the add button
        // shows again.
        main.setNewLocation(48.21, 16.36);
        idle();
        assertTrue(visible(main, R.id.add_favorite));
        click(main, R.id.add_favorite);
        // A place set by the page has no name, so its label is "lat,lng".
        assertTrue(PreferencesUtils.getFavorites(main).contains("\"label\":\"48.21,16.36\",\"url\""));

        // Of the two reports for the same driver, only one shows a toast, and that toast says the
        // driver has arrived. A notification titled with the driver is posted too.
        main.triggerGeofence(40, "D-17");
        main.triggerGeofence(20, "D-17");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.driver_is_arrived, "D-17"), ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Drive request D-17", shadowOf(shadowOf(notifications).getAllNotifications().get(0))
                .getContentTitle());
    }
}
