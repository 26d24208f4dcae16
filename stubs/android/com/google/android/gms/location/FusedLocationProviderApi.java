// Stand-in for Google Play services location (a device service no machine here has; the library
// is not served): serves fixes from Android's LocationManager, merging the GPS and network
// providers. Updates honour the request's interval, smallest displacement and number of updates,
// and arrive on the looper of the thread that asked for them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Forwarder> forwarders = new HashMap<LocationListener, Forwarder>();

    /** A listener asking again replaces its earlier request. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager locationManager = locationManager(client);
        Forwarder forwarder = new Forwarder(locationManager, listener, request.getNumUpdates());
        forwarders.put(listener, forwarder);
        for (String provider : PROVIDERS) {
            locationManager.requestLocationUpdates(provider, request.getInterval(),
                    request.getSmallestDisplacement(), forwarder);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    /** The newest of the providers' last known fixes, or null when there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Hands the providers' fixes to one listener until its number of updates is used up. */
    private class Forwarder implements android.location.LocationListener {

        private final LocationManager locationManager;
        private final LocationListener listener;
        private int updatesLeft;

        Forwarder(LocationManager locationManager, LocationListener listener, int numUpdates) {
            this.locationManager = locationManager;
            this.listener = listener;
            this.updatesLeft = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            // A fix of the other provider may already be on its way when the last update is used.
            if (updatesLeft == 0) {
                return;
            }
            if (--updatesLeft == 0) {
                locationManager.removeUpdates(this);
                forwarders.values().remove(this);
            }
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
