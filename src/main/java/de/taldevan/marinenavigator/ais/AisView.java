/*
 * Draws the AIS layer over the chart from the targets held by AisFragment. Each target younger
 * than maxAge is drawn: moving ones as a rotated symbol or a to-scale hull outline with a heading
 * line and name, stationary ones as a circle. It also draws the track of the selected or focused
 * vessel, the collision geometry in aisFragment.collisionResults, and an animated cursor. As a
 * MapCursorListener it lets the touch controller select the nearest target, while setFocusedVessel
 * sets a focus that outranks that selection and both are dropped once their vessel ages past
 * maxAge. loadSettings finds the fragment, chart view and vessel data view through the hosting
 * activity, and onDraw skips all drawing while chartView is null.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator.ChartInfo;
import de.taldevan.marinenavigator.ChartTouchController;
import de.taldevan.marinenavigator.ChartView;
import de.taldevan.marinenavigator.GpsPosition;
import de.taldevan.marinenavigator.MapCursorListener;
import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.PlanarPoint;
import de.taldevan.marinenavigator.ScreenPoint;
import de.taldevan.marinenavigator.Waypoint;
import de.taldevan.marinenavigator.ais.message.VesselStaticData;
import de.taldevan.marinenavigator2serial.R;

import java.util.ArrayList;
import java.util.Locale;

public class AisView extends View implements MapCursorListener {

    /**
     * hit radius in pixel around the touch position to select a {@link VesselTrack}.
     */
    private final float hitRadius;
    /**
     * Half the side of the square the cursor animation is drawn into, 18 dp in pixels.
     */
    private final float cursorRadius;
    /**
     * Base symbol size in pixels, set by loadSettings from the symbol_size preference; e.g.
     * preference 120 at density 2 gives symbolScale 2 and symbolSize 60.
     */
    private float symbolSize;
    /**
     * Default vessel symbol as three drawLines segments of four floats each, a triangle whose tip
     * at negative y is the bow before rotation.
     */
    private float[] shapePoints;
    /**
     * Vessel chosen by a touch in onTouchAction; cleared by clearCursor.
     */
    private VesselTrack selectedVessel = null;
    /**
     * Vessel set through setFocusedVessel; onDraw prefers it over selectedVessel.
     */
    private VesselTrack focusedVessel = null;
    private VesselData vesselData;
    private AisFragment aisFragment;
    private ChartView chartView;
    private final Paint textPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Paint trackPaint = new Paint();
    private final Paint dotPaint = new Paint();
    private final Paint dashedPaint = new Paint();
    /**
     * Holds the five segments of a to-scale hull outline; it is overwritten for each target drawn
     * this way during onDraw.
     */
    private float[] scratchPoints = new float[20];
    /**
     * Created lazily by showCursor and set back to null by clearCursor when no vessel keeps the
     * cursor alive.
     */
    private AnimationDrawable cursorAnimation;

    /**
     * Field initializers run before the constructor body, so displayMetrics is ready when
     * hitRadius and cursorRadius are computed.
     */
    private final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

    public AisView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        hitRadius = 30 * displayMetrics.density;
        cursorRadius = 18 * displayMetrics.density;
        loadSettings();
    }

    /**
     * Centres the current animation frame on (x, y) in a square of side 2 × cursorRadius.
     */
    private void drawCursor(Canvas canvas, float x, float y) {
        cursorAnimation.setBounds((int) (x - cursorRadius), (int) (y - cursorRadius), (int) (x + cursorRadius), (int) (y + cursorRadius));
        cursorAnimation.draw(canvas);
    }

    /**
     * The animation is created and started only once; setCallback together with verifyDrawable
     * lets its frame changes invalidate this view.
     */
    private void showCursor() {
        if (cursorAnimation == null) {
            cursorAnimation = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.cursor);
            cursorAnimation.setCallback(this);
            cursorAnimation.start();
        }
        invalidate();
    }

    /**
     * With a focused vessel a touch only re-shows the cursor and is consumed. Otherwise it finds
     * the target whose predicted position is nearest the touched chart location, comparing squared
     * latitude and longitude differences in degrees, then accepts it only if its screen position
     * lies within hitRadius of the touch. Returning false leaves the touch unhandled by this view.
     */
    @Override
    public boolean onTouchAction(int action, Waypoint position) {
        if (focusedVessel != null) {
            showCursor();
        } else {
            Location latlon = chartView.getChart().pixelToLatLon(chartView.screenToChart(position));
            VesselTrack selected = null;
            double minDistanceSquared = Double.MAX_VALUE;
            for (VesselTrack vesselTrack : aisFragment.targets.values()) {
                Location l = vesselTrack.predictPosition();
                // No square root is taken because only the ordering of distances matters.
                double d = (l.getLatitude() - latlon.getLatitude()) * (l.getLatitude() - latlon.getLatitude()) + (l.getLongitude() - latlon.getLongitude()) * (l.getLongitude() - latlon.getLongitude());
                if (minDistanceSquared > d) {
                    minDistanceSquared = d;
                    selected = vesselTrack;
                }
            }
            if (selected != null) {
                GpsPosition selectedPosition = selected.predictPosition();
                PlanarPoint vesselPos = chartView.chartToScreen(chartView.getChart().latLonToPixel(selectedPosition));
                // Screen-space check against hitRadius; e.g. with hitRadius 60 a vessel 40 px
                // right and 50 px below the touch gives 1600 + 2500 = 4100, above 3600, so it is
                // rejected.
                if ((position.x - vesselPos.x) * (position.x - vesselPos.x) + (position.y - vesselPos.y) * (position.y - vesselPos.y) < hitRadius * hitRadius) {
                    selectedVessel = selected;
                    vesselData.update(selectedVessel, aisFragment.ownShip, false);
                    showCursor();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the touch selection; the cursor survives while a focused vessel exists, otherwise the
     * animation is stopped and released so showCursor builds a fresh one.
     */
    @Override
    public void clearCursor() {
        selectedVessel = null;
        if (focusedVessel != null) {
            showCursor();
        } else {
            if (cursorAnimation != null) {
                cursorAnimation.stop();
                cursorAnimation = null;
            }
        }
        invalidate();
    }

    /**
     * Drags are ignored; the cursor position comes from the selected vessel in getCursorPosition.
     */
    @Override
    public void moveCursor(float dx, float dy) {
    }

    /**
     * A non-null vessel is accepted only when its latest position is younger than maxAge,
     * otherwise the call has no effect. Null clears the focus and, if no touch selection remains,
     * hides the vessel data and alert and clears the cursor through the controller when this view
     * is its active target, else locally.
     */
    public void setFocusedVessel(VesselTrack vessel) {
        if (vessel != null) {
            long age = System.currentTimeMillis() - vessel.getLatestPosition().getTime();
            if (age < aisFragment.maxAge) {
                focusedVessel = vessel;
                ((MarineNavigator) getContext()).getMapController().tryCursorTarget(this, 0);
                aisFragment.showCollisionAlert(vessel);
            }
        } else {
            focusedVessel = null;
            if (selectedVessel == null) {
                vesselData.hide();
                aisFragment.clearAlert();
                ChartTouchController controller = ((MarineNavigator) getContext()).getMapController();
                if (controller.getActiveTarget() == this) {
                    controller.clearCursor();
                } else {
                    clearCursor();
                }
            }
        }
    }

    public void loadSettings() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Symbol scale relative to a preference value of 120; e.g. "60" at density 1.5 gives 0.75.
        // A non-integer preference makes parseInt throw.
        float symbolScale = Integer.parseInt(prefs.getString("symbol_size", "120")) * displayMetrics.density / 120;

        this.symbolSize = 30 * symbolScale;
        // Segment pairs for the default triangle, tip at (0, -s/2) and base corners at (±s/4,
        // s/2).
        shapePoints = new float[]{0, -this.symbolSize / 2, this.symbolSize / 4, this.symbolSize / 2, this.symbolSize / 4, this.symbolSize / 2, -this.symbolSize / 4, this.symbolSize / 2, -this.symbolSize / 4, this.symbolSize / 2, 0, -this.symbolSize / 2};

        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12 * symbolScale);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setStyle(Paint.Style.FILL);

        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Line widths grow with symbolScale, so larger symbols also get thicker outlines.
        strokePaint.setStrokeWidth(1 + 2 * symbolScale);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        trackPaint.setAntiAlias(true);
        trackPaint.setColor(Color.BLACK);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(1 + 0.5f * displayMetrics.density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.BLACK);
        dotPaint.setStyle(Paint.Style.STROKE);
        dotPaint.setStrokeWidth(1 + 5 * displayMetrics.density);
        dotPaint.setStrokeCap(Paint.Cap.ROUND);

        dashedPaint.setAntiAlias(true);
        dashedPaint.setColor(Color.BLACK);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(1 + 2 * symbolScale);
        // Dash pattern of one stroke width on and two off, e.g. width 4 gives 4 px dashes and 8 px
        // gaps; it is fixed here and not updated when onDraw widens the stroke.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{dashedPaint.getStrokeWidth(), 2 * dashedPaint.getStrokeWidth()}, 0));
        dashedPaint.setStrokeCap(Paint.Cap.ROUND);

        // These lookups cast the context to FragmentActivity and Activity, so this view must be
        // hosted by such an activity with these ids present.
        aisFragment = (AisFragment) ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
        chartView = ((Activity) getContext()).findViewById(R.id.chart_view);
        vesselData = ((Activity) getContext()).findViewById(R.id.vessel_data);
    }

    /**
     * Returns the screen point of the selected vessel's latest reported position, or null when no
     * vessel was chosen by touch.
     */
    @Override
    public Waypoint getCursorPosition() {
        Waypoint result = null;
        if (selectedVessel != null) {
            result = chartView.chartToScreen(chartView.getChart().latLonToPixel(selectedVessel.getLatestPosition()));
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chartView != null) {
            // scale multiplies AIS hull dimensions into screen pixels, taken at the chart position
            // under the screen centre and including the current zoom.
            float scale = (float) chartView.getChart().scaleAt(chartView.getChart().pixelToLatLon(chartView.getmidScreenPosition())) * MarineNavigator.getChartView().getZoom() / 1852;
            long now = System.currentTimeMillis();
            VesselTrack selected = null;
            // Focus outranks touch selection; an expired focus or selection is dropped and the
            // controller's cursor cleared if this view is its active target.
            if (focusedVessel != null) {
                long age = now - focusedVessel.getLatestPosition().getTime();
                if (age < aisFragment.maxAge) {
                    selected = focusedVessel;
                } else {
                    focusedVessel = null;
                    ChartTouchController controller = ((MarineNavigator) getContext()).getMapController();
                    if (controller.getActiveTarget() == this) {
                        controller.clearCursor();
                    }
                }
            } else if (selectedVessel != null) {
                long age = now - selectedVessel.getLatestPosition().getTime();
                if (age < aisFragment.maxAge) {
                    selected = selectedVessel;
                } else {
                    selectedVessel = null;
                    ChartTouchController controller = ((MarineNavigator) getContext()).getMapController();
                    if (controller.getActiveTarget() == this) {
                        controller.clearCursor();
                    }
                }
            }

            if (selected != null) {
                ArrayList<ScreenPoint> positions = selected.toMapItems(chartView.getChart());
                // At least two track points are needed to form a segment.
                if (positions.size() > 1) {
                    // Builds (n − 1) segments of four floats with each interior point written
                    // twice as end and start; e.g. three points give p0, p1, p1, p2 in eight
                    // floats.
                    float[] points = new float[(positions.size() - 1) * 4];
                    PlanarPoint first = chartView.chartToScreen(positions.get(0));
                    points[0] = first.x;
                    points[1] = first.y;
                    int i = 1;
                    for (; i < positions.size() - 1; i++) {
                        PlanarPoint point = chartView.chartToScreen(positions.get(i));
                        points[4 * i - 2] = point.x;
                        points[4 * i - 1] = point.y;
                        points[4 * i + 0] = point.x;
                        points[4 * i + 1] = point.y;
                    }
                    PlanarPoint last = chartView.chartToScreen(positions.get(i));
                    points[4 * i - 2] = last.x;
                    points[4 * i - 1] = last.y;
                    // A black stroke 2 px wider is drawn first and the green one on top; the +2
                    // and −2 must stay paired or the width drifts each frame.
                    trackPaint.setColor(Color.BLACK);
                    trackPaint.setStrokeWidth(trackPaint.getStrokeWidth() + 2);
                    canvas.drawLines(points, trackPaint);
                    trackPaint.setColor(Color.GREEN);
                    trackPaint.setStrokeWidth(trackPaint.getStrokeWidth() - 2);
                    canvas.drawLines(points, trackPaint);
                }

                // Vessel data is refreshed every frame, flagged as focused when the focus is set.
                vesselData.update(selected, aisFragment.ownShip, focusedVessel != null);
            } else {
                vesselData.hide();
            }

            for (AisFragment.CollisionResult result : aisFragment.collisionResults) {
                if (result instanceof AisFragment.CourseIntersection) {
                    AisFragment.CourseIntersection intersection = (AisFragment.CourseIntersection) result;
                    // Two segments: own position to intersection, and intersection to target
                    // position.
                    float[] points = new float[8];
                    PlanarPoint point = chartView.chartToScreen(chartView.getChart().latLonToPixel(intersection.ownPosition));
                    points[0] = point.x;
                    points[1] = point.y;
                    point = chartView.chartToScreen(chartView.getChart().latLonToPixel(intersection.intersection));
                    points[2] = point.x;
                    points[3] = point.y;
                    points[4] = point.x;
                    points[5] = point.y;
                    point = chartView.chartToScreen(chartView.getChart().latLonToPixel(intersection.targetPosition));
                    points[6] = point.x;
                    points[7] = point.y;
                    strokePaint.setColor(Color.BLACK);
                    strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() + 2);
                    canvas.drawLines(points, strokePaint);
                    strokePaint.setColor(Color.RED);
                    strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() - 2);
                    canvas.drawLines(points, strokePaint);

                    canvas.save();
                    // Moves to the midpoint of the intersection-to-target segment and rotates
                    // along it; atan keeps the angle within ±90°, so the label never reads upside
                    // down.
                    canvas.translate(points[4] + (points[6] - points[4]) / 2, points[5] + (points[7] - points[5]) / 2);
                    canvas.rotate((float) (Math.atan((points[7] - points[5]) / (points[6] - points[4])) * 180 / Math.PI), 0, 0);
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    // Distance is truncated to whole units and drawn 1.2 text heights below the
                    // line.
                    canvas.drawText(String.format(Locale.US, "%d", (int) intersection.distance), 0, 1.2f * textPaint.getTextSize(), textPaint);
                    canvas.restore();
                } else if (result instanceof AisFragment.CollisionPair) {
                    ChartInfo chart = chartView.getChart();
                    AisFragment.CollisionPair collision = (AisFragment.CollisionPair) result;
                    PlanarPoint ownShip = chartView.chartToScreen(chart.latLonToPixel(collision.ownState));
                    PlanarPoint targetShip = chartView.chartToScreen(chartView.getChart().latLonToPixel(collision.targetState));
                    // Each circle gets half of safeApproachDistance in pixels at the target's
                    // position, so the two circles touch exactly when the ships are
                    // safeApproachDistance apart.
                    float r = (float) (aisFragment.safeApproachDistance * (MarineNavigator.getChartView().getChart().scaleAt(collision.targetState) * MarineNavigator.getChartView().getZoom()) / 1852) / 2;
                    dashedPaint.setColor(Color.BLACK);
                    dashedPaint.setStrokeWidth(dashedPaint.getStrokeWidth() + 2);
                    canvas.drawCircle(ownShip.x, ownShip.y, r, dashedPaint);
                    canvas.drawCircle(targetShip.x, targetShip.y, r, dashedPaint);
                    canvas.drawLine(ownShip.x, ownShip.y, targetShip.x, targetShip.y, dashedPaint);
                    dashedPaint.setColor(Color.RED);
                    dashedPaint.setStrokeWidth(dashedPaint.getStrokeWidth() - 2);
                    canvas.drawCircle(ownShip.x, ownShip.y, r, dashedPaint);
                    canvas.drawCircle(targetShip.x, targetShip.y, r, dashedPaint);
                    canvas.drawLine(ownShip.x, ownShip.y, targetShip.x, targetShip.y, dashedPaint);
                }
            }

            // Keys whose entry is absent when fetched are skipped by the null check.
            for (int mmsi : aisFragment.targets.keySet()) {
                VesselTrack track = aisFragment.targets.get(mmsi);
                if (track != null) {
                    GpsPosition position = track.getLatestPosition();
                    long age = now - position.getTime();
                    // Targets at or above maxAge are not drawn.
                    if (age < aisFragment.maxAge) {
                        // Only a speed of exactly zero selects the stationary circle.
                        if (position.getSpeed() != 0) {
                            VesselStaticData staticData = track.getStaticData();
                            GpsPosition currentPosition = track.getLatestPosition();
                            GpsPosition predictedPosition = track.predictPosition();
                            // The heading line reaches the point covered in speed × 300 along the
                            // reported bearing.
                            GpsPosition futurePosition = currentPosition.destination(position.getBearing(), position.getSpeed() * 300);
                            // The heading line starts at the latest reported position while the
                            // symbol sits at the predicted position.
                            PlanarPoint current = chartView.chartToScreen(chartView.getChart().latLonToPixel(currentPosition));
                            PlanarPoint predicted = chartView.chartToScreen(chartView.getChart().latLonToPixel(predictedPosition));
                            PlanarPoint future = chartView.chartToScreen(chartView.getChart().latLonToPixel(futurePosition));
                            trackPaint.setColor(Color.BLACK);
                            canvas.drawLine(current.x, current.y, future.x, future.y, trackPaint);
                            canvas.drawPoint(current.x, current.y, dotPaint);
                            float labelOffset = symbolSize / 2;
                            float[] points = shapePoints;
                            String ship = null;
                            if (staticData != null) {
                                ship = staticData.getShipName();
                                // length is the longer of bow and stern dimension in pixels; the
                                // outline replaces the default symbol once it exceeds half the
                                // symbol size.
                                float length = Math.max(staticData.getDimensionToBow(), staticData.getDimensionToStern()) * scale;
                                // draw the hull outline to scale when it is larger than the default symbol
                                if (length > symbolSize / 2) {
                                    points = scratchPoints;
                                    // Outline segments with bow at negative y: bow tip, port
                                    // shoulder, port stern, starboard stern, starboard shoulder,
                                    // back to the tip. E.g. bow 100, stern 20, port 5, starboard 5
                                    // at scale 0.5 give tip (0, −50), shoulders (±2.5, −47.5),
                                    // stern corners (±2.5, 10).
                                    points[0] = ((float) staticData.getDimensionPort() - staticData.getDimensionStarboard()) / 2 * scale;
                                    points[1] = -staticData.getDimensionToBow() * scale;
                                    points[2] = staticData.getDimensionPort() * scale;
                                    points[3] = (-staticData.getDimensionToBow() + ((float) staticData.getDimensionStarboard() + staticData.getDimensionPort()) / 2) * scale;
                                    points[4] = points[2];
                                    points[5] = points[3];
                                    points[6] = points[2];
                                    points[7] = staticData.getDimensionToStern() * scale;
                                    points[8] = points[6];
                                    points[9] = points[7];
                                    points[10] = -staticData.getDimensionStarboard() * scale;
                                    points[11] = points[9];
                                    points[12] = points[10];
                                    points[13] = points[11];
                                    points[14] = points[12];
                                    points[15] = points[3];
                                    points[16] = points[14];
                                    points[17] = points[15];
                                    points[18] = points[0];
                                    points[19] = points[1];
                                    // The name label is pushed past the hull rather than the
                                    // default symbol.
                                    labelOffset = length;
                                }
                            }
                            canvas.save();
                            canvas.translate(predicted.x, predicted.y);
                            // Adding the chart angle keeps the bow pointing along the bearing when
                            // the chart is rotated.
                            canvas.rotate(position.getBearing() + chartView.getAngle(), 0, 0);
                            strokePaint.setColor(Color.BLACK);
                            strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() + 2);
                            canvas.drawCircle(0, 0, symbolSize / 10, strokePaint);
                            canvas.drawLines(points, strokePaint);
                            // Class A transponders get one colour and every other class another.
                            strokePaint.setColor((track.transponderClass == VesselTrack.TransponderClass.CLASS_A) ? 0xff00c0f0 : 0xff00ff00);
                            strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() - 2);
                            canvas.drawCircle(0, 0, symbolSize / 10, strokePaint);
                            canvas.drawLines(points, strokePaint);
                            canvas.restore();

                            if (ship != null) {
                                textPaint.setTextAlign(Paint.Align.LEFT);
                                // The name is drawn unrotated, 1.1 × labelOffset to the right of
                                // the predicted position.
                                canvas.drawText(ship, predicted.x + 1.1f * labelOffset, predicted.y, textPaint);
                            }
                        } else {
                            // Stationary targets are drawn at the latest reported position, not a
                            // predicted one.
                            PlanarPoint pos = chartView.chartToScreen(chartView.getChart().latLonToPixel(position));
                            strokePaint.setColor(Color.BLACK);
                            strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() + 2);
                            canvas.drawCircle(pos.x, pos.y, symbolSize / 6, strokePaint);
                            strokePaint.setColor(Color.GREEN);
                            strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() - 2);
                            canvas.drawCircle(pos.x, pos.y, symbolSize / 6, strokePaint);
                            VesselStaticData staticData = track.getStaticData();
                            if (staticData != null) {
                                textPaint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(staticData.getShipName(), pos.x + symbolSize / 5, pos.y, textPaint);
                            }
                        }
                    }
                }
            }

            // The cursor is drawn last so it sits above every other symbol, at the predicted
            // position.
            if (selected != null) {
                PlanarPoint selectedPosition = chartView.chartToScreen(chartView.getChart().latLonToPixel(selected.predictPosition()));
                drawCursor(canvas, selectedPosition.x, selectedPosition.y);
            }
        }
    }

    /**
     * Accepting cursorAnimation here lets its frame callbacks redraw this view; without it the
     * animation would not advance.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == cursorAnimation || super.verifyDrawable(who);
    }
}
