/*
 * Decodes AIS position reports of types 1 to 3 into speed, course, position and MMSI at fixed bit
 * offsets; AisMessage.Assembler.build() creates it. The last read ends at bit 167, so a payload
 * shorter than 168 bits raises AisParseException.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisParseException;

public class AssignedPositionReport extends AisMessage implements PositionData, ClassA {
  private final double longitude;
  private final double latitude;
  private final float course;
  private final boolean rotAvailable;
  private final float speed;
  private final boolean headingAvailable;
  private boolean positionAvailable;
  private final int mmsi;

  AssignedPositionReport(String sentenceType, int fragmentCount, int fillBits, String channel,
      String payload) throws AisParseException {
    super(sentenceType, fragmentCount, fillBits, channel, payload);

    int messageType = getBits(0, 6, false);
    int repeatIndicator = getBits(6, 2, false);
    mmsi = getBits(8, 30, false);

    int naviStatus = getBits(38, 4, false); // 38-41, 4bits, enum

    rotAvailable = getBits(42, 8, true) != -128; // 42-49, 8bits, signed
    // -128 not available

    // 50-59,10bits, unsigned, value*10
    int speedInt = getBits(50, 10, false);
    // Speed is in tenths of a knot, so 123 gives 12.3; 1023 is reported as 0.
    speed = (speedInt == 1023) ? 0 : speedInt / 10f;

    getBits(60, 1, false); // 60, 1bit, boolean

    int longitudeInt = getBits(61, 28, true); // 61-88, 28bit, signed
    int latitudeInt = getBits(89, 27, true); // 89-115, 27bit, signed
    // Positions are in 1/600000 degree, so 6000000 gives 10.0. If either value equals its
    // sentinel, the position counts as unavailable and the fields hold 181 and 91.
    if ((longitudeInt != 108600000) && (latitudeInt != 54600000)) { // 181/91
      positionAvailable = true;
      longitude = longitudeInt / 600000d;
      latitude = latitudeInt / 600000d;
    } else {
      positionAvailable = false;
      longitude = 181;
      latitude = 91;
    }

    // 116-127, 12bits, unsigned, value*10
    int courseInt = getBits(116, 12, false);
    // Tenths of a degree: 2705 gives 270.5.
    course = courseInt / 10f;

    int hdgInt = getBits(128, 9, false); // 128-136, 9bits, unsigned
    headingAvailable = hdgInt != 511; // heading 511 -> not available

    int timeStamp = getBits(137, 6, false); // 137, 6bits, UTC seconds
    int manoeuverIndicator = getBits(143, 2, false); // 143, 2bits, enum
    getBits(148, 1, false); // 148, 1bit
    getBits(149, 19, false); // 149-167, 19bits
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
}
