/*
 * Robolectric tests for track logging: turning logging on and off from the menu, the logger
 * surviving a restart of its service, the three logging modes' thresholds, drawing the loaded
 * track, saving it to GPX, clearing it, and GPS listeners that remove themselves. Fixes are built
 * by fix(), which advances the shared static clock, so every fix is one second after the previous
 * one, across all tests. The mode tests call GpsLogger.onLocationChanged directly rather than
 * going through the location system. The drawing checks render the track view into a bitmap and
 * sample single pixels.
 */
package de.taldevan.marinenavigator;

import static de.taldevan.marinenavigator.ChartHand.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Track logging in the GpsLogger service, the track on the chart, and saving and clearing it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi", shadows = ManagedDialogs.class)
public class TrackTest {

	/**
	 * Shared by every test and never reset; fix() adds 1000 ms per call, and a test can add more
	 * to open a time gap.
	 */
	static long clock = 1_700_000_000_000L;

	/** A fix a second after the last one, metres east and north of 54° N 10° E. */
	static Location fix(double east, double north) {
		// Latitude degrees are metres divided by 111200; longitude degrees shrink with the cosine
		// of 54°, so 20 m east is 20 / (111200 × 0.5878) ≈ 0.000306°.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54 + north / 111200);
		fix.setLongitude(10 + east / (111200 * Math.cos(Math.toRadians(54))));
		// Pre-increment, so the first fix of a run is stamped 1_700_000_001_000 and each later one
		// 1000 ms after it.
		fix.setTime(clock += 1000);
		return fix;
	}

	static String title(MarineNavigator app) {
		// The same menu item toggles, so its title tells whether logging is on.
		return menuItem(app, R.id.start_logging).getTitle().toString();
	}

	@Test
	public void loggingStartsStopsAndOutlivesTheServiceRestart() throws Exception {
		MarineNavigator app = start();
		GpsLogger logger = PhoneServices.get(GpsLogger.class);
		assertEquals(app.getString(R.string.start_logging), title(app));
		menu(app, R.id.start_logging);
		assertTrue(logger.isTracking());
		assertNotNull("foreground notification", shadowOf(logger).getLastForegroundNotification());
		assertEquals(app.getString(R.string.stop_logging), title(app));
		// Fifteen fixes 20 m apart, each delivered through the shadow LocationManager and handled
		// before the next.
		for (int i = 0; i < 15; i++) {
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(20 * i, 0));
			idle(0);
		}
		// 15 fixes minus the 11 skipped at the start of a run leaves 4 points.
		assertEquals("the first eleven fixes of a run are let pass", 4, logger.pointCount);

		// the service goes down and comes back, as Android restarts a sticky service
		screen.pause();
		app.stopService(new Intent(app, GpsLogger.class));
		// The stop has to have written the current track to tracks/~track, because the new
		// instance can only get its points back from there.
		assertTrue(new File(files(), "tracks/~track").exists());
		app.startService(new Intent(app, GpsLogger.class));
		screen.resume();
		StartApp.settle(app);
		GpsLogger again = PhoneServices.get(GpsLogger.class);
		assertNotSame(logger, again);
		assertEquals(4, again.pointCount);
		// The last point is compared by longitude, because only longitude differs between the
		// fixes.
		assertEquals(logger.points[3].getLongitude(), again.points[3].getLongitude(), 1e-9);
		assertTrue("logging goes on", again.isTracking());

		menu(app, R.id.start_logging);
		assertFalse(again.isTracking());
		assertTrue(shadowOf(again).isForegroundStopped());
		// The default passed is true, so this holds only if the stop actually stored false.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LoggingRequested", true));
		assertEquals(app.getString(R.string.start_logging), title(app));
	}

	/** A mode chosen in the settings, after the eleven fixes the logger lets pass at the start of a run. */
	static void mode(GpsLogger logger, TrackView track, String mode) {
		// Fixes far to the west, 1 km to 2 km off, used up before the run, so no later test fix
		// lies near them.
		for (int i = 0; i < 11; i++) {
			logger.onLocationChanged(fix(-1000 - 100 * i, 0));
		}
		// The tests after this expect counts from their first fix, so reset has to clear the
		// points without restarting the eleven-fix skip.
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
		MarineNavigator app = start();
		TrackView track = app.findViewById(R.id.track_view);
		GpsLogger logger = PhoneServices.get(GpsLogger.class);
		logger.startLogging();
		// power saving: every fix, but one on the very spot of the last; after a gap over 5 s fixes are let pass again
		mode(logger, track, "power_saving");
		// Four fixes, of which the second repeats the first spot, so 3 are logged.
		feed(logger, fix(0, 0), fix(0, 0), fix(5, 0), fix(10, 0));
		assertEquals(3, logger.pointCount);
		mode(logger, track, "power_saving");
		// With this, the next fix comes 6 s after the last one that mode() fed, which is over the
		// 5 s gap, so the three fixes are let pass and none is logged.
		clock += 5000;
		feed(logger, fix(0, 0), fix(10, 0), fix(20, 0));
		assertEquals(0, logger.pointCount);

		// distance and time: over 100 m from the last logged point, or over 60 s after it
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("max_distance", "100").putString("max_time", "60")
				.putString("max_xte", "20").putString("max_turn", "30").commit();
		mode(logger, track, "max_distance_time");
		// The first fix is logged, 50 m is not, 120 m is over 100 m so it is logged, and 130 m is
		// only 10 m past it.
		feed(logger, fix(0, 0), fix(50, 0), fix(120, 0), fix(130, 0));
		assertEquals(2, logger.pointCount);
		// The fix at 120 m was logged at time t and the one at 130 m came at t+1, so i=59 arrives
		// at exactly t+60 and is not over 60 s. Only i=60, at t+61 and 130 + 6 = 136 m, is logged.
		for (int i = 1; i <= 60; i++) {
			feed(logger, fix(130 + i * 0.1, 0));
		}
		assertEquals(3, logger.pointCount);
		assertEquals(fix(136, 0).getLongitude(), logger.points[2].getLongitude(), 1e-7);

		// cross track error and turn: a straight line logs its ends only
		mode(logger, track, "max_xte_turn");
		Location corner = fix(150, 0);
		// The fixes at 10, 50 and 100 m lie on the line east from the start. The fix 50 m north of
		// the corner is over the 20 m cross-track limit, so the fix before it, the corner, is
		// logged.
		feed(logger, fix(0, 0), fix(10, 0), fix(50, 0), fix(100, 0), corner, fix(150, 50));
		assertEquals("the start, and the corner once the line bends 50 m away", 2, logger.pointCount);
		assertEquals(corner.getLongitude(), logger.points[1].getLongitude(), 1e-9);
		Location straight = fix(150, 100), turned = fix(150, 150);
		// The course is 90° while the line from the corner runs north, which is over the 30° turn
		// limit.
		turned.setBearing(90);
		feed(logger, straight, turned);
		assertEquals("a course 90° off the line logs the fix before", 3, logger.pointCount);
		assertEquals(straight.getLatitude(), logger.points[2].getLatitude(), 1e-9);
	}

	static GpsPosition at(double lat, double lon, long time) {
		// GpsPosition takes longitude first, while this helper takes latitude first.
		GpsPosition p = new GpsPosition(lon, lat);
		p.setTime(time);
		return p;
	}

	/** Whether the track is drawn green halfway between the two points. */
	static boolean drawn(View track, GpsPosition from, GpsPosition to) {
		// A fresh bitmap of the view's size, so only this draw call colours it.
		Bitmap bitmap = Bitmap.createBitmap(track.getWidth(), track.getHeight(), Bitmap.Config.ARGB_8888);
		track.draw(new Canvas(bitmap));
		Waypoint a = onScreen(from), b = onScreen(to);
		// The pixel must be exactly Color.GREEN, so any blending at the midpoint would count as
		// not drawn.
		return bitmap.getPixel((int) ((a.x + b.x) / 2), (int) ((a.y + b.y) / 2)) == Color.GREEN;
	}

	@Test
	public void trackShownSavedWithSegmentsAndCleared() throws Exception {
		// Times are in ms, so p[3] comes about 15 minutes after p[2].
		GpsPosition[] p = {at(0, -60, 1000), at(0, -30, 2000), at(20, -30, 3000), at(20, 30, 900000), at(0, 30, 901000)};
		// The nulls in the list mark segment breaks, and the list goes in as the track of the file
		// the app loads on start.
		gpx(new File(files(), "tracks/~track"), null, null, list(null, p[0], p[1], p[2], null, p[3], p[4]));
		MarineNavigator app = start();
		TrackView track = app.findViewById(R.id.track_view);
		TrackViewControl control = app.findViewById(R.id.track_control);
		menu(app, R.id.show_track);
		assertEquals(View.VISIBLE, track.getVisibility());
		assertEquals(View.VISIBLE, control.getVisibility());
		assertTrue("a leg of the track", drawn(track, p[0], p[1]));
		// p[2] and p[3] lie in different segments, so no leg may join them.
		assertFalse("no line between segments", drawn(track, p[2], p[3]));
		// A drag of half the control's height is expected to shift the offset to 5000, give or
		// take 1.
		drag(control, 5, 10, 0, control.getHeight() / 2f);
		assertEquals(5000, control.getOffset(), 1);
		assertFalse("the window moved off the logged points", drawn(track, p[0], p[1]));
		// This drag is longer than the first one back up, so the offset is expected to stop at
		// exactly 0 rather than go below it.
		drag(control, 5, control.getHeight() - 5, 0, 10 - control.getHeight());
		assertEquals(0, control.getOffset(), 0);

		GpsLogger logger = PhoneServices.get(GpsLogger.class);
		Date loaded = logger.track.time;
		menu(app, R.id.save_as_track);
		name("trip");
		StartApp.settle(app);
		// assertSame: saving must keep the very Date object of the loaded track.
		assertSame("the loaded track keeps its time", loaded, logger.track.time);
		File saved = bsbRoot("tracks/trip.gpx");
		StringBuilder segments = new StringBuilder();
		for (GpsPosition q : read(saved).get(2)) {
			// Writes "|" for each break and whole seconds for each point. The trailing space is
			// trimmed before comparing.
			segments.append(q == null ? "|" : q.getTime() / 1000 + " ");
		}
		// The saved track begins with two breaks, then 1 2 3 s, then a break before 900 and 901 s.
		assertEquals("two segments (after an empty one)", "||1 2 3 |900 901", segments.toString().trim());
		assertTrue(menuItem(app, R.id.save_track).isVisible());
		// The file is deleted so that save_track has to write it again under the remembered name.
		assertTrue(saved.delete());
		menu(app, R.id.save_track);
		StartApp.settle(app);
		assertTrue(saved.exists());

		menu(app, R.id.clear_track);
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(PhoneServices.get(GpsLogger.class).isEmpty());
		// Clearing removes every file under tracks, ~track included.
		assertEquals(0, new File(files(), "tracks").list().length);
		assertFalse(menuItem(app, R.id.save_as_track).isVisible());
		control.setViewport(0, 2000);
		assertFalse(drawn(track, p[0], p[1]));
		// Called on the view directly, because the save-as menu item is hidden once the track is
		// empty.
		track.saveTrack("empty");
		StartApp.settle(app);
		assertTrue("an empty track is saved too", bsbRoot("tracks/empty.gpx").exists());
	}

	@Test
	public void listenersMayLeaveWhenGpsIsSwitchedOff() throws Exception {
		MarineNavigator app = start();
		List<String> told = new ArrayList<>();
		for (String name : new String[] {"a", "b"}) {
			LocationDispatcher.getInstance(app).addLocationListener(LocationManager.GPS_PROVIDER, new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
				}

				@Override
				public void onProviderDisabled(String provider) {
					told.add(name);
					LocationDispatcher.getInstance(app).removeLocationListener(this);
				}
			});
		}
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle(0);
		assertEquals(2, told.size());
		// The screen's own listener has to be reached too, after the two removals.
		assertEquals("the screen is told too", "OFF", ((TextView) app.findViewById(R.id.timeValue)).getText().toString());
	}
}
