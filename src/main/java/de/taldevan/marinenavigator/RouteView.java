/*
 * Draws a route of GpsPosition points over a ChartView and keeps a table of per-leg bearing,
 * distance and arrival time for the DashBoard. Touch and cursor callbacks from MapCursorListener
 * edit routePoints, and each finished edit writes the working file "~route" under the app's
 * external files directory, then recomputeLegs rebuilds legStats. attach must run before drawing
 * or editing, because chartView and dashBoard stay null until then. In Follow mode updateFollow
 * finds the next point from the current fix and rebuilds legStats from it, and onDraw splits the
 * line there into passed and pending legs.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.util.ArrayList;

public class RouteView extends View implements MapCursorListener
{
	/**
	 * One row of the leg table; eta is in Unix seconds, or -1 when no speed is known, and
	 * recomputeLegs divides distances by 1852 per nautical mile, so they are taken as metres.
	 */
	public class LegStats {
		int index;
		float bearing;
		float declination;
		float legDistance;
		float totalDistance;
		long eta;
	}

	/**
	 * Off hides the view, Display shows the route, Edit draws points as squares and lets
	 * appendPoint, prependPoint and commitEdit change it, and Follow lets updateFollow measure
	 * legs from the live position.
	 */
	public enum OpMode { Off, Display, Edit, Follow }

	private static final String LOG_TAG = RouteView.class.getName();
	/**
	 * The Paint is static and shared, so onDraw sets its style, width and colour again on every
	 * draw rather than relying on earlier state.
	 */
	private static final Paint linePaint = new Paint();
	private ArrayList<GpsPosition> routePoints = new ArrayList<GpsPosition>();
	/**
	 * Set by every route change; cleared by clearRoute and after exportRoute has written the file.
	 */
	private Boolean modified = Boolean.FALSE;
	private AnimationDrawable cursorAnimation;
	private SharedPreferences preferences;
	private OpMode opMode = OpMode.Off;
	private float iconRadius;
	private int editTool = 0;
	private Waypoint cursorPoint;
	private int focusIndex;
	private GpsPosition focusedPoint;
	private DashBoard dashBoard;
	private File routesDir;
	private TimestampedLabel routeInfo = null;
	private GpsPosition lastPosition = null;
	/**
	 * -1 while not following; otherwise the index of the next route point to reach, and onDraw
	 * draws legs before it as passed.
	 */
	private int followIndex = -1;
	private final DisplayMetrics metrics = getResources().getDisplayMetrics();
	/**
	 * A touch counts as a hit only within 30 dp of a point; at density 2 that is 60 px, compared
	 * as a squared distance of 3600.
	 */
	private final float hitRadius = metrics.density * 30;
	private Context context;
	private ChartView chartView;
	public ArrayList<LegStats> legStats = new ArrayList<LegStats>();

	public RouteView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initialize();
	}
	
	/**
	 * cursorPoint is already in screen coordinates and wins; a focused point is projected again on
	 * each draw so the marker follows panning and zooming.
	 */
	private void drawCursor(Canvas canvas) {
		if (cursorAnimation != null) {
			if (cursorPoint != null) {
				cursorAnimation.setBounds((int)(cursorPoint.x - iconRadius), (int)(cursorPoint.y - iconRadius),
						(int)(cursorPoint.x + iconRadius), (int)(cursorPoint.y + iconRadius));
				cursorAnimation.draw(canvas);
			} else if (focusedPoint != null) {
				final Waypoint screen = chartView.chartToScreen(chartView.getChart().latLonToPixel(focusedPoint));
				cursorAnimation.setBounds((int)(screen.x - iconRadius), (int)(screen.y - iconRadius),
						(int)(screen.x + iconRadius), (int)(screen.y + iconRadius));
				cursorAnimation.draw(canvas);
			}
		}
	}

	private void drawPoint(Canvas canvas, float x, float y, float pointRadius, Paint paint)
	{
		if (opMode == OpMode.Edit)
			canvas.drawRect(x - pointRadius, y - pointRadius, x + pointRadius, y + pointRadius, paint);
		else
			canvas.drawCircle(x, y, pointRadius, paint);
	}

	private void initialize()
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		loadRoute();
		iconRadius = getResources().getDisplayMetrics().density * 18;
		setVisibility(GONE);
	}

	/**
	 * When the directory is missing it is only created, so saveRoute can write there later; no
	 * route is read.
	 */
	private void loadRoute()
	{
		routesDir = new File(context.getExternalFilesDir(null), "routes");
		if (routesDir.exists()) {
			File file = new File(routesDir, "~route");
			if (file.exists()) {
				TrackReader reader = new TrackReader(file);
				routeInfo = reader.read(null, routePoints, null);
				reader.close();
			}
		} else if (!routesDir.mkdirs())
			Log.w(LOG_TAG, "Cannot create route tmp directory.");
	}

	/**
	 * Overwrites the whole working copy each time, so after any edit a restart reloads the same
	 * points through loadRoute.
	 */
	private void saveRoute()
	{
		File file = new File(routesDir, "~route");
		TrackWriter writer = new TrackWriter(file);
		writer.writeGpx(routeInfo, null, routePoints, null);
		writer.close();
	}

	@Override
	public void moveCursor(float deltaX, float deltaY) {
		if (cursorPoint != null) {
			cursorPoint.x -= deltaX / 2;
			cursorPoint.y -= deltaY / 2;
			invalidate();
			if (editTool == R.id.insert_routepoint || editTool == R.id.move_routepoint) {
				final GpsPosition latLon = chartView.getChart().pixelToLatLon(chartView.screenToChart(cursorPoint));
				routePoints.set(focusIndex, latLon);
			}
		}
	}

	@Override
	public boolean onTouchAction(int tool, Waypoint point) {
		editTool = tool;
		focusedPoint = null;
		cursorPoint = null;
		final GpsPosition latLon = chartView.getChart().pixelToLatLon(chartView.screenToChart(point));
		final float hitRadiusSquare = hitRadius * hitRadius;
		if (editTool == 0) {
			focusIndex = NavigatorUtils.nearestIndex(latLon, routePoints);
			if (focusIndex < 0) return(false);
			final Waypoint screen = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(focusIndex)));
			// Squared distances avoid a square root: a touch 20 px right and 10 px below the point
			// gives 400 + 100 = 500, under 3600 at density 2.
			if ((point.x - screen.x) * (point.x - screen.x) + (point.y - screen.y) * (point.y - screen.y) < hitRadiusSquare) {
				focusedPoint = routePoints.get(focusIndex);
				dashBoard.getDashBoardRoute().setFocus(focusIndex);
			} else return(false);
		} else if (editTool == R.id.prepend_routepoint) {
			cursorPoint = point;
		} else if (editTool == R.id.append_routepoint) {
			cursorPoint = point;
		} else if (editTool == R.id.insert_routepoint) {
			focusIndex = NavigatorUtils.nearestSegment(latLon, routePoints, false);
			if (focusIndex < 0) return(false);
			cursorPoint = point;
			// The new point takes the index from nearestSegment and shifts later points up, so
			// moveCursor then drags this copy through routePoints.set(focusIndex, ...).
			routePoints.add(focusIndex, new GpsPosition(latLon));
		} else if (editTool == R.id.move_routepoint) {
			focusIndex = NavigatorUtils.nearestIndex(latLon, routePoints);
			if (focusIndex < 0) return(false);
			final Waypoint screen = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(focusIndex)));
			if ((point.x - screen.x) * (point.x - screen.x) + (point.y - screen.y) * (point.y - screen.y) < hitRadiusSquare) {
				// The cursor starts on the point itself rather than the touch, so the point does
				// not jump by the touch offset when dragging begins.
				cursorPoint = screen;
				dashBoard.getDashBoardRoute().setFocus(focusIndex);
			} else return(false);
		} else if (editTool == R.id.delete_routepoint) {
			focusIndex = NavigatorUtils.nearestIndex(latLon, routePoints);
			if (focusIndex < 0) return(false);
			final Waypoint screen = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(focusIndex)));
			if ((point.x - screen.x) * (point.x - screen.x) + (point.y - screen.y) * (point.y - screen.y) < hitRadiusSquare) {
				routePoints.remove(focusIndex);
				modified = Boolean.TRUE;
				saveRoute();
				invalidate();
				recomputeLegs();
			}
			// Delete leaves no cursor to show, so it reports false even when a point was removed.
			return(false);
		} else
			return(false);
		// The animation is created once and kept; setCallback together with verifyDrawable lets
		// its frames invalidate this view.
		if (cursorAnimation == null) {
			cursorAnimation = (AnimationDrawable)context.getResources().getDrawable(R.drawable.cursor);
			cursorAnimation.setCallback(this);
			cursorAnimation.start();
		}
		invalidate();
		return(true);
	}

	@Override
	public void clearCursor() {
		if (cursorAnimation != null) {
			cursorAnimation.stop();
			cursorAnimation = null;
		}
		cursorPoint = null;
		invalidate();
	}

	public void handleMenuItem(int itemId) {
		switch (itemId) {
		case R.id.new_rte:
			setVisibility(VISIBLE);
			opMode = OpMode.Edit;
			invalidate();
			break;
		case R.id.edit_rte:
			opMode = OpMode.Edit;
			invalidate();
			break;
		case R.id.exit_editor:
			opMode = OpMode.Display;
			invalidate();
			break;
		case R.id.reverse_rte:
			// Swaps pairs from both ends up to half the size; with 5 points it swaps 0 with 4 and
			// 1 with 3 and leaves 2 in place.
			for (int i = 0; i < routePoints.size() / 2; i++) {
				final GpsPosition a = routePoints.get(i);
				routePoints.set(i, routePoints.get(routePoints.size() - 1 - i));
				routePoints.set(routePoints.size() - 1 - i, a);
			}
			modified = Boolean.TRUE;
			saveRoute();
			recomputeLegs();
			clearCursor();
			invalidate();
			break;
		case R.id.delete_rpt:
			clearCursor();
			// focusIndex is not reset by other edits, so it is bounds-checked before removal.
			if (focusIndex >= 0 && focusIndex < routePoints.size()) {
				routePoints.remove(focusIndex);
				modified = Boolean.TRUE;
				saveRoute();
				recomputeLegs();
				invalidate();
			}
			break;
		case R.id.deselect_rpt:
			clearCursor();
			break;
		case R.id.append_wpt:
			// Request code 8 here and 9 for prepend let the activity tell the two waypoint picks
			// apart when the list returns.
			final Intent intent = new Intent(context, WayPointsList.class);
			((MarineNavigator)context).startActivityForResult(intent, 8);
			break;
		case R.id.prepend_wpt:
			((MarineNavigator)context).startActivityForResult(new Intent(context, WayPointsList.class), 9);
			break;
		case R.id.follow_rte:
			// Nothing is redrawn yet; followIndex is set by the next updateFollow call.
			opMode = OpMode.Follow;
			break;
		case R.id.stop_follow:
			opMode = OpMode.Display;
			followIndex = -1;
			recomputeLegs();
			invalidate();
			break;
		}
	}

	/**
	 * Ignored outside Edit mode, so a waypoint chosen after leaving the editor does not change the
	 * route.
	 */
	public void appendPoint(GpsPosition point)
	{
		if (opMode == OpMode.Edit) {
			routePoints.add(point);
			modified = Boolean.TRUE;
			saveRoute();
			invalidate();
			recomputeLegs();
		}
	}

	public void prependPoint(GpsPosition point)
	{
		if (opMode == OpMode.Edit) {
			routePoints.add(0, point);
			modified = Boolean.TRUE;
			saveRoute();
			invalidate();
			recomputeLegs();
		}
	}

	public void clearRoute()
	{
		routePoints.clear();
		modified = Boolean.FALSE;
		// routeInfo is cleared before saveRoute, so the working copy keeps no old route name either.
		routeInfo = null;
		saveRoute();
		setVisibility(GONE);
		opMode = OpMode.Off;
		recomputeLegs();
		invalidate();
	}

	@Override
	public Waypoint getCursorPosition()
	{
		if (cursorPoint != null)
			return(cursorPoint);
		if (focusedPoint != null) {
			final Waypoint screen = chartView.chartToScreen(chartView.getChart().latLonToPixel(focusedPoint));
			return(screen);
		}
		return(null);
	}

	public String getFileName()
	{
		return(routeInfo != null ? routeInfo.name : null);
	}

	public OpMode getOpMode()
	{
		return(opMode);
	}

	/**
	 * Saves and re-measures the route after moveCursor has changed points in place.
	 */
	public void commitEdit()
	{
		if (opMode == OpMode.Edit) {
			modified = Boolean.TRUE;
			saveRoute();
			invalidate();
			recomputeLegs();
		}
	}

	public boolean hasRouteName()
	{
		return(routeInfo != null && routeInfo.name != null);
	}

	public void attach(ChartView chartView, OpMode opMode, DashBoard.ViewMode viewMode)
	{
		this.chartView = chartView;
		dashBoard = (DashBoard)((android.app.Activity)context).findViewById(R.id.dashboard);
		if (viewMode != null)
			dashBoard.setViewMode(viewMode);
		if (!routePoints.isEmpty()) {
			setVisibility(VISIBLE);
			this.opMode = opMode != null ? opMode : OpMode.Display;
			recomputeLegs();
		}
	}

	public boolean isModified() {
		return(modified);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (routePoints != null && !routePoints.isEmpty()) {
			float points[] = null, pendingLegsPoints[];
			// The thickness preference is a string scaled so "120" gives 1.0 and "180" gives 1.5.
			final float thickness = Float.parseFloat(preferences.getString("line_thickness", "120")) / 120;
			float pointRadius = 4 * metrics.density * thickness;
			int i = 0;
			int legCount;
			Waypoint position;
			if (followIndex >= 0) {
				if (followIndex == 0)
					points = null;
				else {
					// followIndex legs are passed: with followIndex 2 these are p0 to p1 and p1 to
					// p2.
					points = new float[4 * followIndex];
					for (i = 0; i < followIndex; i++) {
						position = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(i)));
						points[4 * i + 0] = position.x;
						points[4 * i + 1] = position.y;
						position = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(i + 1)));
						points[4 * i + 2] = position.x;
						points[4 * i + 3] = position.y;
					}
				}
				// One leg from the boat to the next point plus the rest: with 5 points and
				// followIndex 2 that is boat to p2, p2 to p3 and p3 to p4, so 3 legs.
				legCount = routePoints.size() - followIndex;
				pendingLegsPoints = new float[4 * legCount];
				// updateFollow stores lastPosition before it sets followIndex, so a position
				// exists here.
				position = chartView.chartToScreen(chartView.getChart().latLonToPixel(lastPosition));
				pendingLegsPoints[0] = position.x;
				pendingLegsPoints[1] = position.y;
				position = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(followIndex)));
				canvas.drawCircle(position.x, position.y, pointRadius, linePaint);
				pendingLegsPoints[2] = position.x;
				pendingLegsPoints[3] = position.y;
				i = 1;
			} else {
				position = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(0)));
				legCount = routePoints.size() - 1;
				// A single point becomes a zero-length leg so drawLines and drawPoint still mark
				// it.
				if (routePoints.size() == 1) {
					pendingLegsPoints = new float[4];
					pendingLegsPoints[0] = pendingLegsPoints[2] = position.x;
					pendingLegsPoints[1] = pendingLegsPoints[3] = position.y;
				} else
					pendingLegsPoints = new float[4 * legCount];
				i = 0;
			}
			for (; i < legCount; i++) {
				pendingLegsPoints[4 * i + 0] = position.x;
				pendingLegsPoints[4 * i + 1] = position.y;
				// position carries the previous end, so legs join; in Follow mode i starts at 1
				// and reads p[i + followIndex], otherwise p[i + 1].
				position = chartView.chartToScreen(chartView.getChart().latLonToPixel(routePoints.get(i + Math.max(followIndex, 0) + (followIndex >= 0 ? 0 : 1))));
				pendingLegsPoints[4 * i + 2] = position.x;
				pendingLegsPoints[4 * i + 3] = position.y;
			}
			// background
			final Paint paint = linePaint;
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			float lineWidth = 5 * metrics.density * thickness;
			float legPointRadius = 5 * metrics.density * thickness;
			int color = Color.BLACK;
			int pointColor = Color.BLACK;
			// first pass draws the outline, second pass the foreground
			for (i = 0; i < 2; i++) {
				paint.setStrokeWidth(lineWidth);
				paint.setColor(color);
				if (points != null && points.length > 1) {
					canvas.drawLines(points, paint);
					// Each step of 4 marks a leg's start point; the final end point is marked
					// separately after the loop.
					for (int j = 0; j < points.length - 2; j += 4)
						drawPoint(canvas, points[j], points[j + 1], legPointRadius, linePaint);
				}
				paint.setColor(pointColor);
				if (pendingLegsPoints.length > 1) {
					canvas.drawLines(pendingLegsPoints, paint);
					for (int j = 0; j < pendingLegsPoints.length - 2; j += 4)
						drawPoint(canvas, pendingLegsPoints[j], pendingLegsPoints[j + 1], legPointRadius, linePaint);
					drawPoint(canvas, pendingLegsPoints[pendingLegsPoints.length - 2], pendingLegsPoints[pendingLegsPoints.length - 1], legPointRadius, linePaint);
				}
				// Values for the second pass, which draws a narrower grey and blue line over the
				// black outline.
				lineWidth = 3 * metrics.density * thickness;
				legPointRadius = 4 * metrics.density * thickness;
				color = 0xFFC0C0C0;
				pointColor = 0xFF00C0F0;
			}
		}
		drawCursor(canvas);
	}

	public void updateFollow(GpsPosition location) {
		// The position is kept even when not following, so onDraw has it once Follow starts.
		lastPosition = location;
		if (opMode == OpMode.Follow && location != null) {
			followIndex = NavigatorUtils.nearestSegment(location, routePoints, true);
			if (followIndex < 0) {
				// Any negative result from nearestSegment is stored as -1, the value that means not
				// following.
				followIndex = -1;
				dashBoard.updateRoute(null, 0, 0, 0, null, 0, 0);
				return;
			}
			final long now = System.currentTimeMillis() / 1000;
			LegStats s = new LegStats();
			// The first row is the leg from the vessel to the next route point.
			s.index = 1;
			s.bearing = location.bearingTo(routePoints.get(followIndex));
			GeomagneticField field = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)(location.hasAltitude() ? location.getAltitude() : 0), System.currentTimeMillis());
			s.declination = field.getDeclination();
			s.legDistance = s.totalDistance = location.distanceTo(routePoints.get(followIndex));
			// ETA uses the current speed: 1000 distance units at a speed of 2 adds 500 seconds to
			// now when the units match.
			if (location.hasSpeed() && location.getSpeed() != 0)
				s.eta = (long)(s.legDistance / location.getSpeed()) + now;
			else
				s.eta = -1;
			legStats.clear();
			legStats.add(s);
			// i numbers the rows and n walks the remaining legs: with 5 points and followIndex 2
			// this adds p2 to p3 and p3 to p4, three rows in all.
			for (int i = 1, n = followIndex; n < routePoints.size() - 1; i++, n++) {
				s = new LegStats();
				s.index = i + 1;
				s.bearing = routePoints.get(n).bearingTo(routePoints.get(n + 1));
				field = new GeomagneticField((float)routePoints.get(n).getLatitude(), (float)routePoints.get(n).getLongitude(), (float)(routePoints.get(n).hasAltitude() ? routePoints.get(n).getAltitude() : 0), System.currentTimeMillis());
				s.declination = field.getDeclination();
				s.legDistance = routePoints.get(n).distanceTo(routePoints.get(n + 1));
				s.totalDistance = legStats.get(legStats.size() - 1).totalDistance + s.legDistance;
				if (location.hasSpeed() && location.getSpeed() != 0)
					s.eta = (long)(s.totalDistance / location.getSpeed()) + now;
				else
					s.eta = -1;
				legStats.add(s);
			}
			dashBoard.getDashBoardRoute().updateRoutePoints();
			// The preference only picks the label sent to the dashboard; the bearing is computed
			// with bearingTo either way.
			String type = preferences.getString("bearing_type", "loxodrome").equals("loxodrome") ? "LD" : "OD";
			final GeomagneticField f =  new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)(location.hasAltitude() ? location.getAltitude() : 0), System.currentTimeMillis());
			final float d = f.getDeclination();
			// The last row's totals give the distance and arrival time to the end of the route.
			dashBoard.updateRoute(routePoints.get(followIndex),
					location.bearingTo(routePoints.get(followIndex)), d,
					legStats.get(0).legDistance, type,
					legStats.get(legStats.size() - 1).totalDistance,
					legStats.get(legStats.size() - 1).eta);
		} else {
			// Outside Follow mode, or without a fix, the dashboard route panel is cleared and the
			// planning legs are restored unless the route is Off.
			followIndex = -1;
			dashBoard.updateRoute(null, 0, 0, 0, null, 0, 0);
			if (opMode != OpMode.Off)
				recomputeLegs();
		}
		invalidate();
	}

	public void loadFromFile(String selection)
	{
		if (!selection.equals("")) {
			File file = new File(selection);
			TrackReader reader = new TrackReader(file);
			routePoints.clear();
			routeInfo = reader.read(null, routePoints, null);
			reader.close();
			setVisibility(VISIBLE);
			opMode = OpMode.Display;
			recomputeLegs();
			String fileName = file.getName();
			// The route name is the file name without its extension. For example, "harbour.gpx"
			// gives "harbour"; a name without a dot is kept whole.
			routeInfo.name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
			saveRoute();
		}
	}
	
	/**
	 * Creates a label when none exists, then saves the working copy and exports it under the new
	 * name.
	 */
	public void renameRoute(String name) {
		if (routeInfo == null)
			routeInfo = new TimestampedLabel();
		routeInfo.name = name;
		saveRoute();
		exportRoute();
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who)
	{
		return who == cursorAnimation || super.verifyDrawable(who);
	}
	
	/**
	 * position counts from followIndex once following has passed the first point: with followIndex
	 * 3, position 1 focuses routePoints[4]; otherwise it is an absolute index.
	 */
	public void setCursor(int position) {
		if (routePoints.size() <= 0)
			return;
		if (cursorAnimation == null) {
			cursorAnimation = (AnimationDrawable)context.getResources().getDrawable(R.drawable.cursor);
			cursorAnimation.setCallback(this);
			cursorAnimation.start();
		}
		cursorPoint = null;
		focusedPoint = followIndex > 0 ? routePoints.get(followIndex + position) : routePoints.get(position);
		invalidate();
	}

	/**
	 * Only named routes are exported, to bsb_root/routes/<name>.gpx on external storage; modified
	 * is cleared only after the writer runs.
	 */
	public void exportRoute() {
		if (routeInfo != null && routeInfo.name != null) {
			if (NavigatorUtils.isExternalStorageMounted()) {
				File destinationRoutesDir = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "routes");
				if (!destinationRoutesDir.exists() && !destinationRoutesDir.mkdirs()) {
					Toast.makeText(context, "Cannot create routes data directory on external storage. Check permissions.", Toast.LENGTH_LONG).show();
					return;
				}
				File exportedRoute = new File(destinationRoutesDir, routeInfo.name + ".gpx");
				TrackWriter writer = new TrackWriter(exportedRoute);
				writer.writeGpx(routeInfo, null, routePoints, null);
				writer.close();
				modified = Boolean.FALSE;
			}
		}
	}

	/**
	 * Planning table that assumes a constant cruising speed in knots from preferences, falling
	 * back to 6 when the value cannot be parsed. Row 0 is the start with eta now and zero
	 * distance, and each later row adds one leg.
	 */
	public void recomputeLegs() {
		long now = System.currentTimeMillis() / 1000;
		int defaultCruisingSpeed = 6;
		try {
			defaultCruisingSpeed = Integer.parseInt(preferences.getString("assumed_cruising_speed", getResources().getString(R.string.default_assumed_cruising_speed)));
		} catch (NumberFormatException e) {
		}
		legStats.clear();
		LegStats s = new LegStats();
		s.index = 0;
		s.bearing = 0;
		s.declination = 0;
		s.legDistance = 0;
		s.totalDistance = 0;
		s.eta = now;
		legStats.add(s);
		int i = 1;
		for (int n = 0; n < routePoints.size() - 1; i++, n++) {
			s = new LegStats();
			s.index = i;
			s.bearing = routePoints.get(n).bearingTo(routePoints.get(n + 1));
			GeomagneticField field = new GeomagneticField((float)routePoints.get(n).getLatitude(), (float)routePoints.get(n).getLongitude(), (float)(routePoints.get(n).hasAltitude() ? routePoints.get(n).getAltitude() : 0), System.currentTimeMillis());
			s.declination = field.getDeclination();
			s.legDistance = routePoints.get(n).distanceTo(routePoints.get(n + 1));
			s.totalDistance = legStats.get(legStats.size() - 1).totalDistance + s.legDistance;
			// Metres to hours at speed times 1852 m/h: 18520 m at 6 kn is 18520 / 11112 = 1.667 h,
			// so 6000 s after now.
			s.eta = (long)(s.totalDistance / (defaultCruisingSpeed * 1852) * 3600) + now;
			legStats.add(s);
		}
		// Needs dashBoard, so attach has to run before any call that reaches here.
		dashBoard.getDashBoardRoute().updateRoutePoints();
	}
}
