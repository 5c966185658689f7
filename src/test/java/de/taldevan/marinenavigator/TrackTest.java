package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Track logging in the GpsLogger service, the track on the chart, and saving and clearing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi", shadows = ManagedDialogs.class)
public class TrackTest {

	static long clock = 1_700_000_000_000L;

	/** A fix a second after the last one, metres east and north of 54° N 10° E. */
	static Location fix(double east, double north) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54 + north / 111200);
		fix.setLongitude(10 + east / (111200 * Math.cos(Math.toRadians(54))));
		fix.setTime(clock += 1000);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return fix;
	}

	static void phone(Location fix) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(fix);
		ChartHand.idle(0);
	}

	@Test
	public void loggingStartsStopsAndOutlivesTheServiceRestart() throws Exception {
		MarineNavigator app = ChartHand.start();
		GpsLogger logger = PhoneServices.get(GpsLogger.class);
		assertEquals(app.getString(R.string.start_logging), ChartHand.menuItem(app, R.id.start_logging).getTitle().toString());
		ChartHand.menu(app, R.id.start_logging);
		assertTrue(logger.isTracking());
		assertNotNull("foreground notification", shadowOf(logger).getLastForegroundNotification());
		assertEquals(app.getString(R.string.stop_logging), ChartHand.menuItem(app, R.id.start_logging).getTitle().toString());
		for (int i = 0; i < 15; i++) {
			phone(fix(20 * i, 0));
		}
		assertEquals("the first eleven fixes of a run are let pass", 4, logger.pointCount);

		// the service goes down and comes back, as Android restarts a sticky service
		ActivityController<?> screen = ChartHand.screen;
		screen.pause();
		app.stopService(new Intent(app, GpsLogger.class));
		assertTrue(new File(app.getExternalFilesDir(null), "tracks/~track").exists());
		app.startService(new Intent(app, GpsLogger.class));
		screen.resume();
		StartApp.settle(app);
		GpsLogger again = PhoneServices.get(GpsLogger.class);
		assertTrue(again != logger);
		assertTrue(again.isLoaded());
		assertEquals(4, again.pointCount);
		assertEquals(logger.points[3].getLongitude(), again.points[3].getLongitude(), 1e-9);
		assertTrue("logging goes on", again.isTracking());

		ChartHand.menu(app, R.id.start_logging);
		assertFalse(again.isTracking());
		assertTrue(shadowOf(again).isForegroundStopped());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LoggingRequested", true));
		assertEquals(app.getString(R.string.start_logging), ChartHand.menuItem(app, R.id.start_logging).getTitle().toString());
	}

	/** Clears the logger and lets it see the eleven fixes it lets pass at the start of a run. */
	static void warm(GpsLogger logger, TrackView track, String mode) {
		for (int i = 0; i < 11; i++) {
			logger.onLocationChanged(fix(-1000 - 100 * i, 0));
		}
		logger.reset();
		track.setLoggingMode(mode);
	}

	static void feed(GpsLogger logger, Location... fixes) {
		for (Location fix : fixes) {
			logger.onLocationChanged(fix);
		}
	}

	@Test
	public void loggingModesThresholds() throws Exception {
		MarineNavigator app = ChartHand.start();
		TrackView track = app.findViewById(R.id.track_view);
		GpsLogger logger = PhoneServices.get(GpsLogger.class);
		logger.startLogging();
		// power saving: every fix, but one on the very spot of the last
		warm(logger, track, "power_saving");
		feed(logger, fix(0, 0), fix(0, 0), fix(5, 0), fix(10, 0));
		assertEquals(3, logger.pointCount);
		// a gap over 5 s: the next fixes are let pass again
		warm(logger, track, "power_saving");
		clock += 5000;
		feed(logger, fix(0, 0), fix(10, 0), fix(20, 0));
		assertEquals(0, logger.pointCount);

		// distance and time: over 100 m from the last logged point, or over 60 s after it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("max_distance", "100").putString("max_time", "60").commit();
		warm(logger, track, "max_distance_time");
		feed(logger, fix(0, 0), fix(50, 0), fix(120, 0), fix(130, 0));
		assertEquals(2, logger.pointCount);
		for (int i = 1; i <= 60; i++) {
			feed(logger, fix(130 + i * 0.1, 0));
		}
		assertEquals(3, logger.pointCount);
		assertEquals(fix(136, 0).getLongitude(), logger.points[2].getLongitude(), 1e-7);

		// cross track error and turn: a straight line logs its ends only
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("max_xte", "20").putString("max_turn", "30").commit();
		warm(logger, track, "max_xte_turn");
		Location corner = fix(150, 0);
		feed(logger, fix(0, 0), fix(10, 0), fix(50, 0), fix(100, 0), corner, fix(150, 50));
		assertEquals("the start and the corner, when the line bends 50 m away", 2, logger.pointCount);
		assertEquals(corner.getLongitude(), logger.points[1].getLongitude(), 1e-9);
		Location straight = fix(150, 100);
		Location turned = fix(150, 150);
		turned.setBearing(90);
		feed(logger, straight, turned);
		assertEquals("a course 90° off the line logs the fix before", 3, logger.pointCount);
		assertEquals(straight.getLatitude(), logger.points[2].getLatitude(), 1e-9);
	}

	static GpsPosition at(double lat, double lon, long time) {
		GpsPosition p = new GpsPosition(lon, lat);
		p.setTime(time);
		return p;
	}

	static boolean green(View view, GpsPosition from, GpsPosition to) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		Waypoint a = WayPointsTest.onScreen(from);
		Waypoint b = WayPointsTest.onScreen(to);
		return bitmap.getPixel((int) ((a.x + b.x) / 2), (int) ((a.y + b.y) / 2)) == Color.GREEN;
	}

	static void drag(View control, float dy) {
		long t = SystemClock.uptimeMillis();
		control.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 10, 0));
		control.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 5, 10 + dy, 0));
		control.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 5, 10 + dy, 0));
	}

	@Test
	public void trackShownSavedWithSegmentsAndCleared() throws Exception {
		GpsPosition[] p = {at(0, -60, 1000), at(0, -30, 2000), at(20, -30, 3000), at(20, 30, 900000), at(0, 30, 901000)};
		File kept = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "tracks/~track");
		kept.getParentFile().mkdirs();
		TrackWriter writer = new TrackWriter(kept);
		writer.writeGpx(new TimestampedLabel(), null, null, new ArrayList<>(Arrays.asList(p[0], p[1], p[2], null, p[3], p[4])));
		writer.close();
		MarineNavigator app = ChartHand.start();
		TrackView track = app.findViewById(R.id.track_view);
		TrackViewControl control = app.findViewById(R.id.track_control);
		ChartHand.menu(app, R.id.show_track);
		assertEquals(View.VISIBLE, track.getVisibility());
		assertEquals(View.VISIBLE, control.getVisibility());
		assertTrue("a leg of the track", green(track, p[0], p[1]));
		assertFalse("no line between segments", green(track, p[2], p[3]));
		drag(control, control.getHeight() / 2f);
		assertEquals(5000, control.getOffset(), 1);
		assertFalse("the window moved off the logged points", green(track, p[0], p[1]));
		drag(control, -control.getHeight());
		assertEquals(0, control.getOffset(), 0);

		ChartHand.menu(app, R.id.save_as_track);
		WayPointsTest.name("trip", AlertDialog.BUTTON_POSITIVE);
		StartApp.settle(app);
		File saved = new File(Environment.getExternalStorageDirectory(), "bsb_root/tracks/trip.gpx");
		ArrayList<GpsPosition> points = new ArrayList<>();
		TrackReader reader = new TrackReader(saved);
		reader.read(null, null, points);
		reader.close();
		assertEquals("two segments", stripped(new ArrayList<>(Arrays.asList(null, p[0], p[1], p[2], null, p[3], p[4]))), stripped(points));
		assertTrue(ChartHand.menuItem(app, R.id.save_track).isVisible());
		assertTrue(saved.delete());
		ChartHand.menu(app, R.id.save_track);
		StartApp.settle(app);
		assertTrue(saved.exists());

		ChartHand.menu(app, R.id.clear_track);
		WayPointsTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ChartHand.idle(0);
		assertTrue(PhoneServices.get(GpsLogger.class).isEmpty());
		assertEquals(0, kept.getParentFile().list().length);
		assertFalse(ChartHand.menuItem(app, R.id.save_as_track).isVisible());
		assertFalse(green(track, p[0], p[1]));
	}

	/** Positions as lat,lon, null for a segment's start; empty segments left out. */
	static String stripped(ArrayList<GpsPosition> points) {
		ArrayList<String> out = new ArrayList<>();
		for (int i = 0; i < points.size(); i++) {
			GpsPosition q = points.get(i);
			if (q != null || i + 1 == points.size() || points.get(i + 1) != null) {
				out.add(q == null ? null : q.getLatitude() + "," + q.getLongitude());
			}
		}
		return out.toString();
	}
}
