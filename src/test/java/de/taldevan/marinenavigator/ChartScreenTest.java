/*
 * Drives the navigator's main activity through Robolectric, feeding it GPS fixes, GNSS status,
 * sensor events, touches, menu picks and activity results, then checks what its views show and
 * draw. Each test sets any preferences it needs before start(), because the activity reads them at
 * launch, and then works through the shared fields controller, a and gps. Helpers such as fix(),
 * touch() and menu() run the main looper with idle(0) afterwards, so posted work is done before
 * the next assertion. drawn() records the texts, paths and ovals a view draws, which lets tests
 * check drawing without comparing pixels.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator2serial.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The chart screen's jobs from the app's start, with fixes and sensor events fed as the phone would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi")
public class ChartScreenTest {

	/**
	 * Kept so tests can recreate the activity or take it through pause, stop and destroy after it
	 * is started.
	 */
	private ActivityController<? extends Activity> controller;
	/**
	 * The activity currently under test; rotationKeepsTheScreenAndItsTasks replaces it with the
	 * recreated one.
	 */
	private MarineNavigator a;
	/**
	 * Location service shadow that fix() sends locations through; it is read again from the new
	 * activity after a recreate.
	 */
	private LegacyGpsStatusShadow gps;

	private static SharedPreferences prefs() {
		// Shared with the activity, so values committed here before start() are the ones it reads
		// at launch.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private MarineNavigator start() throws Exception {
		// Must run before any helper that uses a or gps, since those fields are set only here.
		controller = StartApp.launch();
		a = (MarineNavigator) controller.get();
		gps = Shadow.extract(a.getSystemService(Context.LOCATION_SERVICE));
		return a;
	}

	private static void idle(long millis) {
		// Runs main-looper tasks that fall due within the given time and moves the clock forward;
		// with 0 it only runs tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Builds one fix with speed in m/s and bearing in degrees, delivers it through the location
	 * shadow and lets the main looper run its handling.
	 */
	private void fix(double lat, double lon, float bearing, float speed) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setBearing(bearing);
		l.setSpeed(speed);
		// Stamped with the wall clock so the fix reads as current.
		l.setTime(System.currentTimeMillis());
		gps.simulateLocation(l);
		idle(0);
	}

	private String text(int id) {
		// Throws ClassCastException if the id is not a TextView and NullPointerException if the id
		// is not in the current layout.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private NavigationView nav() {
		return a.findViewById(R.id.navigation_view);
	}

	/** Picks an item of the options popup the menu button opens. */
	private void menu(int id) {
		// Clicks the real menu button so the activity builds its popup, then calls that popup's
		// click listener directly instead of tapping the item on screen.
		a.findViewById(R.id.menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		idle(0);
	}

	/** Picks an item of the chart's context menu. */
	private void context(int id) {
		// This popup is never shown; it only supplies a Menu to inflate context_marker into, so
		// real MenuItems with the right ids reach onContextItemSelected without a long press.
		PopupMenu menu = new PopupMenu(a, nav());
		a.getMenuInflater().inflate(R.menu.context_marker, menu.getMenu());
		a.onContextItemSelected(menu.getMenu().findItem(id));
		idle(0);
	}

	private void mark(double lat, double lon) {
		// Hands a position to the activity as an activity result with Latitude and Longitude
		// extras; the tests use it to set the mark, which afterwards is visible at that latitude.
		a.onActivityResult(5, 1, new Intent().putExtra("Latitude", lat).putExtra("Longitude", lon));
	}

	/**
	 * Takes x, y pairs: the first pair is ACTION_DOWN, each middle pair an ACTION_MOVE and the
	 * last pair ACTION_UP. With one pair, down and up fall on the same point, which is a tap; with
	 * 300, 10, 200, 10 the move and up both land at x 200, a 100 px swipe to the left.
	 */
	private static void touch(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2) {
			// Event times grow by 10 ms per value, so for four values the move comes at t+20 and
			// the up at t+40.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
		idle(0);
	}

	/** The texts, paths and ovals a view draws. */
	private static List<String> drawn(View v) {
		List<String> out = new ArrayList<>();
		// The bitmap needs a laid-out view, because createBitmap throws on a width or height of
		// zero. Only the three overridden calls are recorded; every other drawing call reaches the
		// bitmap as usual.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				out.add(text);
			}

			@Override
			public void drawPath(Path path, Paint paint) {
				out.add("path");
			}

			@Override
			public void drawOval(RectF oval, Paint paint) {
				out.add("oval");
			}
		});
		return out;
	}

	@Test
	public void shipFollowsGpsFixesWithCourseLineAndRings() throws Exception {
		// With this course time constant each fix moves the shown course half the short arc toward
		// the new bearing, starting from 0: the fix at 90 gives 45 and the fix at 120 gives 45 +
		// 37.5 = 82.5.
		prefs().edit().putString("true_course_low_pass_tc", "1").commit();
		start();
		// Tapping the positive button of the location disclosure leads to the fine location
		// permission being granted, as the next assertion checks.
		DialogFragment disclosure = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("location_update_disclosure");
		((AlertDialog) disclosure.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StartApp.settle(a);
		assertEquals(PackageManager.PERMISSION_GRANTED, a.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION));
		assertEquals("ON", text(R.id.timeValue));

		gps.simulateGnssStatusStarted();
		// One GPS satellite in view whose usedInFix flag is false, so the field reads 1 in view
		// and 0 used.
		gps.simulateGnssStatus(new GnssStatus.Builder().addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 40, 100, true, true, false, false, 0, false, 0).build());
		assertEquals(" 1/0", text(R.id.timeValue));
		assertEquals("view", text(R.id.timeUnit));

		NavigationView nav = nav();
		ChartView chart = MarineNavigator.getChartView();
		fix(54.3, 10.15, 90, 5);
		fix(54.3, 10.25, 120, 5);
		assertTrue(nav.ship.isVisible());
		assertEquals(10.25, nav.ship.getPosition().getLongitude(), 1e-9);
		assertEquals("smoothed course", 82.5, nav.ship.getPosition().getBearing(), 1e-3);
		// 5 m/s is 5 * 3600 / 1852 = 9.72 knots, shown with one decimal.
		assertEquals("9.7", text(R.id.sogValue));
		assertEquals("TIME", text(R.id.time));
		// In the default scroll mode the chart keeps the ship at its mid-screen point.
		assertEquals(nav.ship.getMark().x, chart.getmidScreenPosition().x, 1e-3);
		assertEquals(nav.ship.getMark().y, chart.getmidScreenPosition().y, 1e-3);

		List<String> plain = drawn(nav);
		// Before the two settings are turned on, neither a course line path nor a ring oval is
		// drawn.
		assertFalse(plain.toString(), plain.contains("path") || plain.contains("oval"));
		prefs().edit().putBoolean("nav_circles", true).putString("nav_true_course_line_length", "10").commit();
		List<String> drawn = drawn(nav);
		assertTrue(drawn.toString(), drawn.contains("path") && drawn.contains("oval"));
		assertTrue(drawn.toString(), drawn.stream().anyMatch(s -> s.matches("\\d+nm")));

		// Turning the provider off takes the display back to OFF and hides the ship.
		gps.setProviderEnabled("gps", false);
		idle(0);
		assertEquals("OFF", text(R.id.timeValue));
		assertFalse(nav.ship.isVisible());
	}

	@Test
	public void dashboardPagesShowCourseSpeedMarkAndRoute() throws Exception {
		// Course and bearing are then shown as true, so a course of 90 reads 90 with no
		// declination applied.
		prefs().edit().putString("HeadingMode", "TRUE").commit();
		start();
		fix(54.3, 10.15, 90, 5);
		// The mark lies due east at the same latitude, so the bearing to it rounds to 90.
		mark(54.3, 10.25);
		NavigationView nav = nav();
		assertEquals(" 90", text(R.id.cogValue));
		assertEquals(" 90", text(R.id.brgValue));
		// Distance in nautical miles, route distance in metres divided by 1852, with three
		// decimals.
		assertEquals(String.format("%5.3f", nav.route.distance() / 1852f), text(R.id.disValue));
		assertTrue(text(R.id.markerEtaValue).matches("\\d\\d:\\d\\d"));

		DashBoard dashBoard = a.findViewById(R.id.dashboard);
		// A left swipe on the dashboard moves to its next page.
		touch(dashBoard, 300, 10, 200, 10);
		assertEquals(DashBoard.ViewMode.GPS, dashBoard.getViewMode());
		assertEquals(nav.ship.getPosition().formatLatitude(0), text(R.id.ship_lat));
		assertEquals(nav.ship.getPosition().formatLongitude(0), text(R.id.ship_lon));
		assertEquals(" 90\u00b0", text(R.id.ship_cog));
		assertEquals("9.7 kn", text(R.id.ship_sog));
		assertTrue(text(R.id.time).matches("\\d\\d:\\d\\d"));
		assertEquals(" 90\u00b0", text(R.id.mark_brg));
		assertEquals(String.format("%5.3f nm", nav.route.distance() / 1852f), text(R.id.mark_dis));
		assertTrue(text(R.id.mark_eta).matches("\\d\\d:\\d\\d"));
		touch(dashBoard, 300, 10, 200, 10);
		// With no route, the second swipe goes straight back to SIMPLE.
		assertEquals("no route: the route page is skipped", DashBoard.ViewMode.SIMPLE, dashBoard.getViewMode());

		menu(R.id.new_rte);
		for (double lat : new double[] {54.35, 54.4}) {
			// Each result adds one point to the route begun by new_rte; both points lie due north
			// of the ship.
			a.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("Latitude", lat).putExtra("Longitude", 10.15));
		}
		menu(R.id.follow_rte);
		// The ship sits due south of the first route point, so the bearing to it is 0.
		fix(54.3, 10.15, 0, 5);
		assertEquals("  0", text(R.id.brgRteValue));
		assertEquals(View.VISIBLE, a.findViewById(R.id.route).getVisibility());
		assertTrue(text(R.id.etaValue).matches("\\d\\d:\\d\\d"));
		// With a route, the pages after SIMPLE show the next route point's bearing and position
		// and the route total, and the list page ROUTE follows.
		touch(dashBoard, 300, 10, 200, 10);
		assertEquals("  0\u00b0", text(R.id.rtp_brg));
		assertEquals(new GpsPosition(10.15, 54.35).formatLatitude(0), text(R.id.rtp_lat));
		assertTrue(text(R.id.rte_total), text(R.id.rte_total).endsWith(" nm"));
		touch(dashBoard, 300, 10, 200, 10);
		assertEquals(DashBoard.ViewMode.ROUTE, dashBoard.getViewMode());
		assertTrue(dashBoard.getChildAt(0) instanceof RoutePointListView);
	}

	@Test
	public void magneticCourseJustEastOfNorthShowsBelow360() throws Exception {
		start();
		// the declination at 54.3 N 10.15 E is a few degrees east, more than the true course of 1
		fix(54.3, 10.15, 1, 5);
		// True course 1 minus an easterly declination wraps to a value in the 350s rather than
		// going below 0.
		assertTrue(text(R.id.cogValue), text(R.id.cogValue).matches("35\\d"));
		touch(a.findViewById(R.id.dashboard), 300, 10, 200, 10);
		assertTrue(text(R.id.ship_cog), text(R.id.ship_cog).matches("35\\d\u00b0"));
	}

	private static float heading(CompassScaleView scale) throws Exception {
		// Reads the scale's private heading field by reflection, the filtered value before any
		// drawing.
		Field f = CompassScaleView.class.getDeclaredField("heading");
		f.setAccessible(true);
		return f.getFloat(scale);
	}

	/**
	 * Set only by addSensors(); compass() needs it, so tests that feed sensor events call
	 * addSensors() first.
	 */
	private SensorManager sensors;

	/** A phone with the three sensors, its compass set to accelerometer and magnetic field. */
	private void addSensors() {
		// Committed before start() together with the sensors, so the activity finds this compass
		// source and these sensors when it launches.
		prefs().edit().putString("compass_sensor_type", "acc_mag_sensor").commit();
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR}) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
	}

	/** A flat phone whose top points to the azimuth given (landscape screen). */
	private void compass(double azimuth, int events) {
		Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The magnetic x and y turn with the azimuth at a constant 20 horizontal strength, and the
		// gravity reading of 9.81 on z keeps the phone flat.
		float x = (float) (20 * Math.cos(Math.toRadians(azimuth)));
		float y = (float) (20 * Math.sin(Math.toRadians(azimuth)));
		for (int i = 0; i < events; i++) {
			// Timestamps start at 0 on every call and an accelerometer event comes before each
			// magnetic one.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {0, 0, 9.81f}).setTimestamp(i).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(new float[] {x, y, -40}).setTimestamp(i).build());
		}
	}

	@Test
	public void compassTurnsScaleAndChart() throws Exception {
		addSensors();
		start();
		CompassScaleView scale = a.findViewById(R.id.compass_scale);
		// Forty equal readings let the low-pass filter settle within a degree of 90.
		compass(90, 40);
		assertEquals(90, heading(scale), 1);

		// Each click on the scale toggles between MAGNETIC and TRUE and stores the choice under
		// HeadingMode.
		scale.performClick();
		assertEquals(CompassScaleView.HeadingMode.TRUE, scale.getHeadingMode());
		assertEquals("TRUE", prefs().getString("HeadingMode", null));
		scale.performClick();
		assertEquals(CompassScaleView.HeadingMode.MAGNETIC, scale.getHeadingMode());

		ChartView chart = MarineNavigator.getChartView();
		View compassButton = a.findViewById(R.id.compass);
		// Each press of the compass button moves the chart to the next orientation; the second one
		// reaches COMPASS_HEADING.
		compassButton.performClick();
		assertEquals(ChartView.ChartOrientation.TRUE_COURSE, chart.getChartOrientation());
		compassButton.performClick();
		assertEquals(ChartView.ChartOrientation.COMPASS_HEADING, chart.getChartOrientation());
		compass(120, 1);
		// Two seconds of looper time pass between the two readings; after the second one the chart
		// angle is asserted to equal minus the scale's heading.
		idle(2000);
		compass(120, 1);
		assertEquals(-heading(scale), chart.getAngle(), 0.01);
	}

	@Test
	public void markIsSetFollowedAndCleared() throws Exception {
		prefs().edit().putString("HeadingMode", "TRUE").commit();
		start();
		NavigationView nav = nav();
		ChartView chart = MarineNavigator.getChartView();
		fix(54.3, 10.15, 90, 5);

		// A tap, which gives the position the set_marker item uses below.
		touch(nav, 150, 120);
		context(R.id.set_marker);
		// The expected mark is the chart position under the tapped screen point at 150, 120.
		GpsPosition spot = chart.getChart().pixelToLatLon(chart.screenToChart(new Waypoint(150, 120)));
		idle(1000);
		assertTrue(nav.mark.isVisible());
		assertEquals(spot.getLatitude(), nav.mark.getPosition().getLatitude(), 1e-6);
		assertEquals(spot.getLongitude(), nav.mark.getPosition().getLongitude(), 1e-6);
		// Bearing rounded to whole degrees, taken modulo 360 so that 359.6, for example, shows as
		// 0, padded to three characters.
		assertEquals(String.format("%3d", Math.round(nav.ship.getPosition().bearingTo(nav.mark.getPosition())) % 360), text(R.id.brgValue));
		assertEquals(String.format("%5.0f", nav.route.distance() / 1852f), text(R.id.disValue));
		assertTrue(text(R.id.markerEtaValue).matches("\\d\\d:\\d\\d"));

		context(R.id.clear_marker);
		assertFalse(nav.mark.isVisible());
		// Clearing the mark also hides the bearing panel.
		assertEquals(View.GONE, a.findViewById(R.id.bearing).getVisibility());

		idle(3000);
		// A tap with no mark set opens the quick info, which labels the chart centre.
		touch(nav, 100, 100);
		assertTrue(nav.isQuickInfoVisible());
		GpsPosition centre = chart.getChart().pixelToLatLon(chart.screenToChart(chart.getMidScreenOffset()));
		List<String> labels = drawn(nav);
		assertTrue(labels.toString(), labels.contains(centre.formatLatitude(0)) && labels.contains(centre.formatLongitude(0)));
		// With no mark the mark distance shows the dashed placeholder, next to the centre's
		// distance to the ship.
		assertTrue(labels.toString(), labels.contains("-----.--- nm") && labels.contains(String.format("%5.3f nm", centre.distanceTo(nav.ship.getPosition()) / 1852f)));
		// Tapping the chart centre while quick info is open puts the mark there.
		touch(nav, chart.getMidScreenOffset().x, chart.getMidScreenOffset().y);
		assertTrue(nav.mark.isVisible());
		assertEquals(chart.getmidScreenPosition().x, nav.mark.getMark().x, 0.5);

		idle(3000);
		// Five degrees further east the ship is followed, so it sits at mid-screen again.
		fix(54.3, 15.15, 90, 5);
		assertEquals(nav.ship.getMark().x, chart.getmidScreenPosition().x, 1e-3);
		// With a mark set, one click moves the scroll mode from FollowShip to FollowMarker.
		a.findViewById(R.id.scroll_mode).performClick();
		assertEquals(ChartTouchController.ScrollMode.FollowMarker, a.getMapController().getScrollMode());
		idle(3000);
		fix(54.3, 16.15, 90, 5);
		// Now the mark, not the ship, is kept at mid-screen, within 1.5 px.
		assertEquals(nav.mark.getMark().x, chart.getmidScreenPosition().x, 1.5);
		assertEquals(nav.mark.getMark().y, chart.getmidScreenPosition().y, 1.5);
	}

	@Test
	public void manOverboardStoresNextFixAsWayPointAndMark() throws Exception {
		start();
		NavigationView nav = nav();
		WayPointsView wayPoints = a.findViewById(R.id.way_points_view);
		fix(54.3, 10.15, 90, 5);
		mark(54.5, 10.5);
		// Man overboard clears the existing mark at once and waits for the next fix.
		context(R.id.mob);
		assertFalse(nav.mark.isVisible());
		fix(54.31, 10.16, 90, 5);
		fix(54.32, 10.17, 90, 5);
		// Only the first fix after MOB is stored, so a second fix adds no further way point.
		assertEquals(1, wayPoints.getList().size());
		GpsPosition mob = wayPoints.getList().get(0);
		assertEquals("MOB", mob.getExtras().getString("Symbol"));
		assertEquals(54.31, mob.getLatitude(), 1e-9);
		assertTrue(nav.mark.isVisible());
		assertEquals(54.31, nav.mark.getPosition().getLatitude(), 1e-9);
		assertEquals(View.VISIBLE, wayPoints.getVisibility());
	}

	@Test
	public void settingsOpenWithEverySettingAndTakeEffect() throws Exception {
		start();
		menu(R.id.settings);
		// The settings screen is built by hand from the intent the menu started, because
		// Robolectric does not launch it.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		for (String key : new String[] {"day_mode", "screen_orientation", "keep_screen_on", "symbol_size", "line_thickness",
				"position_format", "unit_systems", "quick_info_format", "bearing_type", "sounding_units", "scroll_route_table_header",
				"animation", "auto_chart_switching", "nav_chart_outlines", "nav_way_points", "force_bsb_header_update", "bitmap_compress_format",
				"bitmap_compress_quality", "nav_circles", "nav_true_course_line_length", "compass_visibility",
				"compass_sensor_type", "compass_low_pass_tc", "true_course_low_pass_tc", "gps_activation", "logging_mode",
				"assumed_cruising_speed", "ais_on_off", "ais_internet_protocol", "ais_udp_port", "ais_collision_detection_range",
				"ais_safe_passing_distance", "ais_safe_approach_distance", "ais_own_mmsi", "ais_alert_notification_settings"}) {
			assertNotNull(key, settings.findPreference(key));
		}
		// max_turn is present only while logging_mode is max_xte_turn, which brings in max_xte
		// too.
		assertNull(settings.findPreference("max_turn"));
		((ListPreference) settings.findPreference("logging_mode")).setValue("max_xte_turn");
		assertNotNull(settings.findPreference("max_turn"));
		assertNotNull(settings.findPreference("max_xte"));

		((CheckBoxPreference) settings.findPreference("keep_screen_on")).setChecked(true);
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		((ListPreference) settings.findPreference("screen_orientation")).setValue("1");
		assertEquals(1, a.getRequestedOrientation());

		CheckBoxPreference ais = (CheckBoxPreference) settings.findPreference("ais_on_off");
		((EnhancedEditTextPreference) settings.findPreference("ais_udp_port")).setText("70000");
		ais.setChecked(true);
		assertEquals("udp port out of range", ShadowToast.getTextOfLatestToast());
		assertFalse(ais.isChecked());
		((ListPreference) settings.findPreference("ais_internet_protocol")).setValue("TCP");
		// Choosing TCP removes the UDP port setting and brings in the TCP address and port.
		assertNull(settings.findPreference("ais_udp_port"));
		((EnhancedEditTextPreference) settings.findPreference("ais_tcp_server_address")).setText("300.1.2.3");
		ais.setChecked(true);
		assertEquals("invalid tcp ip address", ShadowToast.getTextOfLatestToast());
		assertNull(PhoneServices.get(AisService.class));
		((EnhancedEditTextPreference) settings.findPreference("ais_tcp_server_address")).setText("127.0.0.1");
		((EnhancedEditTextPreference) settings.findPreference("ais_tcp_server_port")).setText("1");
		// A valid address and port let AIS start, and unchecking it stops the service again.
		ais.setChecked(true);
		assertTrue(ais.isChecked());
		assertNotNull(PhoneServices.get(AisService.class));
		ais.setChecked(false);
		assertNull(PhoneServices.get(AisService.class));

		// The zoom-out button draws the label 0 while auto chart switching is on.
		assertTrue(drawn(a.findViewById(R.id.lupe_minus)).contains("0"));
		((CheckBoxPreference) settings.findPreference("compass_visibility")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("auto_chart_switching")).setChecked(false);
		// Delivering the settings result makes the activity apply the changed compass and chart
		// switching settings.
		shadowOf(a).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, a.findViewById(R.id.compass_scale).getVisibility());
		// With auto chart switching off the button draws only an empty label.
		assertEquals(java.util.Arrays.asList(""), drawn(a.findViewById(R.id.lupe_minus)));

		((ListPreference) settings.findPreference("day_mode")).setValue("night");
		idle(0);
		// Picking night mode recreates the activity, and getAppContext then returns the new one
		// with the dark theme.
		MarineNavigator recreated = (MarineNavigator) MarineNavigator.getAppContext();
		assertNotSame(a, recreated);
		assertEquals(R.style.DarkTheme, recreated.getThemeResId());
	}

	@Test
	public void helpShowsItsPage() throws Exception {
		start();
		menu(R.id.show_help);
		Intent intent = shadowOf(a).getNextStartedActivity();
		Activity help = Robolectric.buildActivity(Help.class, intent).setup().get();
		// The help text sits in the first child of the first view inside the content frame.
		View content = ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		TextView text = (TextView) ((android.view.ViewGroup) content).getChildAt(0);
		assertEquals(help.getString(R.string.help_text), text.getText().toString());
	}

	private static String message(AlertDialog dialog) {
		// The standard message view of an AlertDialog.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void exitWarnsWhileLoggingAndStopsServices() throws Exception {
		start();
		// Starting the logging first is what makes exit ask for confirmation.
		menu(R.id.start_logging);
		assertTrue(((TrackView) a.findViewById(R.id.track_view)).isRecording());
		// Robolectric prepares a managed dialog only when it first creates it
		menu(R.id.exit);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Logging will be stopped!\nAre you sure?", message(dialog));
		// Cancelling closes the dialog and leaves the activity running and the track recording.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		assertFalse(a.isFinishing());
		assertTrue(((TrackView) a.findViewById(R.id.track_view)).isRecording());

		// Back press leads to the same exit check, and the same dialog instance is shown again.
		a.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(a.isFinishing());
		// Only destroying the activity stops the logger and AIS services, which are looked up
		// afterwards.
		controller.pause().stop().destroy();
		assertNull(PhoneServices.get(GpsLogger.class));
		assertNull(PhoneServices.get(AisService.class));
	}

	@Test
	public void rotationKeepsTheScreenAndItsTasks() throws Exception {
		// Holds AsyncTask work, such as the chart scan, until runAll(), so the scan finishes only
		// after the recreate.
		PausedExecutorService tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		// Course halves toward each fix from 0; the fix at 90 leaves 45, and the one after the
		// recreate gives 45 + 22.5 = 67.5, which shows the filter value survived.
		prefs().edit().putString("true_course_low_pass_tc", "1").commit();
		start();
		ChartView chart = MarineNavigator.getChartView();
		fix(54.3, 10.15, 90, 5);
		// One zoom in from 1 gives 2, checked below.
		a.findViewById(R.id.lupe_plus).performClick();
		mark(54.5, 10.5);
		menu(R.id.new_rte);
		a.onActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("Latitude", 54.4).putExtra("Longitude", 10.15));
		DashBoard dashBoard = a.findViewById(R.id.dashboard);
		// One swipe puts the dashboard on the GPS page.
		touch(dashBoard, 300, 10, 200, 10);
		menu(R.id.show_track);
		TrackViewControl trackControl = a.findViewById(R.id.track_control);
		// A 50 px downward drag on the track control gives it a positive offset.
		touch(trackControl, 10, 10, 10, 60);
		// From the starting orientation one press gives TRUE_COURSE, and the scroll mode click
		// with a mark set gives FollowMarker.
		a.findViewById(R.id.compass).performClick();
		a.findViewById(R.id.scroll_mode).performClick();
		idle(3000);
		ChartInfo shown = chart.getChart();
		float x = chart.getmidScreenPosition().x;
		float y = chart.getmidScreenPosition().y;
		float zoom = chart.getZoom();
		float trackOffset = trackControl.getOffset();
		assertTrue(trackOffset > 0);
		// Captured before the recreate so a new chart map can be told apart after the held tasks
		// run.
		Map<String, ChartInfo> charts = MarineNavigator.getCharts();

		controller.recreate();
		MarineNavigator b = (MarineNavigator) controller.get();
		assertNotSame(a, b);
		a = b;
		chart = MarineNavigator.getChartView();
		// The same ChartInfo object is shown again, along with the zoom, centre and orientation
		// captured before.
		assertSame(shown, chart.getChart());
		assertEquals(2f, zoom, 0);
		assertEquals(zoom, chart.getZoom(), 0);
		assertEquals(x, chart.getmidScreenPosition().x, 1e-3);
		assertEquals(y, chart.getmidScreenPosition().y, 1e-3);
		assertEquals(ChartView.ChartOrientation.TRUE_COURSE, chart.getChartOrientation());
		assertTrue(nav().mark.isVisible());
		assertEquals(54.5, nav().mark.getPosition().getLatitude(), 1e-9);
		assertEquals(RouteView.OpMode.Edit, ((RouteView) a.findViewById(R.id.route_view)).getOpMode());
		assertEquals(DashBoard.ViewMode.GPS, ((DashBoard) a.findViewById(R.id.dashboard)).getViewMode());
		assertEquals(View.VISIBLE, a.findViewById(R.id.track_view).getVisibility());
		assertEquals(trackOffset, ((TrackViewControl) a.findViewById(R.id.track_control)).getOffset(), 0);
		assertEquals(ChartTouchController.ScrollMode.FollowMarker, a.getMapController().getScrollMode());

		// The fix helper must use the new activity's location service.
		gps = Shadow.extract(a.getSystemService(Context.LOCATION_SERVICE));
		fix(54.3, 10.15, 90, 5);
		assertEquals("smoothed course carried over", 67.5, nav().ship.getPosition().getBearing(), 1e-3);
		tasks.runAll();
		StartApp.settle(a);
		// Only after the held tasks run does a new chart map reach the recreated screen.
		assertNotSame("the chart scan reached the new screen", charts, MarineNavigator.getCharts());
	}

	@Test
	public void headingFilterTakesTheShortArcAcross180() throws Exception {
		addSensors();
		start();
		CompassScaleView scale = a.findViewById(R.id.compass_scale);
		// A tiny time constant lets the first reading set the heading to 160 almost exactly.
		prefs().edit().putString("compass_low_pass_tc", "0.001").commit();
		compass(160, 1);
		assertEquals(160, heading(scale), 0.05);
		prefs().edit().putString("compass_low_pass_tc", "60").commit();
		compass(-170, 1);
		// With 60 each reading moves the heading half the short arc: from 160 toward -170 the arc
		// is +30, so 160 + 15 = 175.
		assertEquals(175, heading(scale), 0.05);
		compass(-170, 1);
		// From 175 toward -170 the arc is +15, giving 182.5, kept in range as -177.5.
		assertEquals(-177.5, heading(scale), 0.05);
		compass(170, 1);
		// From -177.5 toward 170 the arc is -12.5, giving -183.75, which is 176.25.
		assertEquals(176.25, heading(scale), 0.05);
	}

	@Test
	public void courseFilterTakesTheShortArcAcrossNorth() throws Exception {
		start();
		NavigationView nav = nav();
		// A constant of 0 leaves the first course unsmoothed at 350.
		prefs().edit().putString("true_course_low_pass_tc", "0").commit();
		fix(54.3, 10.15, 350, 5);
		assertEquals(350, nav.ship.getPosition().getBearing(), 1e-3);
		prefs().edit().putString("true_course_low_pass_tc", "1").commit();
		fix(54.3, 10.15, 20, 5);
		// From 350 toward 20 the short arc is +30 across north, half gives 5.
		assertEquals(5, nav.ship.getPosition().getBearing(), 1e-3);
		fix(54.3, 10.15, 110, 5);
		// From 5 toward 110 the arc is +105, half gives 57.5.
		assertEquals(57.5, nav.ship.getPosition().getBearing(), 1e-3);
		fix(54.3, 10.15, 300, 5);
		// From 57.5 toward 300 the short arc is -117.5, half gives -1.25, shown as 358.75.
		assertEquals(358.75, nav.ship.getPosition().getBearing(), 1e-3);
	}

	@Test
	public void positionsAndDistancesFollowTheirSettings() throws Exception {
		start();
		touch(a.findViewById(R.id.dashboard), 300, 10, 200, 10);
		// Expected texts for formats 0, 1 and 2: decimal degrees, degrees with decimal minutes,
		// and degrees, minutes and seconds, with W for a negative longitude.
		String[][] positions = {{"54.12345\u00b0N", " 10.65432\u00b0W"}, {"54\u00b007.407'N", " 10\u00b039.259'W"}, {"54\u00b007'24.4\"N", " 10\u00b039'15.5\"W"}};
		for (int format = 0; format < 3; format++) {
			prefs().edit().putString("position_format", "" + format).commit();
			fix(54.123456, -10.654321, 90, 5);
			assertEquals(positions[format][0], text(R.id.ship_lat));
			assertEquals(positions[format][1], text(R.id.ship_lon));
		}
		// 5 m/s is 9.72 kn, 18.0 km/h and 11.18 mph, shown with one decimal.
		String[] speeds = {"9.7 kn", "18.0 km/h", "11.2 mph"};
		String[] units = {" nm", " km", " mi"};
		NavigationView nav = nav();
		touch(nav, 100, 100);
		// Quick info shows the dashed mark distance until a mark is set.
		assertTrue("no mark", drawn(nav).contains("-----.--- nm"));
		float[] distances = new float[3];
		for (int unit = 0; unit < 3; unit++) {
			prefs().edit().putString("unit_systems", "" + unit).commit();
			fix(54.123456, -10.654321, 90, 5);
			assertEquals(speeds[unit], text(R.id.ship_sog));
			mark(54.2, -10.654321);
			for (String label : drawn(nav)) {
				if (label.endsWith(units[unit])) {
					// Once a mark is set, every label ending in the unit must be a number with
					// three decimals, so the dashed placeholder must be gone.
					assertTrue(label, label.matches("\\d+\\.\\d{3}" + units[unit]));
					// Strips the three-character unit and keeps the largest such distance.
					distances[unit] = Math.max(distances[unit], Float.parseFloat(label.substring(0, label.length() - 3)));
				}
			}
		}
		// 1 nm is 1.852 km, and 1852 / 1609.344 miles.
		assertEquals(distances[0] * 1.852f, distances[1], 0.002);
		assertEquals(distances[0] * 1852f / 1609.344f, distances[2], 0.002);
	}

	@Test
	public void scrollModeAndOrientationCycle() throws Exception {
		start();
		View scrollMode = a.findViewById(R.id.scroll_mode);
		ChartTouchController touch = a.getMapController();
		assertEquals(ChartTouchController.ScrollMode.FollowShip, touch.getScrollMode());
		scrollMode.performClick();
		// Without a mark FollowMarker is skipped, so one click goes from FollowShip to Manual.
		assertEquals("no mark to follow", ChartTouchController.ScrollMode.Manual, touch.getScrollMode());
		scrollMode.performClick();
		assertEquals(ChartTouchController.ScrollMode.FollowShip, touch.getScrollMode());
		mark(54.5, 10.5);
		scrollMode.performClick();
		// With a mark the cycle is FollowShip, FollowMarker, Manual.
		assertEquals(ChartTouchController.ScrollMode.FollowMarker, touch.getScrollMode());
		scrollMode.performClick();
		assertEquals(ChartTouchController.ScrollMode.Manual, touch.getScrollMode());

		ChartView chart = MarineNavigator.getChartView();
		View compass = a.findViewById(R.id.compass);
		// Four orientations in turn; the fifth press returns to TRUE_COURSE.
		ChartView.ChartOrientation[] cycle = {ChartView.ChartOrientation.TRUE_COURSE, ChartView.ChartOrientation.COMPASS_HEADING,
				ChartView.ChartOrientation.CHART_UP, ChartView.ChartOrientation.TRUE_NORTH, ChartView.ChartOrientation.TRUE_COURSE};
		for (ChartView.ChartOrientation orientation : cycle) {
			compass.performClick();
			assertEquals(orientation, chart.getChartOrientation());
		}
		idle(2000);
		fix(0, 10, 60, 5);
		idle(2000);
		// In course-up mode the chart turns by minus the course, here -60.
		assertEquals("course up", -60, chart.getAngle(), 0.01);
		// The ship is then placed nine tenths of the way down the chart, for example 360 on a 400
		// px high view.
		assertEquals(chart.getHeight() * 9 / 10, chart.getMidScreenOffset().y, 1);
	}
}
