/*
 * Draws, through an attached ChartView's coordinate conversions, a touch cursor, an optional
 * quick-info crosshair with coordinate labels, the ship and mark markers, and the route line
 * between them. attachChart must run before the first draw, because it creates the ShipMarker,
 * MarkMarker and RouteInfo and looks up the DashBoard they report to. Each change to the ship or
 * mark pushes its position and the route figures (bearing, declination, distance, ETA) to that
 * dashboard. Sizes, units and formats are read from the default shared preferences at every draw,
 * so preference changes show at the next redraw.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.GeomagneticField;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import de.taldevan.marinenavigator2serial.R;

import java.util.Date;

public class NavigationView extends View implements MapCursorListener {

  private ChartView chartView;
  private DashBoard dashboard;
  private Bitmap cursorBitmap = null;
  private boolean quickInfoVisible = false;
  private Waypoint cursor;
  private SharedPreferences prefs;
  private DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
  public ShipMarker ship;
  public MarkMarker mark;
  public RouteInfo route;
  /**
   * Must be an Activity, since attachChart casts it to find the dashboard.
   */
  private Context context;

  public NavigationView(Context context, AttributeSet attrs) {

    super(context, attrs);
    this.context = context;
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * Converts meters according to the unit_systems preference: 1 gives km, 2 gives statute miles,
   * and anything else gives nautical miles. Example: 3704 m gives "2.000 nm" by default and "3.704
   * km" with 1.
   */
  private String formatDistance(float distance) {

    int unitSystem = Integer.parseInt(prefs.getString("unit_systems", "0"));
    switch (unitSystem) {
      case 2:
        return String.format("%5.3f mi", distance / 1609.344f);
      case 1:
        return String.format("%5.3f km", distance / 1000);
    }
    // meters per nautical mile: 1852
    return String.format("%5.3f nm", distance / 1852f);
  }

  private void drawCrosshair(Canvas canvas) {

    // symbol_size is relative to 120, so a value of 180 scales the crosshair by 1.5.
    float scale = Float.parseFloat(prefs.getString("symbol_size", "120")) / 120;
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setAntiAlias(true);
    paint.setStrokeWidth(1.0f * displayMetrics.density * scale);
    paint.setColor(Color.BLACK);
    Waypoint offset = chartView.getMidScreenOffset();
    // Each arm runs from step/2 to step away from the center, leaving a gap around it. With
    // density 2 and scale 1, step is 36 and the arms cover 18 to 36 px out.
    int step = (int) (18 * displayMetrics.density * scale);
    canvas.drawLine(offset.x - step, offset.y, offset.x - step / 2, offset.y, paint);
    canvas.drawLine(offset.x + step / 2, offset.y, offset.x + step, offset.y, paint);
    canvas.drawLine(offset.x, offset.y - step, offset.x, offset.y - step / 2, paint);
    canvas.drawLine(offset.x, offset.y + step / 2, offset.x, offset.y + step, paint);

    // Format 0 still draws the crosshair, but draws no lines to the ship or mark and no labels.
    int quickInfoFormat = Integer.parseInt(prefs.getString("quick_info_format", "1"));
    if (quickInfoFormat != 0) {
      if (mark.isVisible()) {
        PlanarPoint p = chartView.chartToScreen(mark.getMark());
        paint.setColor(0xFF00C000);
        canvas.drawLine(p.x, p.y, offset.x, offset.y, paint);
      }
      if (ship.isVisible()) {
        PlanarPoint p = chartView.chartToScreen(ship.getMark());
        paint.setColor(0xFFC00000);
        canvas.drawLine(p.x, p.y, offset.x, offset.y, paint);
      }
      drawLabels(canvas, offset, quickInfoFormat);
    }
  }

  private void drawCursor(Canvas canvas) {

    if (cursorBitmap != null) {
      canvas.drawBitmap(cursorBitmap, cursor.x - cursorBitmap.getWidth() / 2,
              cursor.y - cursorBitmap.getHeight() / 2, null);
      drawLabels(canvas, cursor, 0);
    }
  }

  /**
   * Labels the geographic position under offset, found by converting screen to chart pixels and
   * then to latitude/longitude. Bearings and distances run from the mark (green, above the point)
   * or the ship (red, below). Coordinates are red, with latitude above and longitude below. Format
   * 3 pairs bearings with distances, 2 pairs coordinates with bearings, 1 pairs coordinates with
   * distances, and 0, used for the touch cursor, shows coordinates only.
   */
  private void drawLabels(Canvas canvas, Waypoint offset, int format) {

    WindowManager mgr = (WindowManager)MarineNavigator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
    Display display = mgr.getDefaultDisplay();
    float scale = Float.parseFloat(prefs.getString("symbol_size", "120")) / 120;
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setTextSize(18 * displayMetrics.density);
    paint.setTypeface(Typeface.DEFAULT);
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    // x is 20/18 of the crosshair arm length, so text starts just past the arms. The vertical
    // offset depends on density alone.
    float x = 20 * displayMetrics.density * scale;
    float y = 10 * displayMetrics.density;
    String buffer;
    GpsPosition p;
    p = chartView.getChart().pixelToLatLon(chartView.screenToChart(offset));
    switch (format) {
      case 3:
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.GREEN);
        buffer = mark.isVisible() ? String.format("%3.0f\u00b0", mark.getPosition().bearingTo(p)) : "---\u00b0";
        drawOutlinedText(canvas, offset, buffer, x, -y, paint);
        paint.setColor(Color.RED);
        buffer = ship.isVisible() ? String.format("%3.0f\u00b0", ship.getPosition().bearingTo(p)) : "---\u00b0";
        drawOutlinedText(canvas, offset, buffer, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.GREEN);
        buffer = mark.isVisible() ? formatDistance(p.distanceTo(mark.getPosition())) : noDistanceText();
        drawOutlinedText(canvas, offset, buffer, x, -y, paint);
        paint.setColor(Color.RED);
        buffer = ship.isVisible() ? formatDistance(p.distanceTo(ship.getPosition())) : noDistanceText();
        drawOutlinedText(canvas, offset, buffer, x, y, paint);
        break;
      case 2:
        int positionFormat = Integer.parseInt(prefs.getString("position_format", "0"));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.RED);
        buffer = p.formatLatitude(positionFormat);
        drawOutlinedText(canvas, offset, buffer, x, -y, paint);
        buffer = p.formatLongitude(positionFormat);
        drawOutlinedText(canvas, offset, buffer, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.GREEN);
        buffer = mark.isVisible() ? String.format("%3.0f\u00b0", mark.getPosition().bearingTo(p)) : "---\u00b0";
        drawOutlinedText(canvas, offset, buffer, x, -y, paint);
        paint.setColor(Color.RED);
        buffer = ship.isVisible() ? String.format("%3.0f\u00b0", ship.getPosition().bearingTo(p)) : "---\u00b0";
        drawOutlinedText(canvas, offset, buffer, x, y, paint);
        break;
      case 1:
        int type = Integer.parseInt(prefs.getString("position_format", "0"));
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setColor(Color.RED);
        buffer = p.formatLatitude(type);
        drawOutlinedText(canvas, offset, buffer, x, -y, paint);
        buffer = p.formatLongitude(type);
        drawOutlinedText(canvas, offset, buffer, x, y, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(Color.GREEN);
        buffer = mark.isVisible() ? formatDistance(p.distanceTo(mark.getPosition())) : noDistanceText();
        drawOutlinedText(canvas, offset, buffer, x, -y, paint);
        paint.setColor(Color.RED);
        buffer = ship.isVisible() ? formatDistance(p.distanceTo(ship.getPosition())) : noDistanceText();
        drawOutlinedText(canvas, offset, buffer, x, y, paint);
        break;
      case 0:
        // Alignment follows the screen half the cursor is in. Example: a cursor at x 300 on a
        // 1080-px-wide display gets left-aligned text that extends to its right.
        if (offset.x < display.getWidth() / 2)
          paint.setTextAlign(Paint.Align.LEFT);
        else
          paint.setTextAlign(Paint.Align.RIGHT);
        int posFormat = Integer.parseInt(prefs.getString("position_format", "0"));
        paint.setColor(Color.RED);
        buffer = p.formatLatitude(posFormat);
        drawOutlinedText(canvas, offset, buffer, x, -y, paint);
        buffer = p.formatLongitude(posFormat);
        drawOutlinedText(canvas, offset, buffer, x, y, paint);
    }
  }

  /**
   * Draws the text twice at the same spot: first in black with a stroke one density unit wide (the
   * paint is FILL_AND_STROKE), then in the original color with a hairline stroke, which rings the
   * colored glyphs with a dark outline. The color is restored afterwards, but the stroke width is
   * left at 0.
   */
  private void drawOutlinedText(Canvas canvas, Waypoint offset, String text, float x, float y, Paint paint) {

    paint.setStrokeWidth(displayMetrics.density);
    int color = paint.getColor();
    // For right-aligned text the anchor is mirrored to the left of the point, so the text ends
    // there.
    if (paint.getTextAlign() == Paint.Align.RIGHT)
      x *= -1;
    paint.setColor(Color.BLACK);
    canvas.drawText(text, offset.x + x, offset.y + y, paint);
    paint.setStrokeWidth(0);
    paint.setColor(color);
    canvas.drawText(text, offset.x + x, offset.y + y, paint);
  }

  /**
   * Shown instead of a distance when the ship or mark is hidden, in the same unit formatDistance
   * would use.
   */
  private String noDistanceText() {

    int unitSystem = Integer.parseInt(prefs.getString("unit_systems", "0"));
    switch (unitSystem) {
      case 2:
        return "-----.--- mi";
      case 1:
        return "-----.--- km";
    }

    return "-----.--- nm";
  }

  /**
   * Mutates in place the Waypoint that onTouchAction received. The cursor moves half the reported
   * delta, in the opposite direction. Does nothing until a touch has set a cursor.
   */
  @Override public void moveCursor(float dx, float dy) {
    if (cursor != null) {
      cursor.x -= dx / 2;
      cursor.y -= dy / 2;
      invalidate();
    }
  }

  /**
   * The bitmap is decoded once and kept until clearCursor. Decoding from a nominal density of 120
   * to the symbol_size value scales it, so 180 enlarges it 1.5 times. Every touch is reported as
   * consumed.
   */
  @Override public boolean onTouchAction(int action, Waypoint point) {

    if (cursorBitmap == null) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inDensity = 120;
      options.inTargetDensity = Integer.parseInt(prefs.getString("symbol_size", "120"));
      options.inScaled = true;
      cursorBitmap = BitmapFactory.decodeResource(MarineNavigator.getAppContext().getResources(),
              R.drawable.crosshairs_red, options);
      // DENSITY_NONE stops the canvas from rescaling the already scaled bitmap when it draws it.
      cursorBitmap.setDensity(Bitmap.DENSITY_NONE);
    }
    cursor = point;
    invalidate();
    return true;
  }

  /**
   * A null bitmap both hides the cursor and makes getCursorPosition return null; the stored
   * Waypoint is kept but not used until the next touch.
   */
  @Override public void clearCursor() {
    cursorBitmap = null;
    invalidate();
  }

  @Override public Waypoint getCursorPosition() {
    if (cursorBitmap != null)
      return cursor;
    return null;
  }

  public void hideQuickInfo() {
    quickInfoVisible = false;
    invalidate();
  }

  /**
   * The route runs from ship to mark; onDraw dereferences all three fields created here.
   */
  public void attachChart(ChartView view) {
    chartView = view;
    ship = new ShipMarker(R.drawable.ship);
    mark = new MarkMarker(R.drawable.crosshairs_green);
    route = new RouteInfo(ship, mark);
    dashboard = (DashBoard)((Activity)context).findViewById(R.id.dashboard);
  }

  /**
   * Layers are drawn as cursor, crosshair, ship, mark, then route, so the route line paints over
   * both markers.
   */
  @Override public void onDraw(Canvas canvas) {

    super.onDraw(canvas);
    drawCursor(canvas);
    if (quickInfoVisible)
      drawCrosshair(canvas);
    ship.draw(canvas);
    mark.draw(canvas);
    route.drawRoute(canvas);
  }

  public boolean isQuickInfoVisible() {
    return quickInfoVisible;
  }

  public void showQuickInfo() {
    quickInfoVisible = true;
    invalidate();
  }

  public void resetMarkers() {
    ship.update();
    mark.update();
  }

  /**
   * Every visible change is mirrored on the dashboard together with the route from the ship; null
   * positions and targets are ignored.
   */
  public class MarkMarker extends ChartOverlay {

    public MarkMarker(int icon) { super(icon); }

    @Override
    public void hide() {
      if (isVisible()) {
        super.hide();
        invalidate();
        dashboard.setMarkPosition(null);
        // Hiding clears the dashboard's mark and route with zeros and a null bearing type.
        dashboard.updateMarkRoute(0, 0, 0, 0, null);
      }
    }

    @Override
    public boolean isVisible() {
      return super.isVisible();
    }

    @Override
    public void setPosition(GpsPosition pos) {
      if (pos != null) {
        super.setPosition(pos);
        invalidate();
        dashboard.setMarkPosition(pos);
        dashboard.updateMarkRoute(route.bearing(), route.magneticDeclination(), route.distance(), route.eta(),
                route.bearingType());
      }
    }

    @Override
    public void setTarget(Waypoint target) {
      if (target != null) {
        super.setTarget(target);
        invalidate();
        dashboard.setMarkPosition(position);
        dashboard.updateMarkRoute(route.bearing(), route.magneticDeclination(), route.distance(), route.eta(),
                route.bearingType());
      }
    }

    @Override
    public void show() {
      // Needs a known position; showing a mark that is already visible does nothing.
      if (position != null && !isVisible()) {
        super.show();
        invalidate();
        dashboard.setMarkPosition(position);
        dashboard.updateMarkRoute(route.bearing(), route.magneticDeclination(), route.distance(), route.eta(),
                route.bearingType());
      }
    }
  }

  /**
   * Figures run from the ship (from) to the mark (to). Each figure returns 0, -1 or null when
   * either end is hidden, except magneticDeclination, which needs only from.
   */
  public class RouteInfo {

    private ChartOverlay from, to;

    public RouteInfo(ChartOverlay from, ChartOverlay to) {
      this.from = from;
      this.to = to;
    }

    public void drawRoute(Canvas canvas) {

      if (from.isVisible() && to.isVisible()) {
        float scale = Float.parseFloat(prefs.getString("line_thickness", "120")) / 120;
        PlanarPoint p1 = chartView.chartToScreen(from.getMark());
        PlanarPoint p2 = chartView.chartToScreen(to.getMark());
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        // A wider black line under a narrower colored one gives the route a dark border;
        // line_thickness scales both relative to 120.
        paint.setStrokeWidth(5 * displayMetrics.density * scale);
        paint.setColor(Color.BLACK);
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
        paint.setStrokeWidth(3 * displayMetrics.density * scale);
        paint.setColor(0xFF00C0F0);
        canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
      }
    }

    public float bearing() {
      if (from.isVisible() && to.isVisible()) {
        if (prefs.getString("bearing_type", "loxodrome").equals("loxodrome"))
          return from.position.bearingTo(to.position);
        else {
          // android.location.Location's bearingTo is called on a plain copy of the start and
          // returns -180..180; the shift below maps -90, for example, to 270.
          Float orthoBearing = new Location(from.position).bearingTo(to.position);
          if (orthoBearing < 0)
            orthoBearing += 360;
          return orthoBearing;
        }
      }
      return 0;
    }

    public float magneticDeclination() {
      if (from.isVisible()) {
        // Declination at the ship's position for the current time, with altitude 0 when the fix
        // has none.
        GeomagneticField field = new GeomagneticField((float)from.position.getLatitude(),
                (float)from.position.getLongitude(),
                (from.position.hasAltitude() ? (float)from.position.getAltitude() : 0),
                System.currentTimeMillis());
        return field.getDeclination();
      }
      return 0;
    }

    public float distance() {

      if (from.isVisible() && to.isVisible()) {
        if (prefs.getString("bearing_type", "loxodrome").equals("loxodrome"))
          return from.position.distanceTo(to.position);
        else
          return new Location(from.position).distanceTo(to.position);
      }
      return 0;
    }

    /**
     * Arrival time in seconds since the epoch: now plus distance divided by the fix's speed.
     * Example: 1852 m at 5 m/s adds 370 s. Returns -1 without a nonzero speed, which also avoids
     * dividing by zero.
     */
    public long eta() {

      if (from.isVisible() && to.isVisible()) {
        float speed = from.position.getSpeed();
        if (from.position.hasSpeed() && speed != 0)
          return (long)(distance() / speed) + System.currentTimeMillis() / 1000;
      }
      return -1;
    }

    public String bearingType() {
      if (from.isVisible() && to.isVisible()) {
        if (prefs.getString("bearing_type", "loxodrome").equals("loxodrome"))
          return "LD";
        else
          return "OD";
      }
      return null;
    }
  }

  public class ShipMarker extends ChartOverlay {

    public ShipMarker(int icon) { super(icon); }

    @Override
    public void draw(Canvas canvas) {
      super.draw(canvas);
    }

    @Override
    public void setPosition(GpsPosition pos) {
      if (pos != null) {
        // A fix without a bearing takes the previous fix's bearing, so the ship keeps its last
        // known heading. Note that the passed position object itself is changed.
        if (!pos.hasBearing()) {
          Location lastPos = getPosition();
          if (lastPos != null && lastPos.hasBearing())
            pos.setBearing(lastPos.getBearing());
        }
        super.setPosition(pos);
        invalidate();
        dashboard.setShipPosition(pos);
        dashboard.updateMarkRoute(route.bearing(), route.magneticDeclination(), route.distance(), route.eta(),
                route.bearingType());
      }
    }

    public boolean isValid() {
      return position != null;
    }

    /**
     * Meaningful only when isValid is true; getTime is in milliseconds.
     */
    public Date getTimestamp() {
      return new Date(position.getTime());
    }

    /**
     * Both status paths hide the ship and differ only in the dashboard call.
     */
    public void updateStatusMessage(String msg) {
      dashboard.setGpsEnabled(msg);
      hide();
      invalidate();
    }

    public void updateErrorMessage(String msg) {
      dashboard.setGpsDisabled(msg);
      hide();
      invalidate();
    }

    /**
     * The ship is hidden when no satellite is used in the fix; this method never shows it again.
     */
    public void onGpsStatusChanged(GpsStatus gpsStatus) {
      dashboard.setGpsStatus(gpsStatus);
      int satsInFix = 0;
      for (GpsSatellite sat : gpsStatus.getSatellites()) {
        if (sat.usedInFix())
          satsInFix++;
      }
      if (satsInFix == 0)
        hide();
    }
  }
}
