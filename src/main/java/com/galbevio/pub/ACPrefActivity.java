/*
 * A preference screen built from R.xml.preferences and bound to the PreferencesUtils file.
 */
package com.galbevio.pub;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.galbevio.util.PreferencesUtils;

/**
 * Lets the user set the name, the GPS accuracy and the customer id that PreferencesUtils reads.
 */
public class ACPrefActivity extends PreferenceActivity {

    /**
     * addPreferencesFromResource is deprecated on PreferenceActivity, which is why the warning is
     * suppressed.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // write to the file that PreferencesUtils reads, not to the default one
        getPreferenceManager().setSharedPreferencesName(PreferencesUtils.PREFS);
        // Must run after setSharedPreferencesName; preferences inflated earlier would bind to the
        // default file.
        addPreferencesFromResource(R.xml.preferences);
    }
}
