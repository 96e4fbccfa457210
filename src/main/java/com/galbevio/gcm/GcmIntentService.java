/*
 * Runs on the IntentService worker thread for each intent the receiver starts it with. A message
 * that has extras is copied into a new MainActivity intent, and an empty message is dropped.
 */
package com.galbevio.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.galbevio.pub.MainActivity;

/**
 * Hands each GCM message that GcmBroadcastReceiver passes on to MainActivity, which reads it in
 * onNewIntent, then releases the receiver's wake lock.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // A null or empty bundle starts no activity, but the wake lock below is still released.
        if (extras != null && !extras.isEmpty()) {
            Intent main = new Intent(this, MainActivity.class);
            main.putExtras(extras);
            // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP lets a
            // MainActivity already on top take the message in onNewIntent instead of stacking a
            // second copy.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(main);
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
