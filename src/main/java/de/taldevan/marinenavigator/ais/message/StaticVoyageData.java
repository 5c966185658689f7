/*
 * Decodes AIS type 5 static and voyage data: callsign, ship name, dimensions and destination at
 * fixed bit offsets, served through VesselStaticData. Strings are 6-bit text with the '@' padding
 * removed. The last read is bit 422, so the Assembler must have joined enough fragments for 53
 * bytes, or AisParseException is raised.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisParseException;

import java.util.Date;

public class StaticVoyageData extends AisMessage implements VesselStaticData, ClassA {

  private final int mmsi;
  private final int dimensionToBow;
  private final String destination;
  private final int dimensionToStern;
  private final int dimensionPort;
  private final int dimensionStarboard;
  private final String shipName;
  private final String callsign;

  StaticVoyageData(String sentenceType, int fragmentCount, int fillBits, String channel,
      String payload) throws AisParseException {
    super(sentenceType, fragmentCount, fillBits, channel, payload);
    int messageType = getBits(0, 6, false);
    int repeatIndicator = getBits(6, 2, false);
    mmsi = getBits(8, 30, false);

    int aisVersion = getBits(38, 2, false);
    int imoNumber = getBits(40, 30, false);
    // 7 characters at bits 70-111, followed by the 20-character name at 112-231.
    callsign = getString(70, 7 * 6);
    shipName = getString(112, 20 * 6);
    int shipType = getBits(232, 8, false);

    dimensionToBow = getBits(240, 9, false); // 240-248, 9bits, unsigned
    dimensionToStern = getBits(249, 9, false); // 249-257, 9bits, unsigned
    dimensionPort = getBits(258, 6, false); // 258-263, 6bits, unsigned
    dimensionStarboard = getBits(264, 6, false); // 264-269, 6bits, unsigned

    int fixType = getBits(270, 4, false); // 270-273, 4bit, enum

    int month = getBits(274, 4, false); // 274-277, 4bit, 1..12
    // A month of 0 skips the day, hour and minute fields entirely.
    if (month != 0) {
      Date currentTime = new Date();
      int year = currentTime.getYear();
      // an ETA month before the current month lies in the next year
      if (month < currentTime.getMonth()) {
        year += 1;
      }
      int day = getBits(278, 5, false); // 278-282, 5bit, 1..31
      int hour = getBits(283, 5, false); // 283-287, 5bit, 0..23
      int minute = getBits(288, 6, false); // 288-293, 6bit, 0..59
      Date eta = new Date(year, month, day, hour, minute);
    }

    // Integer division drops the tenths, so 57 gives 5.
    int draught = getBits(294, 8, false) / 10; // 294-301, 8bit, meters/10
    // 20 characters at bits 302-421.
    destination = getString(302, 20 * 6);
    boolean dteFlag = getBits(422, 1, false) > 0 ? true : false;  // 422, 1bit, boolean
  }

  @Override
  public int getDimensionPort() {
    return dimensionPort;
  }

  @Override
  public int getDimensionToBow() {
    return dimensionToBow;
  }

  @Override
  public String getCallsign() {
    return callsign;
  }

  @Override
  public int getDimensionToStern() {
    return dimensionToStern;
  }

  @Override
  public int getDimensionStarboard() {
    return dimensionStarboard;
  }

  @Override
  public String getDestination() {
    return destination;
  }

  @Override
  public String getShipName() {
    return shipName;
  }

  @Override
  public int getMmsi() {
    return mmsi;
  }
}
