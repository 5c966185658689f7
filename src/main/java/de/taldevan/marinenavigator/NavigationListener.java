package de.taldevan.marinenavigator;

import android.location.GpsStatus;

/**
 * Callbacks for GPS status, position, track point, fix and waypoint selection or removal events.
 */
public interface NavigationListener {
	public void setGpsStatus(GpsStatus gpsStatus);

	public void onPositionChanged(GpsPosition oldPos, float pxPerMm);

	public void onTrackPoint(
    		GpsPosition tPos, 
    		float determination, 
    		float boatStatus,
    		float engineStatus,
    		String engine,
    		long timestamp);

	public void onFixReceived(
    		float mobLatitude, 
    		float mobLongitude, 
    		float mobScale,
    		long eventTime, 
    		String wptName);

	public void setMarkPosition(GpsPosition newMarker);

	public void onWaypointSelected(String name);

	public void onWaypointRemoved(String removedName);

}
