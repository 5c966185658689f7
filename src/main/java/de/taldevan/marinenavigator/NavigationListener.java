/*
 * Each update arrives entirely as method arguments, with a declination passed alongside every
 * position and bearing.
 */
package de.taldevan.marinenavigator;

import android.location.GpsStatus;

/**
 * Callbacks for GPS status, position, route, mark route and GPS enabled or disabled events.
 */
public interface NavigationListener {
	public void setGpsStatus(GpsStatus gpsStatus);

	public void onPositionChanged(GpsPosition position, float declination);

	/**
	 * Route updates carry the next waypoint and total distance, while mark route updates carry
	 * only bearing, distance, ETA and bearing type.
	 */
	public void onRouteChanged(
    		GpsPosition nextPoint, 
    		float bearing, 
    		float declination,
    		float totalDistance,
    		String bearingType,
    		long eta);

	public void onMarkRouteChanged(
    		float bearing, 
    		float declination, 
    		float distance,
    		long eta, 
    		String bearingType);

	public void setMarkPosition(GpsPosition newMarker);

	public void onGpsDisabled(String status);

	public void onGpsEnabled(String status);

}
