/*
 * Keeps one app-wide connection to the Play services location APIs and serves device locations and
 * place names from it. init must run before getInstance. The constructor starts connecting at
 * once, so startLocationUpdates may arrive before the connection exists, and the connectRequested
 * flag lets onConnected start the continuous updates later. Both continuous and one-shot updates
 * feed lastLocation and its timestamp, which getLastKnownLocation falls back on, and a pending
 * one-shot listener is notified by whichever update arrives first. getCurrentLocationName
 * reverse-geocodes a location into a readable label.
 */
package elritec.apps.oneminute.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class CurrentLocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
    /**
     * Singleton created by init; later init calls, even with another context, are ignored.
     */
    private static CurrentLocationHelper instance;

    private final String DEFAULT_NAME = "UNKNOWN";
    private final Geocoder mGeocoder;
    private final GoogleApiClient googleApiClient;

    /**
     * Records whether continuous updates are wanted. onConnected starts them for a request made
     * before the connection existed, and stopLocationUpdates cancels that pending wish.
     */
    private boolean connectRequested;

    private Location lastLocation;
    /**
     * Wall-clock time at which lastLocation arrived, used to judge its age in
     * getLastKnownLocation.
     */
    private long lastLocationMillis;
    /**
     * Caller waiting for a single fix; cleared after its first notification.
     */
    private LocationListener oneshotLocationListener;

    private CurrentLocationHelper(Context context) {
        mGeocoder = new Geocoder(context, Locale.getDefault());

        googleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        googleApiClient.connect();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new CurrentLocationHelper(context);
        }
    }

    public static CurrentLocationHelper getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You need to initialize before use");
        }
        return instance;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        synchronized (this) {
            // Read under the same lock that startLocationUpdates and stopLocationUpdates hold, so
            // it reflects their latest change.
            if (connectRequested) {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.warn("location service connection suspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.warn("location service connection failed");
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Continuous updates also satisfy a pending one-shot request, not only the dedicated
        // single-update listener.
        notifyAndClearOneshotListenerIfExist(newLocation);
        lastLocation = newLocation;
        lastLocationMillis = System.currentTimeMillis();
    }


    public synchronized void startLocationUpdates(Context context) {
        PermissionUtil permissionUtil = new PermissionUtil(context);
        // Without fine location permission nothing is requested and connectRequested stays
        // unchanged.
        if (!permissionUtil.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            Logger.debug("Cannot get location due to user's permission settings.");
            return;
        }
        // When the client is not yet connected, only the flag is set, and onConnected issues the
        // request later.
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, createLocationRequest(), this);
        }
        connectRequested = true;
    }

    /**
     * Asks whether the device settings satisfy the same continuous request used for updates; the
     * result reaches the callback asynchronously.
     */
    public void checkLocationSettings(ResultCallback<LocationSettingsResult> callback) {
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, new LocationSettingsRequest.Builder()
                        .addLocationRequest(createLocationRequest())
                        .build());
        result.setResultCallback(callback);
    }

    private LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Updates every 3 s, at most every 0.5 s, and only after the device has moved at least 100
        // m.
        locationRequest.setInterval(3000);
        locationRequest.setFastestInterval(500);
        locationRequest.setSmallestDisplacement(100.0f);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return locationRequest;
    }

    public synchronized void stopLocationUpdates() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        }
        // Clearing the flag stops a later onConnected from restarting updates.
        connectRequested = false;
    }

    /**
     * Get single location update as soon as possible.
     * @return true if listener successfully added, false otherwise.
     */
    public synchronized boolean askOneShotLocationUpdate(LocationListener locationListener) {
        // The listener is stored before the connection check, so even when false is returned it
        // stays pending and is notified by the next continuous update, if one arrives.
        oneshotLocationListener = locationListener;
        if (!googleApiClient.isConnected()) {
            return false;
        } else {
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(100);
            locationRequest.setFastestInterval(50);
            locationRequest.setNumUpdates(1);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // A separate anonymous listener with a single update leaves the continuous updates
            // registered with this helper untouched.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    lastLocation = location;
                    lastLocationMillis = System.currentTimeMillis();
                    // Caches first, then notifies. notifyAndClearOneshotListenerIfExist nulls the
                    // field, so only the first of the one-shot and continuous updates reaches the
                    // caller.
                    notifyAndClearOneshotListenerIfExist(location);
                }
            });
        }
        return true;
    }

    private synchronized void notifyAndClearOneshotListenerIfExist(Location location) {
        if (oneshotLocationListener != null) {
            oneshotLocationListener.onLocationChanged(location);
            oneshotLocationListener = null;
        }
    }

    public @Nullable
    Location getLastKnownLocation () {
        // Uses the fused provider's last fix. When it has none, a listener-received fix is used
        // only if it is under five minutes (300,000 ms) old; otherwise the result is null.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location == null) {
            // Fall back to the location received by the listener
            location = lastLocation != null && System.currentTimeMillis() - lastLocationMillis < 5*60*1000 ? lastLocation : null;
        }
        return location;
    }
    public String getCurrentLocationName() {
        // Goes through getLastKnownLocation, so the result is "UNKNOWN" when no fix is available.
        Location location = getLastKnownLocation();
        return getCurrentLocationName(location);
    }

    /**
     * Returns "UNKNOWN" for a null location, a geocoder I/O error or no match. US addresses read
     * "Locality, AdminArea", or just the admin area without a locality; others use admin area and
     * country name, whichever exist.
     */
    public String getCurrentLocationName(Location location) {
        String currentLocationName = DEFAULT_NAME;
        if (location == null) {
            return currentLocationName;
        }

        List<Address> addresses;
        try {
            // Asks for at most one address; Geocoder lookups may block on network I/O.
            addresses = mGeocoder.getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            return currentLocationName;
        }
        if (addresses.size() == 0) {
            return currentLocationName;
        }
        Address address = addresses.get(0);

        if ("US".equalsIgnoreCase(address.getCountryCode())) {
            // A US address with locality "Austin" and admin area "Texas" yields "Austin, Texas".
            // With no locality the result is just the admin area, which may itself be null.
            currentLocationName = address.getLocality() == null ? address.getAdminArea()
                    : address.getLocality() + ", " + address.getAdminArea();
        } else {
            // Example: no admin area with country "France" gives "France", and both present gives
            // "Île-de-France, France".
            if (address.getAdminArea() == null && address.getCountryName() == null) {
                currentLocationName = DEFAULT_NAME;
            } else if (address.getAdminArea() == null) {
                currentLocationName = address.getCountryName();
            } else if (address.getCountryName() == null) {
                currentLocationName = address.getAdminArea();
            } else {
                currentLocationName = address.getAdminArea() + ", " + address.getCountryName();
            }
        }
        return currentLocationName;
    }

    public static void openDialogToGpsSetting(final Context context, @StringRes int messageString) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by back press. OK opens the system location source
        // settings, and Cancel only closes the dialog.
        builder.setMessage(messageString)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
