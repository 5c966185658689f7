/*
 * Draws a rotated symbol for one GPS position on the chart canvas, optionally with a course line
 * ahead of it and a labelled range ring around it. setPosition and setTarget store a position and
 * its chart pixel (the mark) and make the overlay visible, and update recomputes the mark from the
 * stored position. Each draw converts the mark to screen coordinates through the chart view and
 * reads sizes, line lengths, units and switches from the default shared preferences. The two Paint
 * objects are static, so every instance shares and reconfigures them.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ChartOverlay {
	/**
	 * Symbol bitmap, scaled once in the constructor and drawn centred on the mark.
	 */
	private Bitmap symbol;
	protected GpsPosition position;
	/**
	 * Chart pixel of the position; null until setPosition or setTarget succeeds, and draw does
	 * nothing while it is null.
	 */
	private ScreenPoint mark;
	/**
	 * Starts false; only show, setPosition and setTarget set it to true.
	 */
	private boolean visible = false;
    private SharedPreferences preferences;
    private DisplayMetrics metrics;
	
	/**
	 * Shared by all overlays; draw changes its width, colour, cap and dash effect between strokes.
	 */
	private final static Paint strokePaint = new Paint();	
	private final static Paint textPaint = new Paint();
	
	public ChartOverlay(int id){
        Activity activity = (Activity)MarineNavigator.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding from density 120 to the symbol_size preference scales the bitmap by
        // symbol_size/120, e.g. 180 gives 1.5 times the resource size.
        options.inDensity=120;
        options.inTargetDensity =Integer.parseInt(preferences.getString("symbol_size", "120"));
        options.inScaled = true;
		symbol = BitmapFactory.decodeResource(activity.getResources(), id,options);
        // With no density set, the canvas draws the already scaled bitmap pixel for pixel instead
        // of rescaling it again.
        symbol.setDensity(Bitmap.DENSITY_NONE);
        metrics =  activity.getResources().getDisplayMetrics();
		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		strokePaint.setStyle(Style.STROKE);
		textPaint.setTextAlign(Align.CENTER);
		textPaint.setTextSize(15*metrics.density);
		textPaint.setAntiAlias(true);
	}

	public void draw(Canvas canvas) {
		if(visible && mark!=null){

            // The preference is divided by 120, so the default 120 gives factor 1 and 240 doubles
            // every stroke width and dash.
            float lineThickness = Float.parseFloat(preferences.getString("line_thickness", "120")) / 120f;
			canvas.save();
			// Symbol rotation is the position's bearing plus the chart's local angle at the mark.
			float angle = mark.bearing+MarineNavigator.getChartView().getAngleAt(mark);
		    WindowManager wm = (WindowManager)MarineNavigator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		    Display display = wm.getDefaultDisplay();
			PlanarPoint p = MarineNavigator.getChartView().chartToScreen(mark);
			// After this rotation, up from p on the canvas points along the bearing, which is why
			// the course line runs from p towards smaller y.
			canvas.rotate(angle,p.x,p.y);

			float x = p.x-symbol.getWidth()/2;
			float y = p.y-symbol.getHeight()/2;
			canvas.drawBitmap(symbol, x, y, strokePaint);

			if (position.hasBearing()){
                // 0 hides the course line, -1 draws a dashed line past the screen edge, and any
                // other value is a time in minutes.
                int len = Integer.parseInt(preferences.getString("nav_true_course_line_length", "0"));
                if(len != 0) {
                    float l = -1f;
                    if (len == -1) {
                        // Height plus width is at least the screen diagonal, so the line reaches
                        // the edge at any angle.
                        l = display.getHeight()+display.getWidth();
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{10 * metrics.density * lineThickness, 5 * metrics.density * lineThickness}, 0f));
                    } else {
                        // Projects the distance covered in len minutes at the current speed, e.g.
                        // 5 m/s and 10 minutes give 5·10·60 = 3000 m ahead along the bearing.
                        GpsPosition dest = position.destination(position.getBearing(), position.getSpeed() * len * 60f);
                        ScreenPoint sp = MarineNavigator.getChartView().getChart().latLonToPixel(dest);
                        PlanarPoint pp = MarineNavigator.getChartView().chartToScreen(sp);
                        // Screen distance in pixels between the mark and the projected point.
                        l = (float) Math.sqrt((pp.x - p.x) * (pp.x - p.x) + (pp.y - p.y) * (pp.y - p.y));
                        // Dash and gap of l/6 each give three dashes over the line.
                        strokePaint.setPathEffect(new DashPathEffect(new float[]{l / 6f, l / 6f}, 0f));
                    }
                    Path dir = new Path();
                    dir.moveTo(p.x, p.y - l);
                    dir.lineTo(p.x, p.y);
                    // Each part is drawn twice, a wider black stroke and then a narrower red one
                    // on top, leaving a black outline; the round-capped point marks the line's
                    // end.
                    strokePaint.setStrokeCap(Cap.BUTT);
                    strokePaint.setStrokeWidth(5 * metrics.density * lineThickness);
                    strokePaint.setColor(Color.BLACK);
                    canvas.drawPath(dir, strokePaint);
                    strokePaint.setStrokeCap(Cap.ROUND);
                    strokePaint.setStrokeWidth(9 * metrics.density * lineThickness);
                    canvas.drawPoint(p.x, p.y - l, strokePaint);
                    strokePaint.setStrokeCap(Cap.BUTT);
                    strokePaint.setStrokeWidth(3 * metrics.density * lineThickness);
                    strokePaint.setColor(Color.RED);
                    canvas.drawPath(dir, strokePaint);
                    strokePaint.setStrokeCap(Cap.ROUND);
                    strokePaint.setStrokeWidth(7 * metrics.density * lineThickness);
                    canvas.drawPoint(p.x, p.y - l, strokePaint);
                }
			}
			// Ends the symbol rotation; the ring below sets up its own.
			canvas.restore();
			// The range ring is drawn only below 85° of latitude; max below also keeps its
			// northern edge under 86°.
			if(preferences.getBoolean("nav_circles",false) && Math.abs(position.getLatitude())<85.0) {
                // Treated as screen pixels per nautical mile: a quarter of the screen width
                // divided by it gives the ring radius in nautical miles.
                double distanceFactor = MarineNavigator.getChartView().getChart().scaleAt(position);
                distanceFactor *= MarineNavigator.getChartView().getZoom();
                // Radius in nautical miles, capped by the minutes of latitude left up to 86°.
                double max = Math.min((86.0 - Math.abs(position.getLatitude())) * 60.0, (display.getWidth() / 4) / distanceFactor);
                // Degrees of latitude per nautical mile.
                double unit = 1.0d / 60.0d;
                String unitLabel = "m";

                // 1 is metric, 2 statute miles, anything else nautical miles; max, distanceFactor
                // and unit are converted together so pixels and degrees per displayed unit stay
                // consistent.
                int unitSys = Integer.parseInt(preferences.getString("unit_systems","0"));
                switch (unitSys) {
                    case 1:
                        max *= 1.852f;
                        distanceFactor /= 1.852f;
                        unit /= 1.852f;
                        // Under 1 km the radius is shown in metres, and unitLabel keeps its
                        // initial "m".
                        if (max < 1) {
                            max = max * 1000;
                            distanceFactor = distanceFactor / 1000;
                            unit = unit / 1000;
                        } else {
                            unitLabel = "km";
                        }
                        break;
                    case 2:
                        max *= 1.1507794857025146;
                        distanceFactor /= 1.1507794857025146;
                        unit /= 1.1507794857025146;
                        if (max < 1) {
                            unitLabel = "yd";
                            max = max * 1760;
                            distanceFactor = distanceFactor / 1760;
                            unit = unit / 1760;
                        } else {
                            unitLabel = "mi";
                        }
                        break;
                    default:
                        if (max < 1) {
                            unitLabel = "m";
                            max = max * 1852;
                            distanceFactor = distanceFactor / 1852;
                            unit = unit / 1852;
                        } else {
                            unitLabel = "nm";
                        }
                }

                // Rounds max down to one significant digit, e.g. 3.7 becomes 3 and 470 becomes
                // 400.
                double magnitude = Math.pow(10, Math.floor(Math.log10(max)));
                max = Math.floor(max / magnitude) * magnitude;
                // extent of the circle towards north (y1) and south (y2) in screen pixels
                float y1, y2;
                // North and south extents come from the chart's y axis divided by cos(rotation).
                // When that cosine is 0 (to rounding), the axis lies along x instead.
                if (Math.abs(Math.cos(MarineNavigator.getChartView().getChart().rotation / 180d * Math.PI)) > 0.00000001) {
                    // Northern extent: chart pixels from the mark to the point max units north,
                    // then scaled to the screen by zoom.
                    y1 = mark.y - MarineNavigator.getChartView().getChart().latLonToPixel(new GpsPosition(position.getLongitude(), position.getLatitude() + unit * max)).y;

                    y1 *= MarineNavigator.getChartView().getZoom() / (float) Math.cos(MarineNavigator.getChartView().getChart().rotation / 180d * Math.PI);
                    y2 = MarineNavigator.getChartView().getChart().latLonToPixel(new GpsPosition(position.getLongitude(), position.getLatitude() - unit * max)).y - mark.y;

                    y2 *= MarineNavigator.getChartView().getZoom() / (float) Math.cos(MarineNavigator.getChartView().getChart().rotation / 180d * Math.PI);
                } else {
                    // Here the extents are read from x offsets and scaled by zoom alone.
                    y1 = mark.x - MarineNavigator.getChartView().getChart().latLonToPixel(new GpsPosition(position.getLongitude(), position.getLatitude() + unit * max)).x;

                    y1 *= MarineNavigator.getChartView().getZoom();
                    y2 = MarineNavigator.getChartView().getChart().latLonToPixel(new GpsPosition(position.getLongitude(), position.getLatitude() - unit * max)).x - mark.x;
                    y2 *= MarineNavigator.getChartView().getZoom();
                }
                // a is the ring's mean half-height and c half the north/south difference; b is its
                // half-width, e.g. y1 = y2 = 100 gives c = 0 and b = max·distanceFactor.
                float a = (y1 + y2) / 2;
                float c = (y1 - y2) / 2;
                float b = (float) (max * distanceFactor) * a / (float) Math.sqrt(a * a - c * c);

                canvas.save();
                // Removes the mark.bearing part so the ring follows only the chart rotation.
                angle -= mark.bearing;
                canvas.rotate(angle, p.x, p.y);

                // Green outline of the ring, spanning b on each side of p horizontally, y1 above
                // it and y2 below it.
                textPaint.setStyle(Style.STROKE);
                textPaint.setStrokeWidth(metrics.density * 2);
                textPaint.setColor(0xFF00C000);
                canvas.drawOval(new RectF(p.x - b, p.y - y1, p.x + b, p.y + y2), textPaint);

                textPaint.setStyle(Style.FILL_AND_STROKE);
                textPaint.setStrokeWidth(metrics.density * 1);
                textPaint.setColor(Color.BLACK);
                // Each label gets a black outline and then a green fill over it, e.g. "400m"; the
                // top one sits 5 dp above the ring, the bottom baseline 18 dp below so its text
                // clears the ring.
                canvas.drawText(String.format("%.0f%s", max, unitLabel), p.x, p.y - y1 - metrics.density * 5, textPaint);
                canvas.drawText(String.format("%.0f%s", max, unitLabel), p.x, p.y + y2 + metrics.density * 18, textPaint);

                textPaint.setStyle(Style.FILL);
                textPaint.setColor(Color.GREEN);
                canvas.drawText(String.format("%.0f%s", max, unitLabel), p.x, p.y - y1 - metrics.density * 5, textPaint);
                canvas.drawText(String.format("%.0f%s", max, unitLabel), p.x, p.y + y2 + metrics.density * 18, textPaint);

                canvas.restore();
            }
		}
	}

	protected void hide() {
		this.visible = false;
	}

	protected boolean isVisible(){
		return visible;
	}

	/**
	 * Makes the overlay visible only once a position exists.
	 */
	protected void show(){
		if(this.position!=null)
			this.visible=true;
	}

	public ScreenPoint getMark() {
		return mark;
	}

	public GpsPosition getPosition() {
		return position;
	}

	/**
	 * Null is ignored; otherwise stores the position, recomputes its chart pixel and makes the
	 * overlay visible.
	 */
	public void setPosition(GpsPosition position) {
		if(position!=null){
			this.position = position;
			visible = true;
			mark = MarineNavigator.getChartView().getChart().latLonToPixel(position);
		}
	}

	/**
	 * Refreshes the mark from the stored position and keeps the position itself; does nothing
	 * before a position is set.
	 */
	public void update() {
		if(this.position!=null){
			mark = MarineNavigator.getChartView().getChart().latLonToPixel(position);
		}
	}

	/**
	 * Works in the opposite direction to setPosition: the waypoint's screen point becomes the
	 * chart pixel first, and the position is derived from that pixel.
	 */
	public void setTarget(Waypoint waypoint) {
		if(waypoint!=null){
			mark = MarineNavigator.getChartView().screenToChart(waypoint);
			position = MarineNavigator.getChartView().getChart().pixelToLatLon(mark);
			visible = true;
		}
	}
}
