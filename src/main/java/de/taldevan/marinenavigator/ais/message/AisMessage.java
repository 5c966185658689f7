/*
 * Base for decoded AIS messages. The Assembler checks NMEA sentences, joins their fragments and,
 * in build(), picks a subclass from the first payload character. Each subclass constructor passes
 * the joined payload here, where it is unpacked from 6-bit text into bytes. The subclass then
 * reads its fields with getBits and getString at fixed bit offsets. A field read past the end of
 * the payload raises AisParseException, which build() passes on to its caller.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisParseException;

/**
 * The super class for all AIS messages.
 */
public abstract class AisMessage {

  private final byte[] payload;

  protected AisMessage(String sentenceType, int fragmentCount, int fillBits, String channel,
      String payload) {
    this.payload = unpackPayload(payload);
  }

  public abstract int getMmsi();

  /**
   * Packs each group of four 6-bit characters into three bytes, padding the last group with '0'
   * (value 0). The result length is ((n - 1) / 4 + 1) * 3: 28 characters give 21 bytes (168 bits),
   * and 5 characters give 6 bytes. An empty string yields three zero bytes, and any character
   * outside '0'..'W' and '`'..'w' makes the whole result null.
   */
  private static byte[] unpackPayload(String payload) {
    byte[] input = payload.getBytes();

    byte[] result = new byte[((input.length - 1) / 4 + 1) * 3];

    for (int i = 0, k = 0; i < result.length; i += 3) {
      int x = 0;
      for (int j = 0; j < 4; j++) {
        int y;
        if (k < input.length) {
          y = input[k++];
        } else {
          y = 0x30; // pad char
        }
        if (y < 0x30 || y > 0x77 || y > 0x57
            && y < 0x60) { // test for valid character
          return null;
        }

        y -= 0x30;
        // Characters '0'..'W' map to 0..39 and '`'..'w' to 48..71, which minus 8 gives 40..63; for
        // example 'w' gives 71 - 8 = 63.
        if (y > 40)
          y -= 8; // preprocess - map symbol char values to 6-bit range
        // Four 6-bit values fill the low 24 bits of x, with the first character highest.
        x = y | (x << 6);
      }

      // map to 8-bit bytes
      result[i] = (byte) ((x & 0x00FF0000) >> 16);
      result[i + 1] = (byte) ((x & 0x0000FF00) >> 8);
      result[i + 2] = (byte) (x & 0x000000FF);
    }

    return result;
  }

  protected int getBitLength() {
    return payload.length * 8;
  }

  /**
   * Reads len bits (at most 30 in these callers) starting at bit offset, counted from the top bit
   * of payload[0]. For the MMSI, offset 8 and len 30 need (37 / 8) - 1 + 1 = 4 bytes (indexes
   * 1..4); the value is shifted right by (8 - 38 % 8) % 8 = 2 and masked to 30 bits. A null
   * payload gives 0 for every field, and reading past the end throws AisParseException.
   */
  protected int getBits(int offset, int len, boolean signed) throws AisParseException {
    if (this.payload == null) {
      return 0;
    }

    long result = 0;

    int bytes_needed = ((offset + len - 1) / 8) - (offset / 8) + 1;

    try {
      for (int i = 0; i < bytes_needed; i++) {
        result |= (long) (payload[(offset / 8) + i] & 0xFF) << ((bytes_needed - 1 - i) * 8);
      }
    } catch (IndexOutOfBoundsException e) {
      throw new AisParseException(e.getMessage());
    }

    // remove ignored bits
    result >>= (8 - ((offset + len) % 8)) % 8;

    // if signed, check MSB and sign-extend as needed
    if ((signed) && ((result & (1 << (len - 1))) != 0)) {
      // Sign bit set: fill every bit above len with ones, so the cast to int keeps the negative
      // two's-complement value.
      result |= ~((1 << len) - 1);
    } else {
      // remove extra bits on left
      result &= ((1 << len) - 1);
    }

    return (int) result;
  }

  /**
   * Decodes len / 6 six-bit characters: values 0..31 become '@'..'_' (value 1 is 'A'), and 32..63
   * are used as is (space to '?'). Leftover bits short of a multiple of six are skipped, and every
   * '@', as produced by zero padding, is removed.
   */
  protected String getString(int offset, int len) throws AisParseException {
    byte[] result = new byte[len / 6];

    for (int i = offset; i < (offset + len - len % 6); i += 6) {
      int v = getBits(i, 6, false);
      byte c;
      if (v < 32) {
        c = (byte) (v + 64);
      } else {
        c = (byte) v;
      }
     result[(i-offset)/6] = c;
    }

    return new String(result).replaceAll("@", "");
  }

  /**
   * Collects the NMEA sentences of one message: call addSentence until isComplete, then build
   * once. build does not clear the state, so the next message needs a new Assembler.
   */
  public static class Assembler {

    // the fragment count field of a VDM/VDO sentence is a single digit
    private static final int MAX_FRAGMENT_COUNT = 9;

    private String sentenceType;
    private int fragmentCount = 0;
    /**
     * -1 together with fragmentCount 0 marks a fresh assembler, so isComplete is false before the
     * first sentence.
     */
    private int fragmentNumber = -1;
    private int fillBits;
    private String channel;
    private String payload;

    public Assembler() {

    }

    private static int parseNumber(String value, int radix) throws AisParseException {
      try {
        return Integer.parseInt(value, radix);
      } catch (NumberFormatException e) {
        throw new AisParseException("invalid number: " + value);
      }
    }

    /**
     * Checks the structure, checksum and field count of one sentence, then either starts a message
     * from it or appends it as the next fragment. Every check comes before any field is changed,
     * so a thrown AisParseException leaves the earlier state as it was.
     */
    public Assembler addSentence(String vdmString) throws AisParseException {
      int checkSumTest = 0;
      String[] parts = vdmString.split("\\*");

      if ((parts.length != 2) || (parts[1].trim().length() != 2)) {
        throw new AisParseException("wrong data structure");
      }

      int start = 0;
      int end = vdmString.indexOf('*') - 1;

      if (vdmString.startsWith("!")) {
        start = 1;
      }

      // The checksum is the XOR of all bytes between an optional leading '!' and the '*'; for the
      // body "AB" it is 0x41 ^ 0x42 = 0x03, written as "03" after the '*'.
      for (byte s : vdmString.substring(start, end + 1).getBytes()) {
        checkSumTest ^= s;
      }

      int targetSum = parseNumber(vdmString.substring(vdmString.indexOf('*') + 1).trim(), 16);

      if (checkSumTest != targetSum) {
        throw new AisParseException("wrong checksum:  " + checkSumTest);
      }

      // Fields used: 1 is the fragment count, 2 the fragment number, 3 is read as fillBits (empty
      // means 0), 4 the channel and 5 the payload.
      String[] fields = vdmString.trim().split(",");

      if (fields.length < 6) {
        throw new AisParseException(
            "insuffient number of fields (at least 6 expected - found " + fields.length + ")");
      }

      // A first sentence may carry any fragment number from 1 to its count. From then on each
      // sentence must repeat the count and carry the next number, and its payload is appended.
      if (this.fragmentCount == 0) {
        // first part of payload
        int fragmentCount = parseNumber(fields[1], 10);
        int fragmentNumber = parseNumber(fields[2], 10);

        if (fragmentCount < 1 || fragmentCount > MAX_FRAGMENT_COUNT) {
          throw new AisParseException("invalid fragment count: " + fragmentCount);
        }

        if (fragmentNumber < 1) {
          throw new AisParseException("invalid fragment number: " + fragmentNumber);
        }

        if (fragmentNumber > fragmentCount) {
          throw new AisParseException(
              "fragment number is greater than fragment count: " + fragmentNumber + ">"
                  + fragmentCount);
        }

        this.fragmentCount = fragmentCount;
        this.fragmentNumber = fragmentNumber;
        sentenceType = fields[0].replace("!", "");
        this.fillBits = (fields[3].length() == 0) ? 0 : parseNumber(fields[3], 10);
        this.channel = fields[4];
        this.payload = fields[5];
      } else {
        // check for consistency
        int fragmentCount = parseNumber(fields[1], 10);

        if (fragmentCount != this.fragmentCount) {
          throw new AisParseException("inconsistent fragment counts: " + fragmentCount
              + " but expected " + this.fragmentCount);
        }

        int fragmentNumber = parseNumber(fields[2], 10);
        if (fragmentNumber != this.fragmentNumber + 1) {
          throw new AisParseException("inconsistent fragment number: " + fragmentNumber
              + " but expected " + (this.fragmentNumber + 1));
        }

        this.payload += fields[5];
        this.fragmentNumber = fragmentNumber;
      }

      return this;
    }

    /**
     * True once the last fragment number equals the count; a sentence numbered 1 of 1 completes
     * right away.
     */
    public boolean isComplete() {
      return this.fragmentCount == this.fragmentNumber;
    }

    /**
     * Returns null for an empty payload or for a type without a subclass here. The type is the
     * first payload character minus 0x30: '1' gives 1, 'B' (0x42) gives 18 and 'H' gives 24. A
     * subclass constructor may throw AisParseException when the payload is too short for its
     * fields.
     */
    public AisMessage build() throws AisParseException {
      if ((payload == null) || (payload.length() == 0)) {
        return null;
      }

      int messageType = payload.charAt(0) - 0x30;
      switch (messageType) {
        case 1: // pos report Class A
        case 2: // pos report Class A (assigned schedule)
        case 3: // pos report Class A (response to interrogation)
          return new AssignedPositionReport(sentenceType, fragmentCount, fillBits, channel, payload);
        case 19: // extended Class B position report (incl. static data)
          return new ExtendedClassBPosition(sentenceType, fragmentCount, fillBits, channel, payload);
        case 18: // standard Class B position report
          return new ClassBPosition(sentenceType, fragmentCount, fillBits, channel, payload);
        case 24: // static data report
          return new ClassBStaticData(sentenceType, fragmentCount, fillBits, channel, payload);
        case 21: // Aid-to-Navigation Report
          return new PositionReport(sentenceType, fragmentCount, fillBits, channel, payload);
        case 5: // static and voyage related data
          return new StaticVoyageData(sentenceType, fragmentCount, fillBits, channel, payload);
      }
      return null;
    }
  }

}
