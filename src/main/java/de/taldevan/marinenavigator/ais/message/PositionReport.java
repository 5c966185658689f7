/*
 * Decodes AIS type 21 aid-to-navigation reports: name, position and dimensions at fixed offsets,
 * exposed through both PositionData and VesselStaticData. Speed and course are always 0, and
 * callsign and destination are always empty. A name longer than 20 characters continues after bit
 * 272 and is appended to the first part.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisParseException;

public class PositionReport extends AisMessage implements PositionData, VesselStaticData, ClassA {

  private final int mmsi;
  private final int dimensionToBow;
  private final double longitude;
  private final double latitude;
  private final int dimensionToStern;
  private final int dimensionPort;
  private final int dimensionStarboard;
  private final String shipName;
  private boolean positionAvailable;

  PositionReport(String sentenceType, int fragmentCount, int fillBits, String channel,
      String payload) throws AisParseException {
    super(sentenceType, fragmentCount, fillBits, channel, payload);

    int messageType = getBits(0, 6, false); // 0-5
    int repeatIndicator = getBits(6, 2, false); // 6-7
    mmsi = getBits(8, 30, false); // 8-37

    int navaidType = getBits(38, 5, false); // 38-42
    // 20 characters at bits 43-162; getString removes the trailing '@' padding.
    String name = getString(43, 20 * 6); // 43..162
    boolean posAccuracy = getBits(163, 1, false) > 0 ? true : false;
    int longitudeInt = getBits(164, 28, true); // 164-191, 28bit, signed
    int latitudeInt = getBits(192, 27, true); // 192-218, 27bit, signed
    // Position in 1/600000 degree; either sentinel marks it unavailable and stores 181/91.
    if ((longitudeInt != 108600000) && (latitudeInt != 54600000)) { // 181/91
      positionAvailable = true;
      longitude = longitudeInt / 600000.0d;
      latitude = latitudeInt / 600000.0d;
    } else {
      positionAvailable = false;
      longitude = 181;
      latitude = 91;
    }

    dimensionToBow = getBits(219, 9, false); // 219-227, 9bit, unsigned
    dimensionToStern = getBits(228, 9, false); // 228-236, 9bit, unsigned
    dimensionPort = getBits(237, 6, false); // 237-242, 6bit, unsigned
    dimensionStarboard = getBits(243, 6, false); // 243-248, 6bit, unsigned

    int fixType = getBits(249, 4, false); // 249-252, 4bit, enum
    int timeStamp = getBits(253, 6, false); // 253-258, 6bit, unsigned
    int offPosition = getBits(259, 1, false); // 259, 1bit, boolean

    // Reads reach bit 270, so the payload must hold at least 34 bytes or AisParseException is
    // thrown.
    boolean raimFlag = getBits(268, 1, false) > 0 ? true : false;  // 268, 1bit, boolean
    boolean virtualAtoN = getBits(269, 1, false) > 0 ? true : false;  // 269, 1bit, boolean
    boolean assignedMode = getBits(270, 1, false) > 0 ? true : false;  // 270, 1bit, boolean

    // 271, 1bit, spare
    if (getBitLength() > 272) {
      // getBitLength counts the unpacked bytes, a multiple of 24 bits. For example, 50 characters
      // give 39 bytes (312 bits), so the 40 extension bits yield 6 characters and 4 bits are
      // skipped; padding zeros decode to '@' and are dropped.
      name += getString(272, getBitLength() - 272);
    }
    shipName = name;
  }

  @Override
  public int getDimensionPort() {
    return dimensionPort;
  }

  @Override
  public String getCallsign() {
    return "";
  }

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

  /**
   * This type reads no speed or course fields, so both getters return 0.
   */
  @Override
  public float getSpeed() {
    return 0;
  }

  @Override
  public float getCourse() {
    return 0;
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
