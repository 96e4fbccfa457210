// Stand-in for Google Play services (not to be had here): only the members this app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused location provider, handing on to the GPS provider of Android's own LocationManager.
 */
public class LocationServices {

    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> listeners =
                new HashMap<LocationListener, android.location.LocationListener>();

        /**
         * Connection state goes unchecked; Play services throw IllegalStateException for a client
         * not yet connected.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener androidListener = listener::onLocationChanged;
            listeners.put(listener, androidListener);
            // Fixes always arrive on the main looper; Play services use the calling thread's
            // looper.
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    request.interval, 0, androidListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener androidListener = listeners.remove(listener);
            if (androidListener != null) {
                locationManager(client).removeUpdates(androidListener);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
