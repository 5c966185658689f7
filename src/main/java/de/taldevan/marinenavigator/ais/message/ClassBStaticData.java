/*
 * Decodes AIS type 24 static data, which arrives as part A (part number 0, ship name) or part B
 * (part number 1: type, vendor, callsign, dimensions). Each object holds one part and keeps
 * defaults (empty strings, zeros) for the other. mergeParts copies the part B fields into a part A
 * object and marks it merged with part number 2.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisParseException;

public class ClassBStaticData extends AisMessage implements VesselStaticData, ClassB {

  /**
   * -1 until read, and 2 only after a successful mergeParts; the values 2 and 3 read from the
   * 2-bit field leave every field at its default.
   */
  private int partNumber = -1;
  private final int mmsi;
  private int dimensionStarboard = 0;
  private int dimensionToStern = 0;
  private int dimensionToBow = 0;
  private int unitModel = 0;
  private int serialNumber = 0;
  private String shipName = "";
  private String vendorId = "";
  private int shipType = 0;
  private int dimensionPort = 0;
  private String callsign = "";
  private int dimensionBits = 0;

  ClassBStaticData(String sentenceType, int fragmentCount, int fillBits, String channel,
      String payload) throws AisParseException {
    super(sentenceType, fragmentCount, fillBits, channel, payload);

    int messageType = getBits(0, 6, false);
    int repeatIndicator = getBits(6, 2, false);
    mmsi = getBits(8, 30, false);

    partNumber = getBits(38, 2, false);

    if (partNumber == 0) {
      // Part A carries 20 six-bit characters at bits 40-159.
      shipName = getString(40, 20 * 6);
    } else if (partNumber == 1) {
      shipType = getBits(40, 8, false);
      vendorId = getString(48, 3 * 6);
      unitModel = getBits(66, 4, false); // 66-69, 4bits, unsigned
      serialNumber = getBits(70, 20, false); // 70-89, 20bits, unsigned
      this.callsign = getString(90, 7 * 6); // 90..131, 42bit
      dimensionToBow = getBits(132, 9, false); // 132-140, 9bits, unsigned
      dimensionToStern = getBits(141, 9, false); // 141-149, 9bits, unsigned
      dimensionPort = getBits(150, 6, false); // 150-155, 6bits, unsigned
      dimensionStarboard = getBits(156, 6, false); // 156-161, 6bits, unsigned
      // all four dimensions as one raw 30-bit value (132-161)
      dimensionBits = getBits(132, 30, false);
    }
  }

  @Override
  public int getMmsi() {
    return mmsi;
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

  /**
   * Type 24 carries no destination, so this is always empty.
   */
  @Override
  public String getDestination() {
    return "";
  }

  @Override
  public String getShipName() {
    return shipName;
  }

  /**
   * Copies every part B field into this object only when this is part A and other is part B, and
   * returns true. Any other pairing returns false and changes nothing. MMSIs are not compared, so
   * callers must pair parts of the same vessel. A merged object has part number 2, so a second
   * merge returns false.
   */
  public boolean mergeParts(ClassBStaticData other) {

    if ((this.partNumber == 0) && (other.partNumber == 1)) {

      this.partNumber = 2;

      shipType = other.shipType;
      vendorId = other.vendorId;
      unitModel = other.unitModel;
      serialNumber = other.serialNumber;
      callsign = other.callsign;
      dimensionToBow = other.dimensionToBow;
      dimensionToStern = other.dimensionToStern;
      dimensionPort = other.dimensionPort;
      dimensionStarboard = other.dimensionStarboard;
      dimensionBits = other.dimensionBits;

      return true;
    }
    return false;
  }
}
