package de.taldevan.marinenavigator;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowLooper;

/** Charts the tests make themselves: KAP files as BsbChart and ChartInfo read them, ZIPs of them. */
final class ChartFiles {

	private ChartFiles() {
	}

	/** Mercator y of a latitude, as the MNX projection uses it. */
	static double mercator(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}

	/**
	 * A KAP of w x h pixels spanning north..south, west..east (REF points on the corners, exact
	 * Mercator) in scale 1:scale: the BSB text header, 0x1A 0, the bit depth, run-length rows (left half
	 * colour 1, right half colour 2) and the row index table with the table's own offset last.
	 */
	static byte[] kap(String name, int w, int h, int scale, double north, double west, double south, double east,
			String editions) throws IOException {
		String header = "! made by the test\r\nVER/3.0\r\nBSB/NA=" + name + ",NU=7,RA=" + w + "," + h + ",DU=254\r\n"
				+ "KNP/SC=" + scale + ",GD=WGS84,PR=MERCATOR,PP=0,SK=0.0,UN=METRES\r\n" + editions
				+ "OST/1\r\nIFM/4\r\nRGB/1,250,230,160\r\nRGB/2,120,180,230\r\n"
				+ "REF/1,0,0," + north + "," + west + "\r\nREF/2," + (w - 1) + ",0," + north + "," + east + "\r\n"
				+ "REF/3," + (w - 1) + "," + (h - 1) + "," + south + "," + east + "\r\nREF/4,0," + (h - 1) + "," + south + "," + west + "\r\n";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] {0x1A, 0, 4});
		int[] rows = new int[h];
		for (int y = 0; y < h; y++) {
			rows[y] = out.size();
			run(out, 0, y + 1); // row number: 7-bit groups, high bit set on all but the last
			run(out, 1, w / 2);
			run(out, 2, w - w / 2);
			out.write(0);
		}
		int table = out.size();
		for (int offset : rows) {
			writeInt(out, offset);
		}
		writeInt(out, table);
		return out.toByteArray();
	}

	/** The default editions: CED SE=5 RE=1, NTM NE=5.2. */
	static final String EDITIONS = "CED/SE=5,RE=1,ED=01/15/2020\r\nNTM/NE=5.2,ND=02/20/2021\r\n";

	/** One run (colour > 0) or a row number (colour 0 writes count as a plain 7-bit group number). */
	private static void run(ByteArrayOutputStream out, int colour, int count) {
		int r = colour == 0 ? count : count - 1;
		int groups = 0;
		while ((r >> (7 * groups)) > (colour == 0 ? 0x7f : 7)) {
			groups++;
		}
		out.write((groups > 0 ? 0x80 : 0) | colour << 3 | r >> (7 * groups));
		for (int i = groups - 1; i >= 0; i--) {
			out.write((i > 0 ? 0x80 : 0) | (r >> (7 * i)) & 0x7f);
		}
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	static File write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
		return file;
	}

	/** A ZIP of name/content pairs; a File content is stored with its bytes. */
	static File zip(File file, Object... entries) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				out.write(content instanceof File ? java.nio.file.Files.readAllBytes(((File) content).toPath()) : (byte[]) content);
				out.closeEntry();
			}
		}
		return file;
	}

	/** Lets the phone's time pass (100 ms a step) and background work run until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}
}
