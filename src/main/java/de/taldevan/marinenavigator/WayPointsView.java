/*
 * Keeps the working list of waypoints, draws their symbols and labels over the chart, and carries
 * out set, move, delete and edit actions the chart passes in as cursor events. Adds, deletions,
 * clears and renames rewrite the whole list as GPX to "~waypoints" in the app's external files
 * directory, and the constructor reads that file back. exportFile writes the same list to a named
 * .gpx file under bsb_root/waypoints. setChartView must run before onDraw or any touch call,
 * because each of them converts between lat/lon, chart pixels and screen points through chartView.
 * The view is hidden when the list empties and shown again when points are added.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WayPointsView
	extends View
	implements MapCursorListener
{

	private static final String TAG = WayPointsView.class.getName();

	private ChartView chartView;

	private Context context;

	/**
	 * Label of the loaded or imported GPX file. Its name is the base name exportFile uses. It
	 * stays null until a read, import or setFileName, and clearWayPoints resets it to null.
	 */
	private TimestampedLabel currentFile;

	/**
	 * Thirty density-independent pixels in screen pixels; move and delete ignore touches farther
	 * than this from the nearest waypoint. At density 2 this is 60 px, compared as 3600 squared.
	 */
	private final float hitRadius;

	private ArrayList<GpsPosition> waypoints;

	/**
	 * Screen position of the cursor symbol. It is non-null only while a set or move action is
	 * active, and getCursorPosition returns it to the chart.
	 */
	private Waypoint dragPoint;

	/**
	 * Index into waypoints chosen by the last touch. moveCursor writes to this index, so the list
	 * must not change between the touch and the drag.
	 */
	private int selectedIndex;

	private WaypointSymbols.SymbolIcon selectedSymbol;

	private File waypointsDir;

	private Paint paint;

	private SharedPreferences preferences;

	/**
	 * Menu id of the last touch action; moveCursor updates coordinates only while it is
	 * move_waypoint.
	 */
	private int mode;

	private final Display display;

	private final DisplayMetrics metrics;

	private final int color;

	private final SimpleDateFormat dateFormat;

	public WayPointsView(final Context context, final AttributeSet attrs)
	{

		super(context, attrs);
		this.dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
		this.paint = new Paint();
		this.waypoints = new ArrayList<GpsPosition>();
		this.currentFile = null;
		this.mode = 0;
		this.color = 0xfff000c0;
		this.display =
			((WindowManager) MarineNavigator.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.metrics = this.getResources().getDisplayMetrics();
		this.hitRadius = 30f * this.metrics.density;
		this.context = context;
		init();
	}

	/**
	 * Returns false without drawing when the point is off the display, which lets onDraw count
	 * only drawn symbols. The icon is scaled by zoom, and its anchor, scaled by symbolSize times
	 * zoom, is placed on the point. The label is drawn twice: first in white with a wide stroke as
	 * a halo, then in the view colour with zero stroke on top.
	 */
	private boolean drawWayPoint(final Canvas canvas, final Waypoint waypoint, final WaypointSymbols.SymbolIcon symbolIcon,
									final String label,
									final float symbolSize, final float zoom)
	{

		// The bounds are the whole display's size, not this view's size.
		if ((waypoint.x < 0) || (waypoint.x > display.getWidth()))
		{
			return false;
		}
		if ((waypoint.y < 0) || (waypoint.y > display.getHeight()))
		{
			return false;
		}
		final Bitmap bitmap = symbolIcon.getBitmap();
		final Matrix matrix = new Matrix();
		matrix.postScale(zoom, zoom);
		final Bitmap scaledBitmap =
			Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		final float scale = symbolSize * zoom;
		canvas.drawBitmap(scaledBitmap, waypoint.x - (symbolIcon.getAnchorX() * scale), waypoint.y
										- (symbolIcon.getAnchorY() * scale), paint);
		if (null != label)
		{
			paint.setStrokeWidth(symbolSize);
			paint.setColor(Color.WHITE);
			canvas.drawText(label, waypoint.x + scaledBitmap.getWidth() - ((symbolIcon.getAnchorX() - 3) * scale),
							waypoint.y, paint);
			paint.setStrokeWidth(0);
			paint.setColor(this.color);
			canvas.drawText(label, waypoint.x + scaledBitmap.getWidth() - ((symbolIcon.getAnchorX() - 3) * scale),
							waypoint.y, paint);
		}
		return true;
	}

	private void init()
	{

		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		readTempFile();
		this.setVisibility(View.GONE);
	}

	/**
	 * Loads the saved list into waypoints when the file exists. If the directory is missing, it is
	 * created and nothing is loaded; a failure to create it is only logged.
	 */
	private void readTempFile()
	{

		waypointsDir = new File(context.getExternalFilesDir(null), "waypoints");
		if (waypointsDir.exists())
		{
			final File waypointsTmpFile = new File(waypointsDir, "~waypoints");
			if (waypointsTmpFile.exists())
			{
				final TrackReader reader = new TrackReader(waypointsTmpFile);
				currentFile = reader.read(waypoints, null, null);
				reader.close();
			}
		}
		else
		{
			final boolean res = waypointsDir.mkdirs();
			if (!res)
			{
				Log.w(TAG, "Cannot create waypoints tmp directory.");
			}
		}
	}

	/**
	 * Overwrites the file with the full current list each time.
	 */
	private void writeTempFile()
	{

		final File tmpFile = new File(waypointsDir, "~waypoints");
		final TrackWriter writer = new TrackWriter(tmpFile);
		writer.writeGpx(currentFile, waypoints, null, null);
		writer.close();
	}

	@Override
	public void moveCursor(final float distanceX, final float distanceY)
	{

		if (null != dragPoint)
		{
			// The point moves by half the reported distance, with the sign reversed: a distanceX
			// of 40 moves it 20 px left.
			dragPoint.x = dragPoint.x - (distanceX / 2);
			dragPoint.y = dragPoint.y - (distanceY / 2);
			// In move mode the selected waypoint follows the cursor at each step. It reaches the
			// file when the cursor settles.
			if (mode == R.id.move_waypoint)
			{
				// The GpsPosition is changed in place, so the same object is stored back and any
				// list sharing it sees the new position.
				final GpsPosition wp = waypoints.get(selectedIndex);
				final GpsPosition l = chartView.getChart().pixelToLatLon(chartView.screenToChart(dragPoint));
				wp.setLongitude(l.getLongitude());
				wp.setLatitude(l.getLatitude());
				waypoints.set(selectedIndex, wp);
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchAction(final int action, final Waypoint point)
	{

		// dragPoint is cleared first, so a touch that hits nothing leaves no cursor drawn.
		mode = action;
		dragPoint = null;
		final GpsPosition touched = chartView.getChart().pixelToLatLon(chartView.screenToChart(point));
		boolean valid = false;
		switch (mode)
		{
		// Only the cursor is placed here, at the touch point with the Cross Hairs symbol. The
		// waypoint itself is added elsewhere, through addWayPoint.
		case R.id.set_waypoint:
			dragPoint = point;
			selectedSymbol = WaypointSymbols.getInstance().getIcon("Cross Hairs");
			valid = true;
			break;
		case R.id.delete_waypoint:
			// A negative result means no waypoint, and the touch is ignored.
			selectedIndex = NavigatorUtils.nearestVisibleIndex(touched, waypoints, true);
			if (selectedIndex >= 0)
			{
				final Waypoint w =
					chartView.chartToScreen(chartView.getChart().latLonToPixel(waypoints.get(selectedIndex)));
				// Squared distances are compared so no square root is needed. A touch 20 px off on
				// both axes gives 800, which is under 900 for a 30 px radius, so it hits.
				if ((((point.x - w.x) * (point.x - w.x)) + ((point.y - w.y) * (point.y - w.y))) < (hitRadius
										* hitRadius))
				{
					// Deletion redraws the view itself but leaves valid false, so the touch is
					// reported as not handled.
					waypoints.remove(selectedIndex);
					writeTempFile();
					if (waypoints.isEmpty())
					{
						setVisibility(View.GONE);
					}
					invalidate();
				}
			}
			break;
		case R.id.move_waypoint:
			selectedIndex = NavigatorUtils.nearestVisibleIndex(touched, waypoints, true);
			if (selectedIndex >= 0)
			{
				final GpsPosition wp = waypoints.get(selectedIndex);
				final Waypoint w = chartView.chartToScreen(chartView.getChart().latLonToPixel(wp));
				if ((((point.x - w.x) * (point.x - w.x)) + ((point.y - w.y) * (point.y - w.y))) < (hitRadius
										* hitRadius))
				{
					// The drag starts from the waypoint's own screen position, not the touch
					// point, so the symbol does not jump. The touch counts as valid only when the
					// waypoint has extras to take a symbol from.
					dragPoint = w;
					final Bundle bundle = wp.getExtras();
					if (null != bundle)
					{
						selectedSymbol = WaypointSymbols.getInstance().getIcon(bundle.getString("Symbol"));
						valid = true;
					}
				}
			}
			break;
		case R.id.edit_waypoint:
			selectedIndex = NavigatorUtils.nearestVisibleIndex(touched, waypoints, true);
			if (selectedIndex >= 0)
			{
				final GpsPosition wp = waypoints.get(selectedIndex);
				((MarineNavigator) MarineNavigator.getAppContext()).editedWayPoint = wp;
				final Intent intent = new Intent(context, EditWayPoint.class);
				intent.putExtra("Longitude", wp.getLongitude());
				intent.putExtra("Latitude", wp.getLatitude());
				final Bundle bundle = wp.getExtras();
				if (null != bundle)
				{
					// The whole extras bundle is copied, unlike WayPointsList, which forwards only
					// selected string keys.
					intent.putExtras(bundle);
				}
				((MarineNavigator) context).startActivityForResult(intent, 4);
			}
			break;
		}
		if (valid)
		{
			invalidate();
		}
		// True only for set, and for a move that hits a waypoint with extras.
		return valid;
	}

	@Override
	public void clearCursor()
	{

		selectedSymbol = null;
		dragPoint = null;
		invalidate();
	}

	/**
	 * Tags the position as a man-over-board point and adds it. A deviation above 30000 adds a
	 * rounded minute suffix: 150000 gives (150000 + 30000) / 60000 = 3, so "-3"; 30000 or less
	 * adds nothing.
	 */
	public void addManOverBoard(final GpsPosition location, final long deviation)
	{

		final Bundle bundle = new Bundle();
		bundle.putString("Description", "Man Over Board");
		String cmt = "";
		if (deviation > 30000)
		{
			cmt = "-" + Long.toString((deviation + 30000) / 60000);
		}
		bundle.putString("Comment", "at " + dateFormat.format(new Date(System.currentTimeMillis())) + cmt);
		bundle.putString("Label", "MOB " + dateFormat.format(new Date(System.currentTimeMillis())) + cmt);
		bundle.putString("Symbol", "MOB");
		// Any extras already on location are replaced.
		location.setExtras(bundle);
		addWayPoint(location);
	}

	public void addWayPoint(final GpsPosition location)
	{

		waypoints.add(location);
		writeTempFile();
		setVisibility(View.VISIBLE);
		invalidate();
	}

	/**
	 * For callers that changed waypoint objects in place and need the temp file to match.
	 */
	public void persistWayPoints()
	{

		writeTempFile();
	}

	public void removeWayPoint(final GpsPosition location)
	{

		// List.remove(Object) drops only the first element equal to location.
		waypoints.remove(location);
		writeTempFile();
		if (waypoints.isEmpty())
		{
			setVisibility(View.GONE);
		}
		invalidate();
	}

	@Override
	public Waypoint getCursorPosition()
	{

		if (null != dragPoint)
		{
			return dragPoint;
		}
		else
		{
			return null;
		}
	}

	public String getFileName()
	{

		String name = null;
		if (null != currentFile)
		{
			name = currentFile.name;
		}
		return name;
	}

	/**
	 * A shallow clone: a new list holding the same GpsPosition objects, so changes to them show
	 * here while reordering the copy does not.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<GpsPosition> getList()
	{

		return (ArrayList<GpsPosition>) waypoints.clone();
	}

	/**
	 * Also forgets the file label, so exportFile does nothing until setFileName gives a name
	 * again.
	 */
	public void clearWayPoints()
	{

		waypoints.clear();
		writeTempFile();
		setVisibility(View.GONE);
		currentFile = null;
		invalidate();
	}

	public boolean hasNamedFile()
	{

		boolean res = false;
		if (null != currentFile)
		{
			if (null != currentFile.name)
			{
				res = true;
			}
		}
		return res;
	}

	public void setChartView(final ChartView cv)
	{

		chartView = cv;
		if (!waypoints.isEmpty())
		{
			setVisibility(View.VISIBLE);
		}
	}

	public void importFile(final String filePath)
	{

		// An empty path does nothing.
		if (!filePath.equals(""))
		{
			final File file = new File(filePath);
			final ArrayList<GpsPosition> wps = new ArrayList<GpsPosition>();
			final TrackReader reader = new TrackReader(file);
			currentFile = reader.read(wps, null, null);
			reader.close();
			// An imported point is skipped when both its longitude and latitude lie within 0.00001
			// degrees of a point already held. Points added earlier in the same loop count as
			// held, so duplicates inside the file are dropped too.
			boolean found = false;
			for (final GpsPosition location : wps)
			{
				found = false;
				for (final GpsPosition kept : waypoints)
				{
					if ((Math.abs(location.getLongitude() - kept.getLongitude()) < 0.00001)
														&& (Math.abs(location.getLatitude() - kept.getLatitude()) < 0.00001))
					{
						found = true;
					}
				}
				if (!found)
				{
					waypoints.add(location);
				}
			}
			// The temp file is rewritten only when the list is non-empty.
			if (!waypoints.isEmpty())
			{
				writeTempFile();
				setVisibility(View.VISIBLE);
			}
			String name = file.getName();
			name = name.contains(".") ? name.substring(0, name.lastIndexOf(".")) : name;
			// The file name without its extension becomes the name used by exportFile: "trip.gpx"
			// gives "trip", and a name without a dot is kept whole.
			currentFile.name = name;
		}
	}

	/**
	 * Creates a label when none exists, then saves the list both to the temp file and as name.gpx
	 * through exportFile.
	 */
	public void setFileName(final String name)
	{

		if (null == currentFile)
		{
			currentFile = new TimestampedLabel();
		}
		currentFile.name = name;
		writeTempFile();
		exportFile();
	}

	@Override
	public void onDraw(final Canvas canvas)
	{

		super.onDraw(canvas);

		// DENSITY_NONE turns off density scaling, so bitmaps are drawn at their pixel size.
		canvas.setDensity(Bitmap.DENSITY_NONE);

		// With the preference off, nothing is drawn, the cursor symbol included.
		if ((null == waypoints) || !preferences.getBoolean("nav_way_points", true))
		{
			return;
		}

		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		// The default "120" gives 120 / 40 = 3.0.
		final float symbolSize =
			Float.parseFloat(preferences.getString("symbol_size", "120")) / 40.0F;

		// Zoom is clamped to 0.5..2: 3.1 becomes 2, and 0.3 becomes 0.5.
		final float zoom = chartView.getZoom() > 2.0F ? 2.0F : chartView.getZoom() < 0.5 ? 0.5F : chartView.getZoom();
		// At defaults and zoom 1, the text size is 12 × 3 × 1 = 36.
		paint.setTextSize(12 * symbolSize * zoom);

		// Counts only symbols that were actually drawn. The check runs after each draw, so the
		// loop stops after the 101st on-screen symbol.
		int pointCount = 0;

		for (final GpsPosition wp : waypoints)
		{
			final Bundle bundle = wp.getExtras();
			String label = null;
			WaypointSymbols.SymbolIcon symbolIcon;
			String symbolTag;
			if (null != bundle)
			{
				symbolTag = bundle.getString("Symbol");
				symbolIcon = WaypointSymbols.getInstance().getIcon(symbolTag);
				label = bundle.getString("Label");
				// A missing or empty Label falls back to Name. A waypoint without extras gets
				// Cross Hairs and no label.
				if ((null == label) || (label.length() == 0))
				{
					label = bundle.getString("Name");
				}
			}
			else
			{
				symbolIcon = WaypointSymbols.getInstance().getIcon("Cross Hairs");
			}

			// Hidden symbol kinds are skipped and not counted.
			if (!symbolIcon.isVisible())
			{
				continue;
			}

			if (drawWayPoint(canvas, chartView.chartToScreen(chartView.getChart().latLonToPixel(wp)),
								symbolIcon,
								label, symbolSize, zoom))
			{
				// stop after a limited number of symbols on screen
				if (100 == pointCount)
				{
					break;
				}
				pointCount++;
			}
		}

		// The cursor symbol is drawn last, on top of the others, with no label.
		if ((null != selectedSymbol) && (null != dragPoint))
		{
			drawWayPoint(canvas, dragPoint, selectedSymbol, null, symbolSize, zoom);
		}

	}

	/**
	 * Runs only with a named file and mounted external storage. If the folder cannot be created, a
	 * toast is shown and nothing is written; otherwise name.gpx is overwritten with the current
	 * list.
	 */
	public void exportFile()
	{

		if ((null != currentFile) && (null != currentFile.name) && NavigatorUtils.isExternalStorageMounted())
		{
			final File gpxRoot =
				new File(Environment.getExternalStorageDirectory(),
							"bsb_root" + File.separator + "waypoints");
			if (!gpxRoot.exists())
			{
				final boolean res = gpxRoot.mkdirs();
				if (!res)
				{
					Toast.makeText(context,
									"Cannot create waypoints data directory on external storage. Check permissions.",
									Toast.LENGTH_LONG).show();
					return;
				}
			}

			final File export = new File(gpxRoot, currentFile.name + ".gpx");
			final TrackWriter writer = new TrackWriter(export);
			writer.writeGpx(currentFile, waypoints, null, null);
			writer.close();
		}
	}

}
