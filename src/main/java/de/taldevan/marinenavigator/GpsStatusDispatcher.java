/*
 * Process-wide single instance that holds one system GPS status registration and passes each
 * status event on to any number of GpsStatusListener objects. The system listener is attached when
 * the first listener is added and detached when the list becomes empty, so addListener calls must
 * be matched by removeListener for the registration to end. On each event the current GpsStatus is
 * fetched once and handed to every listener together with the event code.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.Log;

import java.util.ArrayList;

public class GpsStatusDispatcher implements GpsStatus.Listener {
    /**
     * Created by the first getInstance call; later calls return the same object and ignore their
     * Context argument.
     */
    private static GpsStatusDispatcher instance = null;

    private LocationManager locationManager;

    private ArrayList<GpsStatusListener> listeners = new ArrayList<GpsStatusListener>();

    private static final String TAG = GpsStatusDispatcher.class.getName();

    private GpsStatusDispatcher(Context context) {
        // Taking the application context keeps the long-lived instance from holding on to an
        // Activity.
        this.locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public static GpsStatusDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new GpsStatusDispatcher(context);
        }

        return instance;
    }

    public void addListener(GpsStatusListener listener) {
        if (listener != null) {
            // A listener already present is ignored, so it receives each event once.
            if (listeners.contains(listener)) return;
            // register with the system only for the first listener
            if (locationManager != null && listeners.isEmpty()) {
                try {
                    locationManager.addGpsStatusListener(this);
                } catch (java.lang.SecurityException e) {
                    // Without location permission no system registration happens, and the
                    // listener is not recorded, so adding it again after the grant registers.
                    Log.i(TAG, "GPS missing permission");
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    public void removeListener(GpsStatusListener listener) {
        if (listener != null) {
            listeners.remove(listener);
            // Removing a listener that was never added still detaches the system registration if
            // the list is empty.
            if (locationManager != null && listeners.isEmpty()) {
                locationManager.removeGpsStatusListener(this);
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        if (locationManager != null) {
            try {
                // Passing null makes the system allocate a new GpsStatus, and that one object is
                // given to every listener.
                GpsStatus status = locationManager.getGpsStatus(null);
                for (GpsStatusListener listener : listeners) {
                    listener.onGpsStatusEvent(event, status);
                }
            } catch (java.lang.SecurityException e) {
                Log.i(TAG, "GPS missing permission");
            }
        }
    }
}
