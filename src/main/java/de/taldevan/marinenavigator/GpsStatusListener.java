/*
 * Callback that receives a GPS status event code together with the GpsStatus it refers to.
 */
package de.taldevan.marinenavigator;

import android.location.GpsStatus;

public interface GpsStatusListener {
	public void onGpsStatusEvent(int event, GpsStatus status);
}
