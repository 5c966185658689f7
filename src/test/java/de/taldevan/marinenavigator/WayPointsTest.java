package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Way points on the chart: add, edit, move, delete, the list, the symbols shown and GPX files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp-land-mdpi", shadows = ManagedDialogs.class)
public class WayPointsTest {

	static GpsPosition point(double lat, double lon, String label, String symbol) {
		GpsPosition p = new GpsPosition(lon, lat);
		Bundle extras = new Bundle();
		extras.putString("Label", label);
		extras.putString("Symbol", symbol);
		p.setExtras(extras);
		return p;
	}

	/** Writes a GPX file as another program or an earlier run left it. */
	static File gpx(File file, List<GpsPosition> waypoints, List<GpsPosition> route) {
		file.getParentFile().mkdirs();
		TrackWriter writer = new TrackWriter(file);
		writer.writeGpx(new TimestampedLabel(), waypoints == null ? null : new ArrayList<>(waypoints), route == null ? null : new ArrayList<>(route), null);
		writer.close();
		return file;
	}

	static ArrayList<GpsPosition> read(File file) {
		ArrayList<GpsPosition> points = new ArrayList<>();
		TrackReader reader = new TrackReader(file);
		reader.read(points, null, null);
		reader.close();
		return points;
	}

	/** The way points an earlier run of the app kept. */
	static void kept(GpsPosition... points) {
		gpx(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "waypoints/~waypoints"), Arrays.asList(points), null);
	}

	static File kept() {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "waypoints/~waypoints");
	}

	static Waypoint onScreen(GpsPosition p) {
		ChartView chart = MarineNavigator.getChartView();
		return chart.chartToScreen(chart.getChart().latLonToPixel(p));
	}

	static GpsPosition atScreen(float x, float y) {
		ChartView chart = MarineNavigator.getChartView();
		return chart.getChart().pixelToLatLon(chart.screenToChart(new Waypoint(x, y)));
	}

	static GpsPosition centre() {
		ChartView chart = MarineNavigator.getChartView();
		return chart.getChart().pixelToLatLon(chart.getmidScreenPosition());
	}

	static String label(GpsPosition p) {
		return p.getExtras() == null ? null : p.getExtras().getString("Label");
	}

	static void text(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A long press on a list row and its context menu's item chosen. */
	static void listItem(ListActivity list, int row, int item) {
		ChartHand.idle(50);
		ListView view = list.getListView();
		view.showContextMenuForChild(view.getChildAt(row - view.getFirstVisiblePosition()));
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		view.createContextMenu(menu);
		list.onContextItemSelected(menu.findItem(item));
		ChartHand.idle(0);
	}

	static void tapRow(ListActivity list, int row) {
		ChartHand.idle(50);
		ListView view = list.getListView();
		view.performItemClick(view.getChildAt(row - view.getFirstVisiblePosition()), row, row);
		ChartHand.idle(0);
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types a file name into the open name dialog and presses its button. */
	static void name(String name, int button) {
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(0)).setText(name);
		dialog.getButton(button).performClick();
		ChartHand.idle(0);
	}

	static void near(GpsPosition expected, GpsPosition actual, double degrees) {
		assertEquals(expected.getLatitude(), actual.getLatitude(), degrees);
		assertEquals(expected.getLongitude(), actual.getLongitude(), degrees);
	}

	@Test
	public void addWayPointsFromTheMenuAndTheChart() throws Exception {
		MarineNavigator app = ChartHand.start();
		WayPointsView view = MarineNavigator.getWayPointsView();
		GpsPosition centre = centre();
		ChartHand.menu(app, R.id.add_waypoint);
		EditWayPoint edit = ChartHand.opened(app, EditWayPoint.class);
		((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(R.id.format_ddd);
		assertEquals(String.format("%02.5f", Math.abs(centre.getLatitude())), text(edit, R.id.lat_degrees));
		// 54° 30' 36" S, 10° 15' 00" W
		((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(R.id.format_dms);
		text(edit, R.id.lat_degrees, "54");
		text(edit, R.id.lat_minutes, "30");
		text(edit, R.id.lat_seconds, "36");
		if (text(edit, R.id.lat_hemi).equals("N")) {
			edit.toggleValue(edit.findViewById(R.id.lat_hemi));
		}
		text(edit, R.id.lon_degrees, "10");
		text(edit, R.id.lon_minutes, "15");
		text(edit, R.id.lon_seconds, "0");
		edit.toggleValue(edit.findViewById(R.id.lon_hemi));
		text(edit, R.id.label, "Buoy");
		edit.handleOk(null);
		ChartHand.giveBack(app, edit);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(1, view.getList().size());
		near(new GpsPosition(-10.25, -54.51), view.getList().get(0), 1e-9);
		assertEquals("Buoy", label(read(kept()).get(0)));

		GpsPosition spot = atScreen(150, 120);
		assertTrue(ChartHand.press(app, 150, 120, R.id.set_waypoint));
		ChartHand.idle(1100);
		edit = ChartHand.opened(app, EditWayPoint.class);
		assertNotNull("set way point opens the editor", edit);
		((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(R.id.format_ddd);
		edit.handleOk(null);
		ChartHand.giveBack(app, edit);
		assertEquals(2, view.getList().size());
		near(spot, view.getList().get(1), 1e-4);
		assertEquals(2, read(kept()).size());
	}

	@Test
	public void editWayPointFormatsHemispheresAndBadFields() throws Exception {
		MarineNavigator app = ChartHand.start();
		android.content.Intent intent = new android.content.Intent(app, EditWayPoint.class)
				.putExtra("Latitude", -12.5125).putExtra("Longitude", 100.25).putExtra("Label", "L").putExtra("Symbol", "Marina");
		EditWayPoint edit = Robolectric.buildActivity(EditWayPoint.class, intent).setup().get();
		RadioGroup format = edit.findViewById(R.id.radioGroup1);
		format.check(R.id.format_dmm);
		assertEquals(Arrays.asList("12", "30.750", "S", "100", "15.000", "E"), Arrays.asList(text(edit, R.id.lat_degrees),
				text(edit, R.id.lat_minutes), text(edit, R.id.lat_hemi), text(edit, R.id.lon_degrees), text(edit, R.id.lon_minutes), text(edit, R.id.lon_hemi)));
		format.check(R.id.format_dms);
		assertEquals(Arrays.asList("12", "30", "45"), Arrays.asList(text(edit, R.id.lat_degrees), text(edit, R.id.lat_minutes), text(edit, R.id.lat_seconds)));
		format.check(R.id.format_ddd);
		assertEquals("12.51250", text(edit, R.id.lat_degrees));
		edit.handleOk(null);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Bundle result = shadowOf(edit).getResultIntent().getExtras();
		assertEquals(-12.5125, result.getDouble("Latitude"), 1e-9);
		assertEquals(100.25, result.getDouble("Longitude"), 1e-9);
		assertEquals("Marina", result.getString("Symbol"));
		// the last chosen format and a toggled hemisphere are kept for the next point at 0.0
		assertEquals(R.id.format_ddd, PreferenceManager.getDefaultSharedPreferences(app).getInt("wpt_coordinate_format", 0));

		// a field it can't read, an empty one, or 90° 30' cancel; the watcher holds 95° at 89°
		for (String[] bad : new String[][] {{"x1", "0"}, {"", "0"}, {"90", "30"}}) {
			edit = Robolectric.buildActivity(EditWayPoint.class, intent).setup().get();
			((RadioGroup) edit.findViewById(R.id.radioGroup1)).check(R.id.format_dmm);
			text(edit, R.id.lat_degrees, bad[0]);
			text(edit, R.id.lat_minutes, bad[1]);
			edit.handleOk(null);
			assertEquals("latitude " + Arrays.toString(bad), Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
			assertTrue(edit.isFinishing());
		}
		text(edit, R.id.lat_degrees, "95");
		assertEquals("89", text(edit, R.id.lat_degrees));
		// a cancelled editor adds nothing
		int before = MarineNavigator.getWayPointsView().getList().size();
		ChartHand.menu(app, R.id.add_waypoint);
		edit = ChartHand.opened(app, EditWayPoint.class);
		text(edit, R.id.lon_degrees, "abc");
		edit.handleOk(null);
		ChartHand.giveBack(app, edit);
		assertEquals(before, MarineNavigator.getWayPointsView().getList().size());
	}

	@Test
	public void editMoveAndDeleteOnTheChart() throws Exception {
		kept(point(20, -40, "A", "Cross Hairs"), point(-10, 30, "B", "Marina"));
		MarineNavigator app = ChartHand.start();
		WayPointsView view = MarineNavigator.getWayPointsView();
		assertEquals(View.VISIBLE, view.getVisibility());
		Waypoint a = onScreen(view.getList().get(0));
		assertTrue(ChartHand.press(app, a.x + 3, a.y - 3, R.id.edit_waypoint));
		EditWayPoint edit = ChartHand.opened(app, EditWayPoint.class);
		assertEquals("A", text(edit, R.id.label));
		text(edit, R.id.label, "A2");
		edit.handleOk(null);
		ChartHand.giveBack(app, edit);
		assertEquals("the edited point changes, none is added", 2, view.getList().size());
		assertEquals("A2", label(view.getList().get(0)));
		near(new GpsPosition(-40, 20), view.getList().get(0), 1e-5);
		assertEquals("A2", label(read(kept()).get(0)));

		Waypoint b = onScreen(view.getList().get(1));
		assertTrue(ChartHand.press(app, b.x, b.y, R.id.move_waypoint));
		ChartHand.drag(app, 300, 300, -40, -20);
		// the point follows the finger at half its way
		near(atScreen(b.x - 20, b.y - 10), view.getList().get(1), 1e-3);
		assertEquals("B", label(view.getList().get(1)));

		assertTrue(ChartHand.press(app, 10, 10, R.id.delete_waypoint));
		assertEquals("nothing within reach of the finger", 2, view.getList().size());
		assertTrue(ChartHand.press(app, a.x - 5, a.y + 5, R.id.delete_waypoint));
		assertEquals(1, view.getList().size());
		assertEquals("B", label(view.getList().get(0)));
		assertEquals(1, read(kept()).size());
	}

	@Test
	public void listSortedByDistanceTapMarkEditDelete() throws Exception {
		kept(point(40, 60, "far", "Harbour"), point(2, 3, "near", "Marina"), point(-20, -20, "mid", "City"));
		MarineNavigator app = ChartHand.start();
		WayPointsView view = MarineNavigator.getWayPointsView();
		GpsPosition centre = centre();
		ChartHand.menu(app, R.id.list_waypoints);
		WayPointsList list = ChartHand.opened(app, WayPointsList.class);
		ListView rows = list.getListView();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			labels.add(((TextView) rows.getChildAt(i).findViewById(R.id.wp_label)).getText().toString());
		}
		assertEquals(Arrays.asList("near", "mid", "far"), labels);
		GpsPosition near = view.getList().get(1);
		assertEquals(String.format("DIS:%5.1fnm - BRG:%3d°", centre.distanceTo(near) / 1852f, Math.round(centre.bearingTo(near)) % 360),
				((TextView) rows.getChildAt(0).findViewById(R.id.wp_location)).getText().toString());

		tapRow(list, 2);
		ChartHand.giveBack(app, list);
		near(view.getList().get(0), centre(), 0.5);

		list = ChartHand.opened(app, WayPointsList.class);
		assertNull("the list is not opened again by itself", list);
		ChartHand.menu(app, R.id.list_waypoints);
		list = ChartHand.opened(app, WayPointsList.class);
		// now nearest first from "far": far, near, mid
		listItem(list, 1, R.id.set_marker);
		ChartHand.giveBack(app, list);
		NavigationView navigation = app.findViewById(R.id.navigation_view);
		near(view.getList().get(1), navigation.mark.getPosition(), 1e-6);

		ChartHand.menu(app, R.id.list_waypoints);
		list = ChartHand.opened(app, WayPointsList.class);
		listItem(list, 2, R.id.edit_way_point);
		EditWayPoint edit = ChartHand.opened(list, EditWayPoint.class);
		assertEquals("mid", text(edit, R.id.label));
		text(edit, R.id.label, "middle");
		edit.handleOk(null);
		ChartHand.giveBack(list, edit);
		assertEquals(3, view.getList().size());
		assertEquals("middle", label(view.getList().get(2)));
		assertEquals("middle", label(read(kept()).get(2)));
		listItem(list, 0, R.id.delete_way_point);
		assertEquals(2, view.getList().size());
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals(Arrays.asList("near", "middle"), Arrays.asList(label(read(kept()).get(0)), label(read(kept()).get(1))));
	}

	@Test
	public void symbolsShownAreChosenAndKept() throws Exception {
		kept(point(20, -40, "A", "Marina"), point(-10, 30, "B", "Harbour"));
		MarineNavigator app = ChartHand.start();
		WayPointsView view = MarineNavigator.getWayPointsView();
		ChartHand.menu(app, R.id.select_waypoints);
		AlertDialog symbols = dialog();
		List<String> names = new ArrayList<>(WaypointSymbols.getInstance().getNames());
		shadowOf(symbols).clickOnItem(names.indexOf("Marina"));
		symbols.cancel();
		ChartHand.idle(0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wptt-Marina", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("wptt-Harbour", false));
		assertFalse(WaypointSymbols.getInstance().getIcon("Marina").isVisible());
		// a hidden point is out of reach: the press deletes nothing
		Waypoint a = onScreen(view.getList().get(0));
		ChartHand.press(app, a.x, a.y, R.id.delete_waypoint);
		assertEquals(2, view.getList().size());
		Waypoint b = onScreen(view.getList().get(1));
		ChartHand.press(app, b.x, b.y, R.id.delete_waypoint);
		assertEquals("A", label(view.getList().get(0)));
		// the choice outlives the symbol table
		WaypointSymbols.reset();
		assertFalse(WaypointSymbols.getInstance().getIcon("Marina").isVisible());
		assertTrue(WaypointSymbols.getInstance().getIcon("Harbour").isVisible());
	}

	@Test
	public void gpxOpenMergeSaveSaveAsDeleteFileDeleteAll() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "bsb_root/waypoints");
		gpx(new File(dir, "trip.gpx"), Arrays.asList(point(20.000001, -40.000001, "A again", "Marina"), point(5, 5, "C", "City")), null);
		File other = gpx(new File(dir, "Other.gpx"), Arrays.asList(point(1, 1, "X", "City")), null);
		gpx(new File(dir, "alpha.gpx"), Arrays.asList(point(2, 2, "Y", "City")), null);
		kept(point(20, -40, "A", "Marina"));
		MarineNavigator app = ChartHand.start();
		WayPointsView view = MarineNavigator.getWayPointsView();

		ChartHand.menu(app, R.id.open_waypoints);
		WayPointsFileList files = ChartHand.opened(app, WayPointsFileList.class);
		ListView rows = files.getListView();
		assertEquals("alpha.gpx", ((TextView) rows.getChildAt(0).findViewById(R.id.way_points_filename)).getText().toString());
		assertEquals("Other.gpx", ((TextView) rows.getChildAt(1).findViewById(R.id.way_points_filename)).getText().toString());
		listItem(files, 1, R.id.delete_way_points_file);
		assertFalse(other.exists());
		assertEquals(2, files.getListAdapter().getCount());
		tapRow(files, 1);
		ChartHand.giveBack(app, files);
		assertEquals("merged, the duplicate dropped", Arrays.asList("A", "C"), Arrays.asList(label(view.getList().get(0)), label(view.getList().get(1))));
		assertEquals("trip", view.getFileName());
		assertEquals(2, read(kept()).size());

		assertTrue(ChartHand.menuItem(app, R.id.save_waypoints).isVisible());
		ChartHand.menu(app, R.id.save_waypoints);
		assertEquals(Arrays.asList("A", "C"), Arrays.asList(label(read(new File(dir, "trip.gpx")).get(0)), label(read(new File(dir, "trip.gpx")).get(1))));

		ChartHand.menu(app, R.id.save_as_waypoints);
		assertEquals("trip", ((EditText) dialog().findViewById(0)).getText().toString());
		name("harbour", AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, read(new File(dir, "harbour.gpx")).size());
		assertEquals("harbour", view.getFileName());

		ChartHand.menu(app, R.id.del_all_waypoints);
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, view.getList().size());
		ChartHand.menu(app, R.id.del_all_waypoints);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ChartHand.idle(0);
		assertEquals(0, view.getList().size());
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, read(kept()).size());
		assertFalse(ChartHand.menuItem(app, R.id.save_waypoints).isVisible());
		assertTrue("saved files stay", new File(dir, "harbour.gpx").exists());
	}
}
