/*
 * Common read access to vessel identity and size for static-data messages; some implementations
 * return empty or null strings.
 */
package de.taldevan.marinenavigator.ais.message;

public interface VesselStaticData {

  /**
   * Returns the MMSI
   */
  int getMmsi();
	
  int getDimensionPort();

  int getDimensionToBow();

  String getCallsign();

  int getDimensionToStern();

  int getDimensionStarboard();

  String getDestination();
	
  String getShipName();
}
