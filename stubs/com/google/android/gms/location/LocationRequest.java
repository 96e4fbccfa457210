// Stand-in for Google Play services (not to be had here): only the members this app calls.
package com.google.android.gms.location;

/** How often location fixes are wanted. */
public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Defaults to 0 here, not Play services' one hour.
     */
    long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /** Android's GPS provider gives no fix faster than the interval; nothing is kept. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    /** Fixes come from the GPS provider, the most accurate; nothing is kept. */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
