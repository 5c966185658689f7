/*
 * Decodes AIS type 19 extended Class B reports, which combine the type 18 position layout with
 * static data: ship name, type and dimensions. One message serves both PositionData and
 * VesselStaticData. Reads run to bit 306, so a payload shorter than 307 bits raises
 * AisParseException.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisParseException;

public class ExtendedClassBPosition extends AisMessage implements PositionData, VesselStaticData, ClassB {

  private final int mmsi;
  private final int dimensionToBow;
  private final double longitude;
  private final double latitude;
  private final int dimensionToStern;
  private final int dimensionPort;
  private final int dimensionStarboard;
  private final String shipName;
  private final float course;
  private final boolean headingAvailable;
  private final float speed;
  private boolean positionAvailable;

  ExtendedClassBPosition(String sentenceType, int fragmentCount, int fillBits, String channel,
      String payload) throws AisParseException {
    super(sentenceType, fragmentCount, fillBits, channel, payload);

    int messageType = getBits(0, 6, false);
    int repeatIndicator = getBits(6, 2, false);
    mmsi = getBits(8, 30, false);

    // 38-45 reserved for regional applications

    int speedInt = getBits(46, 10, false);
    // Tenths of a knot; 1023 is reported as 0.
    speed = speedInt == 1023 ? 0 : speedInt / 10f;

    int posAccuracy = getBits(56, 1, false);

    int longitudeInt = getBits(57, 28, true);
    int latitudeInt = getBits(85, 27, true);
    // Position in 1/600000 degree; either sentinel makes the position unavailable and stores
    // 181/91.
    if ((longitudeInt != 108600000) && (latitudeInt != 54600000)) { // 181/91
      positionAvailable = true;
      longitude = longitudeInt / 600000d;
      latitude = latitudeInt / 600000d;
    } else {
      positionAvailable = false;
      longitude = 181;
      latitude = 91;
    }

    int courseInt = getBits(112, 12, false);
    course = courseInt / 10f;

    int hdgInt = getBits(124, 9, false); // 124-132, 9bits, unsigned
    headingAvailable = hdgInt != 511; // heading 511 -> not available

    int timeStamp = getBits(133, 6, false); // 133-138, 6bits, UTC seconds

    // 139-142, 4bits, spare

    shipName = getString(143, 20 * 6);

    int shipType = getBits(263, 8, false); // 263-270, 8bits, enum

    // Bow and stern take 9 bits each (0-511), port and starboard 6 bits each (0-63).
    dimensionToBow = getBits(271, 9, false); // 271-279, 9bits, unsigned
    dimensionToStern = getBits(280, 9, false); // 280-288, 9bits, unsigned
    dimensionPort = getBits(289, 6, false); // 289-294, 6bits, unsigned
    dimensionStarboard = getBits(295, 6, false); // 295-300, 6bits, unsigned

    int fixType = getBits(301, 4, false); // 301-304, 4bits, enum

    int raimFlag = getBits(305, 1, false); // 305, 1bit, boolean
    int dteFlag = getBits(306, 1, false); // 306, 1bit, boolean

    // 307, 1bit, spare
  }

  @Override
  public int getDimensionPort() {
    return dimensionPort;
  }

  /**
   * Type 19 carries no destination, so this is always empty.
   */
  @Override
  public String getDestination() {
    return "";
  }

  @Override
  public int getDimensionToBow() {
    return dimensionToBow;
  }

  @Override
  public String getShipName() {
    return shipName;
  }

  /**
   * Returns null rather than the empty string that ClassBStaticData's defaults and PositionReport
   * give, so callers must check for null.
   */
  @Override
  public String getCallsign() {
    return null;
  }

  @Override
  public int getMmsi() {
    return mmsi;
  }

  @Override
  public double getLatitude() {
    return latitude;
  }

  @Override
  public double getLongitude() {
    return longitude;
  }

  @Override
  public boolean isPositionAvailable() {
    return positionAvailable;
  }

  @Override
  public float getSpeed() {
    return speed;
  }

  @Override
  public float getCourse() {
    return course;
  }

  @Override
  public int getDimensionToStern() {
    return dimensionToStern;
  }

  @Override
  public int getDimensionStarboard() {
    return dimensionStarboard;
  }
}
