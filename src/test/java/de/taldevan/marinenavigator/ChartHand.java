/*
 * Static helpers that drive the chart screen as a user would and make or read GPX files for tests.
 * Touch helpers send MotionEvents with made-up times to the navigation view, then advance the main
 * looper through idle so that delayed handlers such as long presses run. The coordinate helpers
 * read the chart view that MarineNavigator holds statically, so a screen must already be started.
 * Call opened before giveBack for the same caller: opened only peeks at the pending intent, and
 * giveBack takes it off the queue.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** A user's hand on the chart screen (menu, long presses with the context menu, drags, lists, dialogs) and the GPX files around. */
final class ChartHand {
	private ChartHand() {
	}

	/**
	 * Set by each start() to the newest controller; null until start has run once.
	 */
	static ActivityController<? extends Activity> screen;

	/** Starts the app anew, with the phone's animations off: Robolectric cuts the chart's endless scroll animator short. */
	static MarineNavigator start() throws Exception {
		Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, 0);
		screen = StartApp.launch();
		return (MarineNavigator) screen.get();
	}

	static MenuItem menuItem(Activity activity, int id) {
		activity.findViewById(R.id.menu).performClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
	}

	/** The menu button and the item tapped; storage allowed if asked, as when bsb_root was there at the start. */
	static void menu(Activity activity, int id) {
		menuItem(activity, id);
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
		// Idles, then repeats while allowPermissions reports that it granted something, so a
		// request raised after the previous grant is also answered.
		do {
			idle(0);
		} while (StartApp.allowPermissions(activity));
	}

	/** A long press on the chart and the context menu's item chosen; false when hidden. */
	static boolean press(Activity activity, float x, float y, int item) {
		View chart = activity.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding the finger down 700 ms, past Android's usual long-press timeout, lets the view's
		// long-press handling fire.
		idle(700);
		// The context menu is built into a fresh builder rather than shown, so only the item's
		// visibility decides whether the selection is sent.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		chart.createContextMenu(menu);
		MenuItem chosen = menu.findItem(item);
		if (chosen.isVisible()) {
			activity.onContextItemSelected(chosen);
		}
		// Closed whether or not an item was chosen; the UP event reuses the down time so it ends
		// the same gesture.
		activity.onContextMenuClosed(menu);
		chart.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
		// The item id must exist in the chart's context menu, since findItem returning null would
		// throw above.
		return chosen.isVisible();
	}

	/** A finger drawn by dx, dy and lifted; a cursor settles a second later. */
	static void drag(View view, float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Four moves at quarter steps, 20 ms apart: with dx = 100 they reach x+25, x+50, x+75 and
		// x+100, and UP lands at the end point at t+100.
		for (int step = 1; step <= 4; step++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// 1100 ms covers the one-second settle with some margin.
		idle(1100);
	}

	static void drag(Activity activity, float x, float y, float dx, float dy) {
		drag(activity.findViewById(R.id.navigation_view), x, y, dx, dy);
	}

	static void tap(Activity activity, float x, float y) {
		View chart = activity.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP 50 ms after DOWN stays a tap, well short of a long press.
		chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
	}

	static void idle(long millis) {
		// Runs every task due within the given time; idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity the caller opened for a result, running; null when none was opened. */
	static <T extends Activity> T opened(Activity caller, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(caller).peekNextStartedActivityForResult();
		// Null when nothing is pending, when the intent has no component, or when it names another
		// class.
		if (next == null || next.intent.getComponent() == null || !next.intent.getComponent().getClassName().equals(type.getName())) {
			return null;
		}
		// setup takes the activity through creation until it is resumed and visible.
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/** The opened activity's result handed back, as Android does when it finishes. */
	static void giveBack(Activity caller, Activity opened) {
		// Removes the pending intent; if another one was queued first, the wrong request gets the
		// result.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(started, shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		idle(0);
	}

	/** A long press on a list row and its context menu's item chosen. */
	static void listItem(ListActivity list, int row, int item) {
		idle(50);
		ListView view = list.getListView();
		// getChildAt counts only visible children, so row 5 with row 3 at the top is child 2.
		view.showContextMenuForChild(view.getChildAt(row - view.getFirstVisiblePosition()));
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		view.createContextMenu(menu);
		list.onContextItemSelected(menu.findItem(item));
		idle(0);
	}

	static void tapRow(ListActivity list, int row) {
		idle(50);
		ListView view = list.getListView();
		// The row index is passed as both position and id.
		view.performItemClick(view.getChildAt(row - view.getFirstVisiblePosition()), row, row);
		idle(0);
	}

	static List<String> rows(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// Only views that exist as children are read, so rows scrolled out of view are missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		}
		return texts;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		idle(0);
	}

	/**
	 * Works only for dialogs whose EditText carries view id 0.
	 */
	static void name(String name) {
		((EditText) dialog().findViewById(0)).setText(name);
		button(AlertDialog.BUTTON_POSITIVE);
	}

	static Waypoint onScreen(GpsPosition p) {
		ChartView chart = MarineNavigator.getChartView();
		// Lat/lon to chart pixel to screen point, with the current chart and view; atScreen is the
		// inverse.
		return chart.chartToScreen(chart.getChart().latLonToPixel(p));
	}

	static GpsPosition atScreen(float x, float y) {
		ChartView chart = MarineNavigator.getChartView();
		return chart.getChart().pixelToLatLon(chart.screenToChart(new Waypoint(x, y)));
	}

	static GpsPosition centre() {
		ChartView chart = MarineNavigator.getChartView();
		// The chart position at the middle of the screen, converted to lat/lon.
		return chart.getChart().pixelToLatLon(chart.getmidScreenPosition());
	}

	static void near(GpsPosition expected, GpsPosition actual, double degrees) {
		assertEquals(expected.getLatitude(), actual.getLatitude(), degrees);
		assertEquals(expected.getLongitude(), actual.getLongitude(), degrees);
	}

	static GpsPosition point(double lat, double lon, String label, String... symbol) {
		// GpsPosition takes longitude first, while this helper takes latitude first.
		GpsPosition p = new GpsPosition(lon, lat);
		Bundle extras = new Bundle();
		extras.putString("Label", label);
		// The first optional symbol, or null when none is given.
		extras.putString("Symbol", symbol.length > 0 ? symbol[0] : null);
		p.setExtras(extras);
		return p;
	}

	static String label(GpsPosition p) {
		// Needs extras set as point sets them; a position without extras throws here.
		return p.getExtras().getString("Label");
	}

	static List<String> labels(List<GpsPosition> points) {
		List<String> out = new ArrayList<>();
		for (GpsPosition p : points) {
			out.add(label(p));
		}
		return out;
	}

	static File files() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	static File bsbRoot(String path) {
		return new File(Environment.getExternalStorageDirectory(), "bsb_root/" + path);
	}

	/** A GPX file as an earlier run or another program left it: way points, route, track (null opens a segment). */
	static File gpx(File file, ArrayList<GpsPosition> wpt, ArrayList<GpsPosition> rte, ArrayList<GpsPosition> trk) {
		file.getParentFile().mkdirs();
		TrackWriter writer = new TrackWriter(file);
		// The written time label comes from a new TimestampedLabel at the moment of the call.
		writer.writeGpx(new TimestampedLabel(), wpt, rte, trk);
		writer.close();
		return file;
	}

	static ArrayList<GpsPosition> list(GpsPosition... points) {
		// Copied into an ArrayList, the type gpx takes, so callers may add to it.
		return new ArrayList<>(Arrays.asList(points));
	}

	static List<ArrayList<GpsPosition>> read(File file) {
		// Lists in the order way points, route, track, matching gpx's arguments.
		List<ArrayList<GpsPosition>> kinds = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
		TrackReader reader = new TrackReader(file);
		reader.read(kinds.get(0), kinds.get(1), kinds.get(2));
		reader.close();
		return kinds;
	}
}
