/*
 * Decodes AIS type 18 Class B position reports. Speed, position and course follow the type 1 to 3
 * layout, but each offset is four bits lower (speed at 46 instead of 50, longitude at 57 instead
 * of 61). The last read ends at bit 167, so a shorter payload raises AisParseException.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisParseException;

public class ClassBPosition extends AisMessage implements PositionData, ClassB {

  private final double longitude;
  private final double latitude;
  private final float course;
  private final boolean headingAvailable;
  private final float speed;
  private boolean positionAvailable;
  private final int mmsi;

  ClassBPosition(String sentenceType, int fragmentCount, int fillBits, String channel,
      String payload) throws AisParseException {
    super(sentenceType, fragmentCount, fillBits, channel, payload);

    int messageType = getBits(0, 6, false);
    int repeatIndicator = getBits(6, 2, false);
    mmsi = getBits(8, 30, false);

    // 38-45 reserved for regional applications

    int speedInt = getBits(46, 10, false);
    // Same units as the Class A report: speed in tenths of a knot with 1023 reported as 0,
    // position in 1/600000 degree with the 181/91 sentinels marking no position, and course in
    // tenths of a degree.
    speed = speedInt == 1023 ? 0 : speedInt / 10f;

    int posAccuracy = getBits(56, 1, false);

    int longitudeInt = getBits(57, 28, true);
    int latitudeInt = getBits(85, 27, true);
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

    int raimFlag = getBits(147, 1, false);

    int radioStatus = getBits(148, 20, false);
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
