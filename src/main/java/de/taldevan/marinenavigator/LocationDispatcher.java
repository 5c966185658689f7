/*
 * Shares one platform location subscription among many listeners, with the dispatcher itself as
 * the only listener registered with the LocationManager. Listeners added for GPS are kept as
 * active and those added for the passive provider as passive. GPS updates are requested for active
 * listeners, the passive provider is used when only passive listeners remain, and updates stop
 * when both sets are empty. Each callback received is forwarded to all active and then all passive
 * listeners, and a per-provider status map feeds getProviderStatus.
 */
package de.taldevan.marinenavigator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.HashSet;

public class LocationDispatcher implements LocationListener {

    private static final String TAG = LocationDispatcher.class.getName();

    /**
     * Created from the first caller's context; later context arguments are ignored.
     */
    private static LocationDispatcher instance = null;

    private final LocationManager locationManager;
    // provider -> "ON", "OFF", "NA" (not available) or "NP" (no permission)
    private final HashMap<String, String> providerStates = new HashMap<>();
    private final HashSet<LocationListener> activeListeners = new HashSet<>();
    private final HashSet<LocationListener> passiveListeners = new HashSet<>();

    private LocationDispatcher(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Only GPS is marked "NP" here, before any update request is made.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            providerStates.put(LocationManager.GPS_PROVIDER, "NP");
        }
    }

    public static LocationDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDispatcher(context);
        }
        return instance;
    }

    private void requestProviderUpdates(String provider) {
        // Clearing all updates first keeps at most one provider registered, so switching between
        // GPS and passive replaces rather than adds.
        locationManager.removeUpdates(this);
        Log.i(TAG, "request Location Updates (" + provider + ")");
        providerStates.put(provider, "ON");
        if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            // Requesting the passive provider marks GPS "OFF", which makes a later GPS listener
            // request GPS again.
            providerStates.put(LocationManager.GPS_PROVIDER, "OFF");
        }
        try {
            // A minimum time of 0 and distance of 0 deliver every fix the provider produces.
            locationManager.requestLocationUpdates(provider, 0, 0.0f, this);
        } catch (IllegalArgumentException ex) {
            providerStates.put(provider, "NA");
            Log.i(TAG, "GPS provider doesn't exists on this device");
        } catch (SecurityException ex) {
            providerStates.put(provider, "NP");
            Log.i(TAG, "GPS no permission");
        }
    }

    public String getProviderStatus(String provider) {
        // A disabled provider reads "OFF" whatever is stored; an enabled provider with no stored
        // state reads "NA".
        if (locationManager == null || !locationManager.isProviderEnabled(provider)) {
            return "OFF";
        }

        String status = providerStates.get(provider);
        if (status == null) {
            return "NA";
        }
        return status;
    }

    public boolean isProviderEnabled(String provider) {
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }

    public void removeLocationListener(LocationListener locationListener) {
        Log.i(TAG, "remove locationListener=" + locationListener + " al=" + activeListeners.size() + " pl=" + passiveListeners.size());
        if (locationListener == null || locationManager == null) {
            return;
        }
        if (activeListeners.contains(locationListener)) {
            // The size check runs before the removal, so it detects the last active listener: with
            // active {A} and passive {P}, removing A switches to the passive provider.
            if (activeListeners.size() == 1) {
                if (passiveListeners.isEmpty()) {
                    Log.i(TAG, "removeUpdates");
                    locationManager.removeUpdates(this);
                    providerStates.put(LocationManager.GPS_PROVIDER, "OFF");
                    providerStates.put(LocationManager.PASSIVE_PROVIDER, "OFF");
                } else {
                    requestProviderUpdates(LocationManager.PASSIVE_PROVIDER);
                }
            }
            activeListeners.remove(locationListener);
        } else if (passiveListeners.contains(locationListener)) {
            passiveListeners.remove(locationListener);
            // Dropping the last passive listener stops updates only when no active listener still
            // needs GPS.
            if (passiveListeners.isEmpty()) {
                providerStates.put(LocationManager.PASSIVE_PROVIDER, "OFF");
                if (activeListeners.isEmpty()) {
                    Log.i(TAG, "removeUpdates");
                    locationManager.removeUpdates(this);
                }
            }
        }
    }

    public void addLocationListener(String provider, LocationListener locationListener) {
        Log.i(TAG, "add locationListener=" + locationListener + " al=" + activeListeners.size() + " pl=" + passiveListeners.size());
        if (locationListener == null || locationManager == null) {
            return;
        }
        // Moving the listener between the sets keeps it in only one; GPS is requested again unless
        // it already reads "ON", for example after a passive switch.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            passiveListeners.remove(locationListener);
            activeListeners.add(locationListener);
            if (!getProviderStatus(provider).equals("ON")) {
                requestProviderUpdates(LocationManager.GPS_PROVIDER);
            }
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
            activeListeners.remove(locationListener);
            passiveListeners.add(locationListener);
            // With active listeners present the current GPS registration already delivers fixes,
            // so no passive request is made; providers other than GPS and passive are ignored.
            if (activeListeners.isEmpty()) {
                requestProviderUpdates(LocationManager.PASSIVE_PROVIDER);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged al=" + activeListeners.size() + " pl=" + passiveListeners.size());
        // Iterating over copies lets a listener add or remove itself during the callback without
        // disturbing the loop.
        for (LocationListener locationListener : activeListeners.toArray(new LocationListener[0])) {
            locationListener.onLocationChanged(location);
        }
        for (LocationListener locationListener : passiveListeners.toArray(new LocationListener[0])) {
            locationListener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (LocationListener locationListener : activeListeners.toArray(new LocationListener[0])) {
            locationListener.onProviderDisabled(provider);
        }
        for (LocationListener locationListener : passiveListeners.toArray(new LocationListener[0])) {
            locationListener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        for (LocationListener locationListener : activeListeners.toArray(new LocationListener[0])) {
            locationListener.onProviderEnabled(provider);
        }
        for (LocationListener locationListener : passiveListeners.toArray(new LocationListener[0])) {
            locationListener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        for (LocationListener locationListener : activeListeners.toArray(new LocationListener[0])) {
            locationListener.onStatusChanged(provider, status, extras);
        }
        for (LocationListener locationListener : passiveListeners.toArray(new LocationListener[0])) {
            locationListener.onStatusChanged(provider, status, extras);
        }
    }
}
