/*
 * Robolectric tests for way points: adding them from the menu or a chart press, editing, moving
 * and deleting them on the chart, the list sorted by distance, the time-stamped automatic point,
 * choosing which symbols are shown, and opening, merging, saving and deleting GPX files. After
 * each change, the tests check both the WayPointsView list and waypoints/~waypoints, read back
 * with read(...).get(0). Screen and geographic positions are converted with onScreen and atScreen,
 * and positions are compared with near and a tolerance in degrees.
 */
package de.taldevan.marinenavigator;

import static de.taldevan.marinenavigator.ChartHand.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Way points on the chart: add, edit, move, delete, the list, the symbols shown and GPX files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi", shadows = ManagedDialogs.class)
public class WayPointsTest {

	/** The way points an earlier run of the app kept. */
	static File kept(GpsPosition... points) {
		// With no points the file is left alone and only its path is returned, which lets
		// keptLabels read whatever the app has stored.
		File file = new File(files(), "waypoints/~waypoints");
		// gpx's first list is the way points, and the route and track lists are left null.
		return points.length == 0 ? file : gpx(file, list(points), null, null);
	}

	static List<String> keptLabels() {
		return labels(read(kept()).get(0));
	}

	static void text(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void format(EditWayPoint edit, int id) {
		((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(id);
	}

	@Test
	public void addFromTheMenuAndTheChartInEachFormat() throws Exception {
		MarineNavigator app = start();
		WayPointsView view = MarineNavigator.getWayPointsView();
		GpsPosition centre = centre();
		menu(app, R.id.add_waypoint);
		EditWayPoint edit = opened(app, EditWayPoint.class);
		format(edit, R.id.format_ddd);
		// Hemispheres are separate fields, so the degrees field shows the absolute latitude with
		// five decimals.
		assertEquals(String.format("%02.5f", Math.abs(centre.getLatitude())), text(edit, R.id.lat_degrees));
		// 54° 30' 36" is 54 + 30/60 + 36/3600 = 54.51, and 10° 15' 00" is 10.25.
		format(edit, R.id.format_dms); // 54° 30' 36" S, 10° 15' 00" W
		for (int[] field : new int[][] {{R.id.lat_degrees, 54}, {R.id.lat_minutes, 30}, {R.id.lat_seconds, 36}, {R.id.lon_degrees, 10}, {R.id.lon_minutes, 15}, {R.id.lon_seconds, 0}}) {
			text(edit, field[0], "" + field[1]);
		}
		// Latitude is toggled only when it shows N, so that it ends as S.
		if (text(edit, R.id.lat_hemi).equals("N")) {
			edit.toggleValue(edit.findViewById(R.id.lat_hemi));
		}
		// Longitude is toggled unconditionally, so this relies on it showing E beforehand for it
		// to become W.
		edit.toggleValue(edit.findViewById(R.id.lon_hemi));
		text(edit, R.id.label, "Buoy");
		edit.handleOk(null);
		giveBack(app, edit);
		assertEquals(View.VISIBLE, view.getVisibility());
		// GpsPosition takes longitude first: 10.25° W, 54.51° S.
		near(new GpsPosition(-10.25, -54.51), view.getList().get(0), 1e-9);
		assertEquals(Arrays.asList("Buoy"), keptLabels());

		// on the chart: the spot shown in degrees and minutes, west of Greenwich
		GpsPosition spot = atScreen(150, 120);
		assertTrue(press(app, 150, 120, R.id.set_waypoint));
		// Lets the press's delayed action run before the editor is looked up.
		idle(1100);
		edit = opened(app, EditWayPoint.class);
		format(edit, R.id.format_dmm);
		double lat = spot.getLatitude();
		assertEquals(Arrays.asList(String.format("%02.0f", Math.floor(lat)), "W"), Arrays.asList(text(edit, R.id.lat_degrees), text(edit, R.id.lon_hemi)));
		assertEquals((lat - Math.floor(lat)) * 60, Double.parseDouble(text(edit, R.id.lat_minutes)), 0.01); // by way of whole seconds
		edit.handleOk(null);
		giveBack(app, edit);
		// The editor goes by whole seconds, and 1" is 1/3600 ≈ 0.000278°, which is within 3e-4.
		near(spot, view.getList().get(1), 3e-4);

		// a field it can't read, or 90° 30', cancels: nothing is added
		for (String[] bad : new String[][] {{"x1", "0"}, {"90", "30"}}) {
			menu(app, R.id.add_waypoint);
			edit = opened(app, EditWayPoint.class);
			format(edit, R.id.format_dmm);
			text(edit, R.id.lat_degrees, bad[0]);
			text(edit, R.id.lat_minutes, bad[1]);
			edit.handleOk(null);
			assertEquals(Arrays.toString(bad), Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
			giveBack(app, edit);
		}
		assertEquals(2, view.getList().size());
		// The stored file must not grow from the cancelled attempts either.
		assertEquals(2, keptLabels().size());
	}

	@Test
	public void editMoveAndDeleteOnTheChart() throws Exception {
		// The arguments are latitude, longitude, label and an optional symbol.
		kept(point(20, -40, "A"), point(-10, 30, "B", "Marina"));
		MarineNavigator app = start();
		List<GpsPosition> list = MarineNavigator.getWayPointsView().getList();
		Waypoint a = onScreen(list.get(0));
		// The press lands 3 px off the point and still picks it.
		assertTrue(press(app, a.x + 3, a.y - 3, R.id.edit_waypoint));
		EditWayPoint edit = opened(app, EditWayPoint.class);
		assertEquals("A", text(edit, R.id.label));
		text(edit, R.id.label, "A2");
		edit.handleOk(null);
		giveBack(app, edit);
		list = MarineNavigator.getWayPointsView().getList();
		// An edit replaces the point in place, and its position stays within 1e-5°.
		assertEquals("the edited point changes, none is added", Arrays.asList("A2", "B"), labels(list));
		near(new GpsPosition(-40, 20), list.get(0), 1e-5);
		assertEquals(Arrays.asList("A2", "B"), keptLabels());

		Waypoint b = onScreen(list.get(1));
		assertTrue(press(app, b.x, b.y, R.id.move_waypoint));
		// The point ends at half the finger's way: a drag of (-40, -20) moves it by (-20, -10).
		drag(app, 300, 300, -40, -20);
		near(atScreen(b.x - 20, b.y - 10), list.get(1), 1e-3); // half the finger's way
		near(list.get(1), read(kept()).get(0).get(1), 1e-9);

		// The screen corner is far from both points, so nothing is deleted.
		assertTrue(press(app, 10, 10, R.id.delete_waypoint));
		assertEquals("nothing within the finger's reach", 2, MarineNavigator.getWayPointsView().getList().size());
		assertTrue(press(app, a.x - 5, a.y + 5, R.id.delete_waypoint));
		assertEquals(Arrays.asList("B"), labels(MarineNavigator.getWayPointsView().getList()));
		assertEquals(Arrays.asList("B"), keptLabels());
	}

	@Test
	public void listByDistanceTapMarkEditDelete() throws Exception {
		kept(point(40, 60, "far"), point(2, 3, "near"), point(-20, -20, "mid"));
		MarineNavigator app = start();
		List<GpsPosition> list = MarineNavigator.getWayPointsView().getList();
		GpsPosition centre = centre();
		menu(app, R.id.list_waypoints);
		WayPointsList rows = opened(app, WayPointsList.class);
		// Gives the list time to lay out its rows before they are read.
		idle(50);
		assertEquals(Arrays.asList("near", "mid", "far"), rows(rows.getListView(), R.id.wp_label));
		GpsPosition near = list.get(1);
		// Distance is metres / 1852 in nautical miles, and the bearing is rounded with % 360, so
		// 360 shows as 0.
		assertEquals(String.format("DIS:%5.1fnm - BRG:%3d°", centre.distanceTo(near) / 1852f, Math.round(centre.bearingTo(near)) % 360),
				rows(rows.getListView(), R.id.wp_location).get(0));
		// Row 2 is "far", and tapping it centres the chart on that point.
		tapRow(rows, 2);
		giveBack(app, rows);
		near(list.get(0), centre(), 0.5);

		// The list is sorted again from the new centre.
		menu(app, R.id.list_waypoints); // from "far" now: far, near, mid
		rows = opened(app, WayPointsList.class);
		listItem(rows, 1, R.id.set_marker);
		giveBack(app, rows);
		// Row 1 is "near", and it becomes the navigation view's mark.
		near(list.get(1), ((NavigationView) app.findViewById(R.id.navigation_view)).mark.getPosition(), 1e-6);

		menu(app, R.id.list_waypoints);
		rows = opened(app, WayPointsList.class);
		listItem(rows, 2, R.id.edit_way_point);
		EditWayPoint edit = opened(rows, EditWayPoint.class);
		assertEquals("mid", text(edit, R.id.label));
		text(edit, R.id.label, "middle");
		edit.handleOk(null);
		giveBack(rows, edit);
		assertEquals(Arrays.asList("far", "near", "middle"), labels(MarineNavigator.getWayPointsView().getList()));
		// The rename keeps the point's place in both the view and the file.
		assertEquals(Arrays.asList("far", "near", "middle"), keptLabels());
		// Row 0 is "far"; deleting it there removes it from the adapter, the view and the file.
		listItem(rows, 0, R.id.delete_way_point);
		assertEquals(2, rows.getListAdapter().getCount());
		assertEquals(Arrays.asList("near", "middle"), labels(MarineNavigator.getWayPointsView().getList()));
		assertEquals(Arrays.asList("near", "middle"), keptLabels());
	}

	@Test
	public void pointsAtEqualDistanceListedInTheirOrder() throws Exception {
		kept(point(2, 3, "one"), point(2, 3, "two"));
		MarineNavigator app = start();
		menu(app, R.id.list_waypoints);
		WayPointsList rows = opened(app, WayPointsList.class);
		idle(50);
		// Both are at the same distance, so the sort must keep file order, which means it has to
		// be stable.
		assertEquals(Arrays.asList("one", "two"), rows(rows.getListView(), R.id.wp_label));
	}

	@Test
	public void autoWayPointOnTheCentreCrossStampedInUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// With the default zone two hours off UTC, a label written in local time would miss the 5
		// s window.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			MarineNavigator app = start();
			Waypoint mid = MarineNavigator.getChartView().getMidScreenOffset();
			// The first tap only shows the centre cross, and the long press that follows adds the
			// point.
			tap(app, mid.x, mid.y); // shows the centre cross
			View chart = app.findViewById(R.id.navigation_view);
			long t = SystemClock.uptimeMillis();
			chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mid.x, mid.y, 0));
			// The finger is held down for 700 ms before it is lifted.
			idle(700);
			chart.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, mid.x, mid.y, 0));
			SimpleDateFormat utc = new SimpleDateFormat("'WP-'yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date stamp = utc.parse(label(MarineNavigator.getWayPointsView().getList().get(0)));
			// The label, parsed as UTC, must be within 5 s of now.
			assertEquals(System.currentTimeMillis(), stamp.getTime(), 5000);
		} finally {
			// The default zone is global to the JVM, so it is restored even when the test fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void symbolsShownAreChosenAndKept() throws Exception {
		kept(point(20, -40, "A", "Marina"), point(-10, 30, "B", "Harbour"));
		MarineNavigator app = start();
		WayPointsView view = MarineNavigator.getWayPointsView();
		menu(app, R.id.select_waypoints);
		// The dialog row is found by the name's index in getNames(), so it depends on that
		// iteration order.
		shadowOf(dialog()).clickOnItem(new ArrayList<>(WaypointSymbols.getInstance().getNames()).indexOf("Marina"));
		dialog().cancel();
		idle(0);
		// The defaults passed are opposite to the expected values, so a missing key fails both
		// checks.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wptt-Marina", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wptt-Harbour", false));
		// a hidden point is out of the finger's reach, a shown one is not
		Waypoint a = onScreen(view.getList().get(0));
		// The press on hidden "A" must not delete it, while the same press on shown "B" does.
		press(app, a.x, a.y, R.id.delete_waypoint);
		Waypoint b = onScreen(view.getList().get(1));
		press(app, b.x, b.y, R.id.delete_waypoint);
		assertEquals(Arrays.asList("A"), labels(view.getList()));
		// After a reset, the symbols are read back, so visibility has to survive through the
		// preferences.
		WaypointSymbols.reset();
		assertFalse(WaypointSymbols.getInstance().getIcon("Marina").isVisible());
		assertTrue(WaypointSymbols.getInstance().getIcon("Harbour").isVisible());
	}

	@Test
	public void gpxOpenMergeSaveSaveAsDeleteFileDeleteAll() throws Exception {
		// "A again" lies 0.000001° from the stored "A".
		gpx(bsbRoot("waypoints/trip.gpx"), list(point(20.000001, -40.000001, "A again"), point(5, 5, "C")), null, null);
		File other = gpx(bsbRoot("waypoints/Other.gpx"), list(point(1, 1, "X")), null, null);
		gpx(bsbRoot("waypoints/alpha.gpx"), list(point(2, 2, "Y")), null, null);
		kept(point(20, -40, "A"));
		MarineNavigator app = start();
		WayPointsView view = MarineNavigator.getWayPointsView();

		menu(app, R.id.open_waypoints);
		WayPointsFileList files = opened(app, WayPointsFileList.class);
		idle(50);
		// "Other" sorts between "alpha" and "trip", so file names are compared without regard to
		// case.
		assertEquals(Arrays.asList("alpha.gpx", "Other.gpx", "trip.gpx"), rows(files.getListView(), R.id.way_points_filename));
		// Row 1 is Other.gpx, and afterwards row 1 is trip.gpx.
		listItem(files, 1, R.id.delete_way_points_file);
		assertFalse(other.exists());
		assertEquals(2, files.getListAdapter().getCount());
		tapRow(files, 1);
		giveBack(app, files);
		// The near-duplicate from the file is dropped, and the stored label "A" stays.
		assertEquals("merged, the duplicate dropped", Arrays.asList("A", "C"), labels(view.getList()));
		assertEquals("trip", view.getFileName());
		assertEquals(Arrays.asList("A", "C"), keptLabels());

		assertTrue(menuItem(app, R.id.save_waypoints).isVisible());
		menu(app, R.id.save_waypoints);
		assertEquals(Arrays.asList("A", "C"), labels(read(bsbRoot("waypoints/trip.gpx")).get(0)));
		menu(app, R.id.save_as_waypoints);
		// The save-as dialog's text field has id 0 and starts with the current file name.
		assertEquals("trip", ((EditText) dialog().findViewById(0)).getText().toString());
		name("harbour");
		assertEquals(Arrays.asList("A", "C"), labels(read(bsbRoot("waypoints/harbour.gpx")).get(0)));
		assertEquals("harbour", view.getFileName());

		menu(app, R.id.del_all_waypoints);
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, view.getList().size());
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, keptLabels().size());
		// Save is hidden while there are no points.
		assertFalse(menuItem(app, R.id.save_waypoints).isVisible());
	}

	@Test
	public void fileListFilteredByTyping() throws Exception {
		gpx(bsbRoot("waypoints/a.gpx"), list(point(1, 1, "X")), null, null);
		File harbour = gpx(bsbRoot("waypoints/my harbour.gpx"), list(point(2, 2, "Y")), null, null);
		MarineNavigator app = start();
		menu(app, R.id.open_waypoints);
		WayPointsFileList files = opened(app, WayPointsFileList.class);
		((ArrayAdapter<?>) files.getListAdapter()).getFilter().filter("harbour");
		// Filtering runs asynchronously, so the test polls until one row remains.
		LicenceTest.until(() -> files.getListAdapter().getCount() == 1);
		idle(50);
		assertEquals(Arrays.asList("my harbour.gpx"), rows(files.getListView(), R.id.way_points_filename));
		// Row 0 is counted in the filtered list, so this deletes "my harbour.gpx" and not "a.gpx".
		listItem(files, 0, R.id.delete_way_points_file);
		assertFalse(harbour.exists());
		assertTrue(bsbRoot("waypoints/a.gpx").exists());
	}
}
