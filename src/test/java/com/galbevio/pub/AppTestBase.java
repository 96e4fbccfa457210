/*
 * The base class of the app tests. Each test gets a fresh TaxiCompanyServer before it runs,
 * launches MainActivity through a kept ActivityController, and imitates the user's taps, GPS fixes
 * and dialog answers through Robolectric shadows. Work queued on the paused main looper runs only
 * when a helper idles it. waitFor covers replies that come from other threads.
 */
package com.galbevio.pub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.galbevio.location.ACLocation;
import com.galbevio.util.PreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import taxicompany.TaxiCompanyServer;

/** Runs the app from MainActivity's start against the back-end stand-in on the manifest's port. */
public abstract class AppTestBase {

    /**
     * Must name the same host and port as TaxiCompanyServer.PORT and the app's settings; tests
     * compare loaded URLs against it.
     */
    protected static final String BASE_URL = "http://localhost:8089";
    protected TaxiCompanyServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity main;

    @Before
    public void startServer() throws Exception {
        // Unlike AppHost, a port already in use fails the test here.
        server = new TaxiCompanyServer(TaxiCompanyServer.PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity launch() {
        // The controller is kept so tests can later recreate, pause, resume or send a new intent
        // to this same activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        return main;
    }

    /** Launches the app with a place stored by an earlier locate. */
    protected MainActivity launchAt(double lat, double lng) {
        // Stored before launch so MainActivity finds the place on start. For 48.2085, 16.3721 the
        // URL is BASE_URL/public/map.elb?latitude=48.2085&longitude=16.3721, which
        // MainActivityTest expects as the loaded page.
        PreferencesUtils.storeLastLocation(new ACLocation("Old Town Square",
                BASE_URL + "/public/map.elb?latitude=" + lat + "&longitude=" + lng, lat, lng), context());
        return launch();
    }

    /** A fix from the GPS provider, a second after the last one, as the device gives it. */
    protected void fix(double lat, double lng, Float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A null accuracy leaves the Location without one, so hasAccuracy() is false.
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        // Both the wall time and the elapsed time are set, so code that checks the age of the fix
        // by either clock sees it as new.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the shadow
        // LocationManager. idle then runs whatever they posted.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    /** callTaxi, then CallCabActivity with this comment and the given button, its result back in MainActivity. */
    protected void callTaxi(String comment, int button) {
        click(main, R.id.callTaxi);
        callCab(comment, button);
    }

    /** CallCabActivity, started by MainActivity, with this comment and the given button. */
    protected void callCab(String comment, int button) {
        // Takes the recorded startActivityForResult off the queue. If nothing was started, started
        // is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        CallCabActivity cab = Robolectric.buildActivity(CallCabActivity.class, started.intent).setup().get();
        ((EditText) cab.findViewById(R.id.editText)).setText(comment);
        click(cab, button);
        // A button that does not finish CallCabActivity sets no result, so the test stops here.
        assertTrue(cab.isFinishing());
        // Robolectric does not carry the result between separately built activities, so it is
        // delivered to MainActivity by hand, under the request code of the recorded start.
        shadowOf(main).receiveResult(started.intent, shadowOf(cab).getResultCode(), shadowOf(cab).getResultIntent());
        idle();
    }

    /** Presses this button of the latest dialog. */
    protected static void answer(int button) {
        // Throws if no dialog was ever built. The button constant is one of the
        // DialogInterface.BUTTON_ values.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work and server replies reach the main looper until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. Each round idles the main looper, so replies
        // that other threads posted there get run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Checked once more after the loop, so a condition that never held fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A tap, a second after whatever came before, as a user's are. */
    protected static void click(Activity activity, int id) {
        // Advancing the looper clock, which SystemClock follows under Robolectric, keeps taps out
        // of DisableDoubleClickListener's window. After a tap at t, the next one comes at t+1000,
        // and 1000 is not under 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        idle();
    }

    protected String mainUrl() {
        return shadowOf((WebView) main.findViewById(R.id.main_web)).getLastLoadedUrl();
    }
}
