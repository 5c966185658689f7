/*
 * Unit tests for the AIS decoder. An AisMessage.Assembler takes !AIVDM sentences one at a time,
 * rejects a bad checksum or too few fields, gathers fragments until isComplete, and then build
 * returns a typed message or null. The tests cover position reports, static and voyage data, the
 * two-part class B static report, and which message classes each type is an instance of. nmea()
 * supplies checksums for hand-written bodies, while the sample sentences carry their own.
 */
package de.taldevan.marinenavigator.ais.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.taldevan.marinenavigator.ais.AisParseException;
import org.junit.Test;

public class AisMessageTest {

	/** Adds the NMEA checksum to a sentence body (the part between '!' and '*'). */
	static String nmea(String body) {
		// The checksum is the XOR of every byte of the body, printed as two uppercase hex digits.
		// For example, "AB" gives 0x41 ^ 0x42 = 0x03, so "!AB*03".
		int sum = 0;
		for (byte b : body.getBytes()) {
			sum ^= b;
		}
		return String.format("!%s*%02X", body, sum);
	}

	@Test
	public void decodesClassAPositionReport() throws AisParseException {
		AisMessage.Assembler assembler = new AisMessage.Assembler()
				.addSentence(nmea("AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0"));
		assertTrue(assembler.isComplete());
		PositionData p = (PositionData) assembler.build();
		assertEquals(477553000, p.getMmsi());
		assertTrue(p.isPositionAvailable());
		assertEquals(47.582833, p.getLatitude(), 1e-5);
		assertEquals(-122.345832, p.getLongitude(), 1e-5);
		assertEquals(0f, p.getSpeed(), 0f);
		assertEquals(51f, p.getCourse(), 0f);
	}

	@Test
	public void rejectsBadChecksumAndTooFewFields() {
		try {
			// The body is valid, but "*00" is not its checksum.
			new AisMessage.Assembler().addSentence("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*00");
			fail("checksum");
		} catch (AisParseException expected) {
			assertTrue(expected.getMessage().contains("checksum"));
		}
		try {
			// The checksum is correct, so the rejection can only come from the field count.
			new AisMessage.Assembler().addSentence(nmea("AIVDM,1,1,,B"));
			fail("fields");
		} catch (AisParseException expected) {
			assertTrue(expected.getMessage().contains("fields"));
		}
	}

	@Test
	public void assemblesTwoFragmentsAndDropsUnknownTypes() throws AisParseException {
		AisMessage.Assembler assembler = new AisMessage.Assembler()
				.addSentence(nmea("AIVDM,2,1,3,B,177KQJ5000G?tO`K,0"));
		assertFalse(assembler.isComplete());
		assembler.addSentence(nmea("AIVDM,2,2,3,B,>RA1wUbN0TKH,0"));
		assertTrue(assembler.isComplete());
		// The rejoined payload decodes to the same MMSI as the single sentence.
		assertEquals(477553000, assembler.build().getMmsi());
		// type 4 (base station report) is not one the app shows
		assertEquals(null, new AisMessage.Assembler().addSentence(nmea("AIVDM,1,1,,A,400TcdiuiT7VDR>3nIfr6>i00000,0")).build());
	}

	private static AisMessage decode(String... sentences) throws AisParseException {
		AisMessage.Assembler assembler = new AisMessage.Assembler();
		for (String sentence : sentences) {
			assembler.addSentence(sentence);
		}
		// Fails here if the sentences given do not complete a message, before build is called.
		assertTrue(assembler.isComplete());
		return assembler.build();
	}

	private static void assertPosition(Object message, int mmsi, double lat, double lon, float knots, float course) {
		PositionData p = (PositionData) message;
		assertEquals(mmsi, p.getMmsi());
		assertTrue(p.isPositionAvailable());
		assertEquals(lat, p.getLatitude(), 1e-5);
		assertEquals(lon, p.getLongitude(), 1e-5);
		// Speed and course get 1e-4 of leeway for float decoding.
		assertEquals(knots, p.getSpeed(), 1e-4);
		assertEquals(course, p.getCourse(), 1e-4);
	}

	private static void assertHull(VesselStaticData data, int bow, int stern, int port, int starboard) {
		assertEquals(bow, data.getDimensionToBow());
		assertEquals(stern, data.getDimensionToStern());
		assertEquals(port, data.getDimensionPort());
		assertEquals(starboard, data.getDimensionStarboard());
	}

	// Samples and their decodes from gpsd's test/sample.aivdm (real transmissions, decodes checked
	// there against other decoders).

	@Test
	public void decodesPositionReportsOfClassAAndB() throws AisParseException {
		AisMessage type2 = decode("!AIVDM,1,1,,B,25Cjtd0Oj;Jp7ilG7=UkKBoB0<06,0*60");
		assertPosition(type2, 356302000, 40.3923583, -71.6261433, 13.9f, 87.7f);
		AisMessage type3 = decode("!AIVDM,1,1,,A,38Id705000rRVJhE7cl9n;160000,0*40");
		assertPosition(type3, 563808000, 36.91, -76.3275333, 0f, 252f);
		assertTrue(type2 instanceof ClassA && type3 instanceof ClassA);

		AisMessage type18 = decode("!AIVDM,1,1,,B,B5O6hr00<veEKmUaMFdEow`UWP06,0*4F");
		assertPosition(type18, 368161000, 39.480925, -72.2338483, 5.1f, 34.9f);
		// A class B position report is not static data.
		assertTrue(type18 instanceof ClassB && !(type18 instanceof VesselStaticData));

		AisMessage type19 = decode("!AIVDM,1,1,,B,C5N3SRgPEnJGEBT>NhWAwwo862PaLELTBJ:V00000000S0D:R220,0*0B");
		assertPosition(type19, 367059850, 29.543695, -88.8103917, 8.7f, 335.9f);
		assertTrue(type19 instanceof ClassB);
		assertEquals("CAPT.J.RIMES", ((VesselStaticData) type19).getShipName().trim());
		// The order of the checks is bow, stern, port, starboard.
		assertHull((VesselStaticData) type19, 5, 21, 4, 4);
	}

	@Test
	public void decodesVoyageAidToNavigationAndBothClassBStaticParts() throws AisParseException {
		VesselStaticData type5 = (VesselStaticData) decode(
				"!AIVDM,2,1,1,A,55?MbV02;H;s<HtKR20EHE:0@T4@Dn2222222216L961O5Gf0NSQEp6ClRp8,0*1C",
				"!AIVDM,2,2,1,A,88888888880,2*25");
		assertEquals(351759000, type5.getMmsi());
		assertEquals("3FOF8", type5.getCallsign().trim());
		assertEquals("EVER DIADEM", type5.getShipName().trim());
		assertEquals("NEW YORK", type5.getDestination().trim());
		assertHull(type5, 225, 70, 1, 31);
		// A ClassA message that is not PositionData.
		assertTrue(type5 instanceof ClassA && !(type5 instanceof PositionData));

		// type 21 with its name extension
		AisMessage type21 = decode("!AIVDM,2,1,5,B,E1mg=5J1T4W0h97aRh6ba84<h2d;W:Te=eLvH50```q,0*46",
				"!AIVDM,2,2,5,B,:D44QDlp0C1DU00,2*36");
		assertPosition(type21, 123456789, 47.9206183, -122.6985917, 0f, 0f);
		assertEquals("CHINA ROSE MURPHY EXPRESS ALERT", ((VesselStaticData) type21).getShipName().trim());
		assertHull((VesselStaticData) type21, 5, 5, 5, 5);

		// type 24: part A carries the name, part B call sign and hull; merged in that order only
		ClassBStaticData partA = (ClassBStaticData) decode("!AIVDM,1,1,,A,H42O55i18tMET00000000000000,2*6D");
		// Both parts are decoded separately, and each holds only its own fields.
		ClassBStaticData partB = (ClassBStaticData) decode("!AIVDM,1,1,,A,H42O55lti4hhhilD3nink000?050,0*40");
		assertEquals(271041815, partB.getMmsi());
		assertEquals("PROGUY", partA.getShipName().trim());
		assertEquals("TC6163", partB.getCallsign().trim());
		// Merging the name part into part B is refused.
		assertFalse(partB.mergeParts(partA));
		assertTrue(partA.mergeParts(partB));
		assertEquals("PROGUY", partA.getShipName().trim());
		assertEquals("TC6163", partA.getCallsign().trim());
		// After the merge, part A holds its own name and part B's call sign and hull.
		assertHull(partA, 0, 15, 0, 5);
	}
}
