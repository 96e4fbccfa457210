/*
 * Plays a GCM push end to end: a broadcast to the manifest receiver, the started GcmIntentService,
 * and the MainActivity intent it forwards, delivered to the running activity as a new intent. The
 * tests then check which response codes show a dialog and how the buttons and page follow the
 * stored request.
 */
package com.galbevio.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.galbevio.gcm.GcmIntentService;
import com.galbevio.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    /** A GCM message as the device gets it; the host then does what Android does with it. */
    private void push(String responseCode) throws InterruptedException {
        // Action and category are those GCM uses, the category being the app's package, so the
        // receiver declared in the manifest takes it.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.galbevio.pub").putExtra("responseCode", responseCode));
        idle();
        Intent service = shadowOf(context()).getNextStartedService();
        assertNotNull("the receiver starts the service", service);
        // startCommand hands the intent to IntentService, whose onHandleIntent runs on a worker
        // thread, so the started activity is waited for.
        Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
        waitFor(() -> shadowOf(context()).peekNextStartedActivity() != null);
        Intent started = shadowOf(context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Delivers the forwarded intent to the running activity, as SINGLE_TOP does on a device.
        controller.newIntent(started);
        idle();
    }

    @Test
    public void aCanceledDriveIsShownAndThePageReloaded() throws Exception {
        launchAt(48.2085, 16.3721);
        String page = mainUrl();
        // A stored request id is needed for the CANCEL message to be shown and for the cancel
        // button to stay.
        PreferencesUtils.storeRequestId(main, "r-1");
        push("CANCEL");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.drive_request_canceled), shadowOf(dialog).getTitle());
        assertTrue("buttons refreshed", visible(main, R.id.cancelTaxi));
        // The page is reloaded at the same URL.
        assertEquals(page, mainUrl());

        dialog.dismiss();
        PreferencesUtils.removeRequestId(main);
        push("ACCEPT");
        // An ACCEPT with no stored request builds no new dialog, so the latest one is still the
        // dismissed CANCEL dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(visible(main, R.id.callTaxi));
    }
}
