package de.taldevan.marinenavigator.ais.message;

public interface PositionData {
	
	/**
	 * Returns the MMSI
	 */
	int getMmsi();
	
	/**
	 * Returns the latitude part of the position in degrees.
	 */
	double getLatitude();
	
	/**
	 * Returns the longitude part of the position in degrees.
	 */
	double getLongitude();
	
	/**
	 * Returns true if a position is available.
	 */
	boolean isPositionAvailable();
	
	/**
	 * Returns the ships speed in knots.
	 */
	float getSpeed();
	
	/**
	 * Returns the ships course in degrees.
	 */
	float getCourse();
	
}
