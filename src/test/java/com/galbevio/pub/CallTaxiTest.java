/*
 * Tests for calling, pre-booking and cancelling a taxi. Each request is checked against what
 * TaxiCompanyServer kept for its id, and against the call and cancel buttons and the toasts. The
 * name and customer id come from the preference screen.
 */
package com.galbevio.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;

import com.galbevio.util.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CallTaxiTest extends AppTestBase {

    /**
     * Returns the id MainActivity stored once the sent toast appeared. The server keeps the
     * request's parameters under this id.
     */
    private String requestSent(String comment) throws InterruptedException {
        callTaxi(comment, R.id.callNow);
        waitForToast(main.getString(R.string.request_sent));
        return PreferencesUtils.getRequestId(main);
    }

    /**
     * The positive answer confirms the cancel dialog that the cancel button opens.
     */
    private void cancelTaxi() {
        click(main, R.id.cancelTaxi);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void callATaxiSendsTheRequestWithItsComment() throws Exception {
        launchAt(48.2085, 16.3721);
        Map<String, String> kept = server.getRequest(requestSent("two suitcases"));
        assertEquals("two suitcases", kept.get("comment"));
        assertEquals("NOW", kept.get("actionType"));
        // The same company id that the start page carries in its query, as MainActivityTest shows.
        assertEquals("city-cabs", kept.get("companyId"));
        assertEquals("48.2085", kept.get("latitude"));
        assertEquals("Old Town Square", kept.get("address"));
        // After a request is sent, the call button is replaced by the cancel button.
        assertFalse(visible(main, R.id.callTaxi));
        assertTrue(visible(main, R.id.cancelTaxi));
    }

    @Test
    public void aPreBookingIsSentForTheChosenDateAndTime() throws Exception {
        launchAt(48.2085, 16.3721);
        // Tomorrow at 09:30:00 local time. Milliseconds are left as they were, which is why the
        // check below works in seconds.
        Calendar chosen = Calendar.getInstance();
        chosen.add(Calendar.DAY_OF_MONTH, 1);
        chosen.set(Calendar.HOUR_OF_DAY, 9);
        chosen.set(Calendar.MINUTE, 30);
        chosen.set(Calendar.SECOND, 0);
        // The month is passed zero-based, as Calendar gives it.
        main.dateSelected(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        main.timeSelected(9, 30);
        // No callTaxi tap comes first, so the date and time callbacks must have started
        // CallCabActivity on their own.
        callCab("", R.id.callNow);
        waitForToast(main.getString(R.string.request_sent));
        Map<String, String> kept = server.getRequest(PreferencesUtils.getRequestId(main));
        assertEquals("RES", kept.get("actionType"));
        // Integer division drops the milliseconds on both sides: 12345678 and 12345000 both become
        // 12345.
        assertEquals(chosen.getTimeInMillis() / 1000, Long.parseLong(kept.get("date")) / 1000);
    }

    @Test
    public void cancelTheTaxiRemovesTheRequest() throws Exception {
        launchAt(48.2085, 16.3721);
        String requestId = requestSent("");
        cancelTaxi();
        waitFor(() -> visible(main, R.id.callTaxi));
        // The cancel removed the request on the server as well as on the device.
        assertNull(server.getRequest(requestId));
        assertFalse(PreferencesUtils.hasRequestId(main));
        assertFalse(visible(main, R.id.cancelTaxi));
    }

    @Test
    public void requestsTheServerRefusesOrTheUserTakesBack() throws Exception {
        launchAt(48.2085, 16.3721);
        // Leaving CallCabActivity with its cancel button sends nothing and stores no id.
        callTaxi("wait", R.id.cancel);
        assertFalse(PreferencesUtils.hasRequestId(main));

        // An id the server does not know makes it refuse the cancel, so the request stays and its
        // cancel button stays visible.
        PreferencesUtils.storeRequestId(main, "unknown");
        // setupUI re-reads the stored id and shows the matching button.
        main.setupUI();
        cancelTaxi();
        waitForToast(main.getString(R.string.request_not_processed));
        assertTrue(visible(main, R.id.cancelTaxi));

        PreferencesUtils.removeRequestId(main);
        main.setupUI();
        server.stop();
        // Clears the earlier identical toast, so waitForToast cannot pass on it while the call to
        // the stopped server is still running.
        ShadowToast.reset();
        callTaxi("two suitcases", R.id.callNow);
        waitForToast(main.getString(R.string.request_not_processed));
        assertFalse(PreferencesUtils.hasRequestId(main));
    }

    @Test
    public void theWaitTimeoutOfThePageCancelsThePendingRequest() throws Exception {
        launchAt(48.2085, 16.3721);
        String requestId = requestSent("");
        // Plays the page's wait timeout, which cancels the request on the server and clears the
        // stored id.
        main.triggerWaitTimeout();
        waitFor(() -> !PreferencesUtils.hasRequestId(main));
        assertNull(server.getRequest(requestId));
        assertTrue(visible(main, R.id.callTaxi));
    }

    @Test
    public void preferencesSetTheNameSentAndTheAccuracyTaken() throws Exception {
        launch();
        // The preferences button starts ACPrefActivity with a plain start, not for a result.
        click(main, R.id.preferences);
        Intent started = shadowOf(main).getNextStartedActivity();
        ACPrefActivity preferences = Robolectric.buildActivity(ACPrefActivity.class, started).setup().get();
        ((EditTextPreference) preferences.findPreference("your_name")).setText("Anna");
        ((EditTextPreference) preferences.findPreference("accuracy")).setText("100");
        ((EditTextPreference) preferences.findPreference("customerId")).setText("C-42");
        preferences.finish();

        // Answers yes to the GPS question that launch showed.
        answer(DialogInterface.BUTTON_POSITIVE);
        // With accuracy set to 100, an 80 m fix is taken, although the same fix is rejected under
        // the default setting in MainActivityTest.
        fix(48.2085, 16.3721, 80f);
        waitFor(() -> PreferencesUtils.getLastLocation(main) != null);
        Map<String, String> kept = server.getRequest(requestSent(""));
        assertNotNull(kept);
        // The sent customerName is the your_name preference, and customerId is the customerId
        // preference.
        assertEquals("Anna", kept.get("customerName"));
        assertEquals("C-42", kept.get("customerId"));
    }
}
