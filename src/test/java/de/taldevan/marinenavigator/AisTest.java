package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import de.taldevan.marinenavigator.ais.AisFragment;
import de.taldevan.marinenavigator.ais.AisProbe;
import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator.ais.AisView;
import de.taldevan.marinenavigator.ais.VesselTrack;
import de.taldevan.marinenavigator.v0.PurchaseManager;
import de.taldevan.marinenavigator2serial.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * AIS from the app's start: the receiver switched on in the settings, sentences sent over UDP or TCP
 * on 127.0.0.1, and what the chart, the vessel data, the alert, the demo and the purchase make of them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the AIS classes take the time from the phone's clock, which the test runs on
@Config(qualifiers = "w640dp-h400dp-land-mdpi", instrumentedPackages = "de.taldevan.marinenavigator.ais")
public class AisTest {

	private static final int TARGET = 211000002;

	private ActivityController<MarineNavigator> app;
	private MarineNavigator activity;
	private AisFragment fragment;
	private AisView aisView;
	private int udpPort;
	/** the position at the middle of the screen */
	private GpsPosition mid;

	@Before
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		app = (ActivityController<MarineNavigator>) StartApp.launch();
		activity = app.get();
		fragment = (AisFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
		aisView = activity.findViewById(R.id.ais_view);
		try (DatagramSocket socket = new DatagramSocket(0)) {
			udpPort = socket.getLocalPort();
		}
		ChartView chartView = MarineNavigator.getChartView();
		mid = chartView.getChart().pixelToLatLon(chartView.getmidScreenPosition());
	}

	@After
	public void stopReceiver() {
		AisService service = PhoneServices.get(AisService.class);
		if (service != null) {
			service.onDestroy(); // ends its reader thread
		}
	}

	/** Opens the settings from the menu, stores the values (key, value, ...) as the settings do, and returns to the chart. */
	private void settings(String... pairs) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		app.pause();
		ActivityController<Preferences> settings = Robolectric.buildActivity(Preferences.class, intent).create().start().postCreate(null).resume();
		for (int i = 0; i < pairs.length; i += 2) {
			Preference preference = settings.get().findPreference(pairs[i]);
			if (preference instanceof CheckBoxPreference) {
				((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(pairs[i + 1]));
			} else if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(pairs[i + 1]);
			} else {
				((EditTextPreference) preference).setText(pairs[i + 1]);
			}
		}
		settings.pause();
		app.resume();
		settings.stop().destroy();
		StartApp.settle(activity);
	}

	/** Switches AIS on over UDP and waits until the receiver listens. */
	private void aisOn(String... more) throws Exception {
		String[] pairs = new String[more.length + 4];
		System.arraycopy(more, 0, pairs, 0, more.length);
		System.arraycopy(new String[] {"ais_udp_port", String.valueOf(udpPort), "ais_on_off", "true"}, 0, pairs, more.length, 4);
		settings(pairs);
		await("receiver listening", () -> {
			try (DatagramSocket probe = new DatagramSocket(udpPort)) {
				return false;
			} catch (BindException listening) {
				return true;
			}
		});
	}

	private void send(String... sentences) throws IOException {
		byte[] data = String.join("\n", sentences).getBytes();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), udpPort));
		}
	}

	/** Sends one message and waits until the chart has it. */
	private void report(String[] sentences, Callable<Boolean> arrived) throws Exception {
		send(sentences);
		await("report " + sentences[0], arrived);
	}

	/** Runs the app's posted work until the condition holds. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("waited in vain for " + what);
	}

	/** Lets the app's clock run on. */
	private static void later(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private VesselTrack track(int mmsi) {
		return AisProbe.targets(fragment).get(mmsi);
	}

	/** A GPS fix of the own ship, delivered by the phone's location manager. */
	private void fix(GpsPosition at, float speed, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(at.getLatitude());
		location.setLongitude(at.getLongitude());
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location.setAccuracy(5);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on the chart at a position, as the finger reaches the chart's touch handler. */
	private void tap(GpsPosition at) {
		ChartView chartView = MarineNavigator.getChartView();
		Waypoint p = chartView.chartToScreen(chartView.getChart().latLonToPixel(at));
		View view = activity.findViewById(R.id.navigation_view);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	// ---- AIS messages as a transponder sends them (ITU-R M.1371) ----

	/** AIVDM sentences (60 payload characters each at most) of fields given as bit count and value (number, or 6-bit text). */
	static String[] vdm(Object... fields) {
		StringBuilder bits = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			int n = (Integer) fields[i];
			if (fields[i + 1] instanceof String) {
				String text = (String) fields[i + 1];
				for (int k = 0; k < n / 6; k++) {
					append(bits, (k < text.length() ? text.charAt(k) : '@') & 63, 6);
				}
			} else {
				append(bits, ((Number) fields[i + 1]).longValue(), n);
			}
		}
		int fill = (6 - bits.length() % 6) % 6;
		append(bits, 0, fill);
		StringBuilder payload = new StringBuilder();
		for (int k = 0; k < bits.length(); k += 6) {
			int v = Integer.parseInt(bits.substring(k, k + 6), 2);
			payload.append((char) (v < 40 ? v + 48 : v + 56));
		}
		int count = (payload.length() + 59) / 60;
		String[] sentences = new String[count];
		for (int f = 0; f < count; f++) {
			String body = "AIVDM," + count + "," + (f + 1) + "," + (count > 1 ? "7" : "") + ",A,"
					+ payload.substring(60 * f, Math.min(payload.length(), 60 * f + 60)) + "," + (f == count - 1 ? fill : 0);
			int sum = 0;
			for (char c : body.toCharArray()) {
				sum ^= c;
			}
			sentences[f] = String.format("!%s*%02X", body, sum);
		}
		return sentences;
	}

	private static void append(StringBuilder bits, long value, int n) {
		for (int k = n - 1; k >= 0; k--) {
			bits.append((value >> k) & 1);
		}
	}

	/** Class A position report (type 1). */
	static String[] classA(int mmsi, GpsPosition at, double knots, double course) {
		return vdm(6, 1, 2, 0, 30, mmsi, 4, 0, 8, 128, 10, Math.round(knots * 10), 1, 0, 28, Math.round(at.getLongitude() * 600000),
				27, Math.round(at.getLatitude() * 600000), 12, Math.round(course * 10), 9, 511, 6, 0, 2, 0, 3, 0, 1, 0, 19, 0);
	}

	/** Static and voyage data (type 5), the hull symmetric about the antenna's side. */
	static String[] voyage(int mmsi, String callSign, String name, int bow, int stern, int side, String destination) {
		return vdm(6, 5, 2, 0, 30, mmsi, 2, 0, 30, 0, 42, callSign, 120, name, 8, 70, 9, bow, 9, stern, 6, side, 6, side,
				4, 1, 20, 0, 8, 0, 120, destination, 2, 0);
	}

	/** Class B position report (type 18). */
	static String[] classB(int mmsi, GpsPosition at, double knots, double course) {
		return vdm(6, 18, 2, 0, 30, mmsi, 8, 0, 10, Math.round(knots * 10), 1, 0, 28, Math.round(at.getLongitude() * 600000),
				27, Math.round(at.getLatitude() * 600000), 12, Math.round(course * 10), 9, 511, 6, 0, 2, 0, 8, 0, 20, 0);
	}

	/** A position east and north of another, in metres. */
	private static GpsPosition offset(GpsPosition from, float east, float north) {
		return from.destination(90, east).destination(0, north);
	}

	// ---- a canvas that notes what AisView draws ----

	static class Drawn extends Canvas {
		final List<String> texts = new ArrayList<>();
		/** drawLine and drawLines: the points, then the paint's colour */
		final List<float[]> lines = new ArrayList<>();
		final List<float[]> circles = new ArrayList<>();
		final List<float[]> moves = new ArrayList<>();

		Drawn(View view) {
			super(Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888));
			view.draw(this);
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawLines(float[] points, Paint paint) {
			float[] line = new float[points.length + 1];
			System.arraycopy(points, 0, line, 0, points.length);
			line[points.length] = paint.getColor();
			lines.add(line);
		}

		@Override
		public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
			drawLines(new float[] {x0, y0, x1, y1}, paint);
		}

		@Override
		public void drawCircle(float x, float y, float r, Paint paint) {
			circles.add(new float[] {x, y, r, paint.getColor()});
		}

		@Override
		public void translate(float dx, float dy) {
			moves.add(new float[] {dx, dy});
			super.translate(dx, dy);
		}

		int count(int points, int color) {
			int n = 0;
			for (float[] line : lines) {
				n += line.length == points + 1 && line[points] == color ? 1 : 0;
			}
			return n;
		}
	}

	// ---- the jobs ----

	@Test
	public void receivesOverUdpAndTcpUntilTheSettingsOrExitStopIt() throws Exception {
		aisOn();
		AisService service = PhoneServices.get(AisService.class);
		assertNotNull(service);
		Notification running = notification(0);
		assertEquals("AIS-Receiver active", running.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("ais", running.getChannelId());
		report(classA(TARGET, offset(mid, 1000, 0), 10, 90), () -> track(TARGET) != null);

		// a new port stops the receiver: the service ends and the port is free again
		settings("ais_udp_port", String.valueOf(udpPort + 1));
		assertNull(PhoneServices.get(AisService.class));
		assertNull(notification(0));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ais_on_off", true));
		await("port freed", () -> {
			try (DatagramSocket probe = new DatagramSocket(udpPort)) {
				return true;
			} catch (BindException stillListening) {
				return false;
			}
		});

		// TCP: the receiver connects to the server in the settings and reads its lines
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setSoTimeout(5000);
			settings("ais_internet_protocol", "TCP", "ais_tcp_server_address", "127.0.0.1",
					"ais_tcp_server_port", String.valueOf(server.getLocalPort()), "ais_on_off", "true");
			try (Socket client = server.accept()) {
				OutputStream out = client.getOutputStream();
				for (String line : classA(TARGET + 1, offset(mid, 0, 1000), 5, 0)) {
					out.write((line + "\r\n").getBytes());
				}
				out.flush();
				await("report over TCP", () -> track(TARGET + 1) != null);

				// another protocol stops it: the connection is closed
				settings("ais_internet_protocol", "UDP");
				assertNull(PhoneServices.get(AisService.class));
				client.setSoTimeout(5000);
				InputStream in = client.getInputStream();
				assertEquals(-1, in.read());
			}
		}

		// exit stops it
		aisOn();
		assertNotNull(PhoneServices.get(AisService.class));
		activity.showDialog(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		// the chart's refresh ends with the fragment
		assertTrue(AisProbe.refreshing(fragment));
		app.pause().stop().destroy();
		assertFalse(AisProbe.refreshing(fragment));
		assertNull(PhoneServices.get(AisService.class));
		assertNull(notification(0));
	}

	@Test
	public void drawsOneTrackPerVesselWithHeadingHullAndName() throws Exception {
		aisOn("ais_own_mmsi", "211000001");
		ChartView chartView = MarineNavigator.getChartView();
		chartView.setZoom(4000);
		float pixelsPerMetre = (float) chartView.getChart().scaleAt(mid) * chartView.getZoom() / 1852;
		GpsPosition first = offset(mid, 1000, 0);
		report(classA(TARGET, first, 10, 90), () -> track(TARGET) != null);
		send(classA(211000001, offset(mid, -1000, 0), 10, 90)); // the own ship's transponder
		report(classB(TARGET + 1, offset(mid, 0, 1000), 0, 0), () -> track(TARGET + 1) != null);
		later(Duration.ofSeconds(30));
		report(classA(TARGET, first.destination(90, 154), 10, 90), () -> track(TARGET).toMapItems(chartView.getChart()).size() == 2);
		report(voyage(TARGET, "DABC", "NORDWIND", 200, 100, 10, "KIEL"), () -> track(TARGET).getStaticData() != null);
		// class B static data comes in two parts (type 24 A, then B)
		send(vdm(6, 24, 2, 0, 30, TARGET + 1, 2, 0, 120, "SEESTERN", 8, 0));
		report(vdm(6, 24, 2, 0, 30, TARGET + 1, 2, 1, 8, 37, 18, "ABC", 24, 0, 42, "DB1234", 9, 8, 9, 2, 6, 2, 6, 2, 6, 0),
				() -> track(TARGET + 1).getStaticData() != null);
		assertEquals(2, AisProbe.targets(fragment).size());

		Drawn drawn = new Drawn(aisView);
		assertTrue(drawn.texts.contains("NORDWIND") && drawn.texts.contains("SEESTERN"));
		// heading line: 5 minutes ahead at 10 kn, 1543 m east
		float[] heading = null;
		for (float[] line : drawn.lines) {
			heading = line.length == 5 && line[4] == Color.BLACK && Math.abs(line[1] - line[3]) < 1 ? line : heading;
		}
		assertEquals(1543 * pixelsPerMetre, heading[2] - heading[0], 2);
		// hull to scale (5 segments), bow 200 m ahead of the antenna; the stationary class B target is a circle
		assertEquals(2, drawn.count(20, Color.BLACK) + drawn.count(20, 0xff00c0f0));
		float[] hull = drawn.lines.get(drawn.lines.size() - 1);
		assertEquals(-200 * pixelsPerMetre, hull[1], 0.5);
		boolean circle = false;
		for (float[] c : drawn.circles) {
			circle |= c[3] == Color.GREEN;
		}
		assertTrue(circle);

		// dead reckoning: a minute later the symbol has moved 309 m on
		later(Duration.ofSeconds(60));
		Drawn moved = new Drawn(aisView);
		assertEquals(10 * 1852 / 3600f * 60 * pixelsPerMetre, moved.moves.get(0)[0] - drawn.moves.get(0)[0], 1);

		// the selected target's history: its two reported positions
		assertEquals(0, moved.count(4, Color.GREEN));
		tap(track(TARGET).predictPosition());
		assertEquals(1, new Drawn(aisView).count(4, Color.GREEN));

		// after maxAge without reports the tracks are hidden
		later(Duration.ofMinutes(5));
		Drawn old = new Drawn(aisView);
		assertTrue(old.texts.isEmpty() && old.lines.isEmpty() && old.circles.isEmpty());
	}

	@Test
	public void aTapOnATargetShowsItsDataOverTheDashboard() throws Exception {
		aisOn();
		MarineNavigator.getChartView().setZoom(4000);
		GpsPosition at = offset(mid, 1000, 1000);
		report(classA(TARGET, at, 12.5, 45), () -> track(TARGET) != null);
		report(voyage(TARGET, "DABC", "NORDWIND", 200, 100, 10, "KIEL"), () -> track(TARGET).getStaticData() != null);
		View vesselData = activity.findViewById(R.id.vessel_data);
		View dashboard = activity.findViewById(R.id.dashboard);

		tap(at);
		assertEquals(View.VISIBLE, vesselData.getVisibility());
		assertEquals(View.GONE, dashboard.getVisibility());
		assertEquals("211000002", text(R.id.mmsi_value));
		assertEquals("NORDWIND", text(R.id.vessel_name_value));
		assertEquals("DABC", text(R.id.call_sign_value));
		assertEquals("KIEL", text(R.id.destination_value));
		assertEquals("12.5kn", text(R.id.ship_sog));
		assertEquals("45.0°", text(R.id.ship_cog));
		assertEquals(" " + at.formatLatitude(0), text(R.id.ship_lat));
		// no fix of the own ship yet: nothing to measure from
		assertEquals(View.GONE, activity.findViewById(R.id.distance_bearing).getVisibility());

		fix(mid, 2, 0);
		new Drawn(aisView);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.distance_bearing).getVisibility());
		assertEquals(" 45°", text(R.id.bearing_value));
		assertEquals("0.764nm", text(R.id.distance_value));

		// a tap beside the targets brings the dashboard back
		tap(offset(mid, -1500, -1000));
		assertEquals(View.GONE, vesselData.getVisibility());
		assertEquals(View.VISIBLE, dashboard.getVisibility());
	}

	@Test
	public void aTargetOnACrossingCourseRaisesTheAlertOncePerVessel() throws Exception {
		aisOn();
		// the target heads south across the own course 1 km east of the ship; both make 5 m/s
		report(classA(TARGET, offset(mid, 1000, 1000), 9.7, 180), () -> track(TARGET) != null);
		report(voyage(TARGET, "DABC", "NORDWIND", 20, 10, 3, "KIEL"), () -> track(TARGET).getStaticData() != null);
		fix(mid, 5, 90);
		assertFalse(AisProbe.collisions(fragment).isEmpty());
		Notification alert = notification(2);
		assertEquals("aisCollisionAlert", alert.getChannelId());
		assertEquals("NORDWIND (211000002)", alert.extras.getString(Notification.EXTRA_TEXT));
		// the focused vessel's data shows, the meeting drawn in red
		Drawn drawn = new Drawn(aisView);
		assertEquals("211000002", text(R.id.mmsi_value));
		assertEquals(1, drawn.count(8, Color.RED));
		int red = 0;
		for (float[] c : drawn.circles) {
			red += c[3] == Color.RED ? 1 : 0;
		}
		assertEquals(2, red);

		// once per vessel: the next fix alerts no more
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
		fix(mid.destination(90, 5), 5, 90);
		assertNull(notification(2));

		// outside the set detection range there is nothing to alert
		settings("ais_collision_detection_range", "500");
		fix(mid.destination(90, 10), 5, 90);
		assertTrue(AisProbe.collisions(fragment).isEmpty());
		assertEquals(View.GONE, activity.findViewById(R.id.vessel_data).getVisibility());

		// a target on the reciprocal course 2 km abeam never meets the own course
		GpsPosition own = mid.destination(90, 10);
		report(classA(TARGET + 1, own.destination(130, 2000), 9.7, 220), () -> track(TARGET + 1) != null);
		fix(own, 5, 40);
		assertTrue(AisProbe.collisions(fragment).isEmpty());
	}

	@Test
	public void theDemoEndsAfter100ReportsAndOffersThePurchase() throws Exception {
		aisOn();
		TextView watermark = activity.findViewById(R.id.ais_demo_watermark);
		assertEquals(View.VISIBLE, watermark.getVisibility());
		for (int i = 0; i < 99; i++) {
			send(classA(TARGET + i, offset(mid, 100 * i, 0), 0, 0));
		}
		await("99 targets", () -> AisProbe.targets(fragment).size() == 99);
		report(classA(TARGET + 99, mid, 0, 0), () -> AisProbe.targets(fragment).isEmpty());
		assertEquals("AIS Demo Mode\nexpired", watermark.getText().toString());
		StartApp.settle(activity);
		DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("AIS demo mode expired\n(100 reports received)", shadowOf(offer.getDialog()).getTitle().toString());

		// later reports are dropped
		send(classA(TARGET, mid, 0, 0));
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(AisProbe.targets(fragment).isEmpty());

		// "Purchase": there is no store here, the demo stays
		((AlertDialog) offer.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Google Play Store not available, purchase not possible", ShadowToast.getTextOfLatestToast());
		assertTrue(fragment.isDemoEnabled());
	}

	/** A purchase as the store reports it. */
	private static Purchase purchase(String product, int state) throws Exception {
		return new Purchase("{\"orderId\":\"GPA.3361-4217-0000-55555\",\"packageName\":\"de.taldevan.marinenavigator2serial\","
				+ "\"productId\":\"" + product + "\",\"purchaseTime\":1600000000000,\"purchaseState\":" + state
				+ ",\"purchaseToken\":\"token\",\"acknowledged\":true}", "signature");
	}

	@Test
	public void onlyAnOwnedAisPurchaseEndsTheDemo() throws Exception {
		aisOn();
		PurchaseManager store = activity.getPurchaseManager();
		View watermark = activity.findViewById(R.id.ais_demo_watermark);
		assertTrue(fragment.isDemoEnabled());
		// in demo the menu asks to buy: there is no store here
		shadowOf(activity).clickMenuItem(R.id.upgrade_ais);
		assertEquals("Google Play Store not available, purchase not possible", ShadowToast.getTextOfLatestToast());
		assertTrue(fragment.isDemoEnabled());
		assertTrue(store.getPurchases().isEmpty());

		BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
		// a purchase still pending is not owned
		store.onPurchasesUpdated(ok, Collections.singletonList(purchase("ais", 4)));
		assertTrue(fragment.isDemoEnabled());
		assertEquals(View.VISIBLE, watermark.getVisibility());

		store.onPurchasesUpdated(ok, Collections.singletonList(purchase("ais", 0)));
		assertFalse(fragment.isDemoEnabled());
		assertEquals(View.GONE, watermark.getVisibility());
		for (int i = 0; i < 100; i++) {
			send(classA(TARGET + i, offset(mid, 100 * i, 0), 0, 0));
		}
		await("100 targets", () -> AisProbe.targets(fragment).size() == 100);

		shadowOf(activity).clickMenuItem(R.id.upgrade_ais);
		activity.getFragmentManager().executePendingTransactions();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("AIS Billing Info", shadowOf(info).getTitle().toString());
		assertTrue(shadowOf((AlertDialog) info).getMessage().toString().contains("Product: ais\nOrder: GPA.3361-4217-0000-55555"));
	}
}
