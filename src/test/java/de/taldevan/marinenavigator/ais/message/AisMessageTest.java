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
			new AisMessage.Assembler().addSentence("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*00");
			fail("checksum");
		} catch (AisParseException expected) {
			assertTrue(expected.getMessage().contains("checksum"));
		}
		try {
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
		assertEquals(477553000, assembler.build().getMmsi());
		// type 4 (base station report) is not one the app shows
		assertEquals(null, new AisMessage.Assembler().addSentence(nmea("AIVDM,1,1,,A,400TcdiuiT7VDR>3nIfr6>i00000,0")).build());
	}
}
