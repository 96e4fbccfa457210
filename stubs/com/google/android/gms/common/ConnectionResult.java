// Stand-in for Google Play services (not to be had here): only the members this app calls.
package com.google.android.gms.common;

/** The outcome of a connection to Google Play services. */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
