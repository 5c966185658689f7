/*
 * Draws the track recorded by the GpsLogger service over the chart, as a green line with a black
 * edge. bindGpsService starts the binding. Once connected, the view keeps the logger and looks up
 * the chart, navigation and track-control views; most public methods just forward to the logger
 * while it is bound. onDraw samples at most 1000 points of the logger's ring buffer, stepping back
 * from the newest point inside the window that TrackViewControl sets. It maps those points to
 * screen pixels through ChartView and draws them in pairs. While the logger is still loading, it
 * shows a notice and redraws once a second.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import de.taldevan.marinenavigator2serial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TrackView extends View {
	private static final String TAG = TrackView.class.getName();
	/**
	 * One Paint serves every instance, so onDraw sets style, cap, text size and antialiasing again
	 * on each call rather than relying on what an earlier draw left behind.
	 */
	private static final Paint sharedPaint = new Paint();
	
	/**
	 * Its only use here is posting the once-a-second redraw while the track data are loading.
	 */
	static		final Handler	handler = new Handler() {};
	private 			SharedPreferences	preferences;
	private 			ChartView 			chartView;
	private 			NavigationView 		navigationView;
	private 			TrackViewControl	trackControl;
	/**
	 * Both dates are reused for the two end labels, so a draw allocates no new Date objects for
	 * them.
	 */
	private 			Date startDate = new Date();
	private 			Date endDate   = new Date();
	/**
	 * Screen points for drawLines, rebuilt on every draw; entries come in pairs, and each pair is
	 * one line segment.
	 */
	private 			ArrayList<Waypoint> points = new ArrayList<Waypoint>();

	private final 		DisplayMetrics metrics;
	private final 		float textSize;
	private 			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
	private 			GpsLogger gpsLogger = null;
	private 			boolean bound = false;

	public TrackView(Context context, AttributeSet attr) {
		super(context, attr);
		metrics = getResources().getDisplayMetrics();
		// 18 dp in pixels; it also serves as the line height when placing the end labels and the
		// loading message.
		textSize = 18 * metrics.density;
		initPreferences();
	}

	private void initPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	}

	/**
	 * The logger is stored before the chart, navigation and control views are looked up, and the
	 * lookup runs only once, while chartView is still null. onDraw needs all four and does nothing
	 * while gpsLogger is null.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        GpsLogger.LocalBinder binder = (GpsLogger.LocalBinder) service;
	        gpsLogger = binder.getService();
	        bound = true;
	        if (chartView == null) {
	        	chartView = (ChartView) ((Activity) getContext()).findViewById(R.id.chart_view);
	        	navigationView = (NavigationView) ((Activity) getContext()).findViewById(R.id.navigation_view);
	        	trackControl = (TrackViewControl) ((Activity) getContext()).findViewById(R.id.track_control);
	        }
	        invalidate();
	    }
	    public void onServiceDisconnected(ComponentName name) {
	        gpsLogger = null;
	        bound = false;
	    }
	};
	
	public void bindGpsService()
	{
        // BIND_AUTO_CREATE starts the service if needed; until onServiceConnected runs, gpsLogger
        // stays null and the forwarding methods below do nothing.
        getContext().bindService(new Intent(getContext(), GpsLogger.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public String getFileName() {
		if (gpsLogger != null && gpsLogger.track != null)
			return gpsLogger.track.name;
		return null;
	}

	public GpsLogger getGpsLogger()
	{
		return gpsLogger;
	}
	
	public void deleteTrack()
	{
    	// Without a bound logger the track files are deleted through the static helper; with one,
    	// the logger resets and the view redraws so the old line disappears.
    	if (gpsLogger == null)
    		GpsLogger.deleteTrackFiles(getContext());
    	else {
    		gpsLogger.reset();
    		this.invalidate();
    	}
	}
	
	public boolean hasFile()
	{
		return gpsLogger != null && gpsLogger.track != null && gpsLogger.track.name != null;
	}
	
	public boolean isEmpty()
	{
		// With no logger bound the track counts as empty, and isRecording likewise reports false.
		return gpsLogger != null ? gpsLogger.isEmpty() : true;
	}
	
	public boolean isRecording()
	{
		return gpsLogger != null ? gpsLogger.isTracking() : false;
	}
	
	public void saveTrack(String name)
	{
		if (gpsLogger != null)
			gpsLogger.saveTrack(name);
	}
	
	public void saveCurrentTrack()
	{
		if (gpsLogger != null)
			gpsLogger.saveCurrentTrack();
	}
	
	public void startLogging()
	{
		if (gpsLogger != null)
			gpsLogger.startLogging();
	}
	
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (gpsLogger != null) {
			// line_thickness is a string preference scaled against 120, so the default gives 1.0
			// and "240" doubles every stroke width below.
			float scale = Float.parseFloat(preferences.getString("line_thickness", "120")) / 120f;
			final Paint paint = sharedPaint;
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setTextSize(textSize);
			paint.setAntiAlias(true);
			if (gpsLogger.isLoaded()) {
				int numPoints = 1000;
				// Only every stride-th point is taken, so at most 1000 are drawn; a length of 1000
				// gives stride 1 (every point), 5000 gives stride 5.
				int stride = (int)(trackControl.getLength() / 1000);
				// While the ring buffer has not wrapped (last slot still null), only the points
				// before the offset are counted. For example, with 250 points, offset 0 and stride
				// 2, the count is 249/2+1 = 125; with no point before the offset it is 0, as the
				// division rounds down.
				if (gpsLogger.points[gpsLogger.points.length - 1] == null && gpsLogger.pointCount - (int)trackControl.getOffset() < stride * 1000)
					numPoints = Math.floorDiv(gpsLogger.pointCount - 1 - (int)trackControl.getOffset(), stride) + 1;
				if (numPoints < 1)
					return;
				GpsPosition first = null, last = null;
				// A single point is still drawn as a segment: either from the live ship position
				// to it, or from the point to itself, which shows as a dot with round caps.
				if (numPoints == 1) {
					points.clear();
					// When pointCount is 0, the point taken is the last slot of the buffer.
					int count = gpsLogger.pointCount > 0 ? gpsLogger.pointCount - (int)trackControl.getOffset() : gpsLogger.points.length;
					GpsPosition t = gpsLogger.points[count - 1];
					last = t;
					// The live ship position joins the line only while recording, with the window
					// at the newest point (offset 0), and only if the newest logged point is less
					// than 120000 ms older than the ship's fix.
					if (gpsLogger.isTracking() && navigationView.ship.isValid() && trackControl.getOffset() == 0 && t.getTime() > navigationView.ship.getTimestamp().getTime() - 120000) {
						Waypoint p = chartView.chartToScreen(chartView.getChart().latLonToPixel(navigationView.ship.getPosition()));
						points.add(p);
						Waypoint q = chartView.chartToScreen(chartView.getChart().latLonToPixel(t));
						points.add(q);
					} else {
						Waypoint p = chartView.chartToScreen(chartView.getChart().latLonToPixel(t));
						points.add(p);
						points.add(p);
					}
					first = last;
				} else {
					points.clear();
					int count = gpsLogger.pointCount - 1 - (int)trackControl.getOffset();
					// Adding the buffer length before the modulo wraps a negative count to the end
					// of the ring; with 100 slots, a count of -3 gives index 97.
					int k = (count + gpsLogger.points.length) % gpsLogger.points.length;
					first = gpsLogger.points[k];
					int segment = gpsLogger.segmentIds[k];
					Waypoint p;
					int c;
					// In the live case p is the ship position and k stays on the newest logged
					// point, so the first segment runs from ship to track and the loop starts at c
					// = 0. Otherwise p is the newest point, k steps back one stride and the loop
					// starts at c = 1.
					if (gpsLogger.isTracking() && navigationView.ship.isValid() && trackControl.getOffset() == 0 && first.getTime() > navigationView.ship.getTimestamp().getTime() - 120000) {
						p = chartView.chartToScreen(chartView.getChart().latLonToPixel(navigationView.ship.getPosition()));
						last = first;
						c = 0;
					} else {
						p = chartView.chartToScreen(chartView.getChart().latLonToPixel(first));
						k = (k - stride + gpsLogger.points.length) % gpsLogger.points.length;
						last = first;
						c = 1;
					}
					// walk backwards through the ring buffer, breaking the line where the segment changes
					for (; c < numPoints; c++) {
						// Each pass adds the previous point and, when the current one shares its
						// segment id, the current point too, so the list grows by whole pairs. At
						// a segment change the unpaired point is removed, leaving a gap instead of
						// a line across the break.
						points.add(p);
						if (k < 0) {
							Log.e(TAG, "out of bound");
						}
						GpsPosition t = gpsLogger.points[k];
						last = t;
						p = chartView.chartToScreen(chartView.getChart().latLonToPixel(t));
						if (segment == gpsLogger.segmentIds[k]) {							
							points.add(p);
						} else {
							segment = gpsLogger.segmentIds[k];
							points.remove(points.size() - 1);
						}
						k = (k - stride + gpsLogger.points.length) % gpsLogger.points.length;
					}
				}
				// The list is copied in reverse, oldest point first; since it always holds whole
				// pairs, reversing keeps each pair together for drawLines.
				float[] pathData = new float[points.size() * 2];
				for (int i = 0; i < points.size(); i++) {
					PlanarPoint a = points.get(points.size() - i - 1);
					pathData[2 * i] = a.x;
					pathData[2 * i + 1] = a.y;
				}
				
				// The wider black stroke drawn first lies under the narrower green one and gives
				// the line its dark edge.
				paint.setStrokeWidth(5f * metrics.density * scale);
				paint.setColor(Color.BLACK);
				canvas.drawLines(pathData, 0, pathData.length, paint);
			    paint.setStrokeWidth(3f * metrics.density * scale);
				paint.setColor(Color.GREEN);
				canvas.drawLines(pathData, 0, pathData.length, paint);
				// While the control is being touched, the ends of the drawn part get time labels.
				// The walk runs backwards, so last is the oldest point and first the newest.
				if (trackControl.getOpMode() != TrackViewControl.OpMode.IDLE) {					
					PlanarPoint firstPos = chartView.chartToScreen(chartView.getChart().latLonToPixel(last));
					startDate.setTime(last.getTime());
					PlanarPoint lastPos = chartView.chartToScreen(chartView.getChart().latLonToPixel(first));
					endDate.setTime(first.getTime());
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setTypeface(Typeface.DEFAULT);
					paint.setColor(Color.BLACK);
					paint.setStrokeWidth(metrics.density * scale);
					canvas.drawText(dateFormat.format(startDate), firstPos.x, firstPos.y, paint);
					// When the two labels would lie within textSize plus 2 px of each other
					// vertically, the newest one moves up by that much so they don't overlap.
					canvas.drawText(dateFormat.format(endDate), lastPos.x, Math.abs(firstPos.y - lastPos.y) + 2f < textSize ? lastPos.y - textSize - 2f : lastPos.y, paint);
					// Each label is drawn twice, stroked black and then filled green, which gives
					// it an outline.
					paint.setColor(0xFF00C000);
					paint.setStrokeWidth(0f);
					canvas.drawText(dateFormat.format(startDate), firstPos.x, firstPos.y, paint);
					canvas.drawText(dateFormat.format(endDate), lastPos.x, Math.abs(firstPos.y - lastPos.y) + 2f < textSize ? lastPos.y - textSize - 2f : lastPos.y, paint);
				}
			} else {
				// The message is placed beside the centre of the default display, not of this
				// view.
				Display display = ((WindowManager) MarineNavigator.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setTypeface(Typeface.DEFAULT);
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(metrics.density);
				canvas.drawText("track data", display.getWidth() / 2 + 20, display.getHeight() / 2, paint);
				canvas.drawText("are loading", display.getWidth() / 2 + 20, display.getHeight() / 2 + textSize + 2, paint);
				paint.setColor(Color.RED);
				paint.setStrokeWidth(0f);
				canvas.drawText("track data", display.getWidth() / 2 + 20, display.getHeight() / 2, paint);
				canvas.drawText("are loading", display.getWidth() / 2 + 20, display.getHeight() / 2 + textSize + 2, paint);
				// Removing the pending task first keeps at most one redraw queued however often
				// onDraw runs; the redraws go on until the logger reports it is loaded.
				handler.removeCallbacks(invalidateTask);
				handler.postDelayed(invalidateTask, 1000);
			}
		}
	}

    private Runnable invalidateTask = new Runnable() {
		@Override
		public void run() {
			invalidate();
		}
    };
    
	public void stopLogging()
	{
		if (gpsLogger != null)
			gpsLogger.stopLogging();
	}

	public void unbindGpsService()
	{
        // bound is set only in onServiceConnected, so unbinding is skipped if no connection ever
        // arrived, and clearing it makes a second call do nothing.
        if(bound) {
			getContext().unbindService(serviceConnection);
            bound = false;
        }
	}

	public void setLoggingMode(String value)
	{
		if (gpsLogger != null)
			gpsLogger.applyLoggingMode(value);
	}
	
}
