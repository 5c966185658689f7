/*
 * Turns touches and button presses on the chart screen into chart, marker, route and waypoint
 * operations. Touches on the navigation and route views go first to a ScaleGestureDetector and
 * then to a GestureDetector. Those call back into this class to pan, pinch, fling, place the
 * marker, add waypoints, or start a cursor action. A single Handler runs two delayed jobs:
 * recenterTask, which brings the chart back to the ship or the marker after the user stops
 * touching it, and CursorAction, which commits a cursor edit one second after the cursor last
 * moved. When animations are enabled, a Scroller driven by a ValueAnimator moves the chart
 * smoothly for both flings and recentering.
 */
package de.taldevan.marinenavigator;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Scroller;

import de.taldevan.marinenavigator.ais.AisView;
import de.taldevan.marinenavigator.ais.VesselData;
import de.taldevan.marinenavigator2serial.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChartTouchController implements View.OnLongClickListener,
        View.OnClickListener, View.OnTouchListener,
        ScaleGestureDetector.OnScaleGestureListener,
        android.view.GestureDetector.OnGestureListener {

    /**
     * Chooses what recenterTask centres the chart on: the ship position, the marker, or nothing at
     * all for Manual.
     */
    public static enum ScrollMode {
        FollowShip,
        FollowMarker,
        Manual
    }

    /**
     * Coordinates of the last onDown event. beginCursorAction and tryCursorTarget use them as the
     * touch point they offer to a target, even when they are called later from a menu.
     */
    private static float downX;

    private static float downY;

    /**
     * 30 dp in pixels, e.g. 60 px at density 2. Computed once at class load, so
     * MarineNavigator.getAppContext() must already return the app by then.
     */
    private static final float touchRadius = 30
            * MarineNavigator.getAppContext().getResources().getDisplayMetrics().density;

    /**
     * Snapshot, taken in onDown, of whether quick info was visible. It is taken before
     * scheduleRecenter shows quick info, so a tap counts as a centre tap only if quick info was
     * already showing when the finger went down.
     */
    private boolean centerTapEnabled;

    // cursor state
    private Boolean cursorActive;

    /**
     * Pending commit for the active cursor. Scrolling or pinching removes it from the handler, and
     * onTouch posts it again on ACTION_UP.
     */
    private Runnable cursorAction;

    /**
     * Target that owns the cursor after beginCursorAction, or the last target that accepted a tap
     * in tryCursorTarget.
     */
    private MapCursorListener activeTarget;

    /**
     * Set to false by scheduleRecenter. It becomes true again only when recentering finishes, has
     * nothing to focus on, or an animated scroll ends without a fling.
     */
    private Boolean idle;

    private GestureDetector gestureDetector;

    private ScaleGestureDetector scaleDetector;

    /**
     * Scroller position already applied to the chart. Animation frames scroll the chart by the
     * difference from it, so every offset is applied once.
     */
    private int scrollOriginX, scrollOriginY;

    /**
     * Stays null when animations are disabled. Every use checks for null, and recenterTask then
     * jumps straight to the target instead.
     */
    private Scroller scroller;

    private ValueAnimator scrollAnimator;

    private ImageView menuButton, earthButton, lupeMinusButton,
            lupePlusButton, scrollModeButton;

    /**
     * The 'Z' is a literal character, so the constructor sets this formatter to UTC to make the
     * text correct.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    private Activity activity;

    private SharedPreferences preferences;

    private ChartView chartView;

    private NavigationView navigationView;

    private RouteView routeView;

    private WayPointsView wayPointsView;

    private AisView aisView;

    private DashBoard dashBoard;

    private VesselData vesselData;

    private CompassScaleView compassScale;

    /*
     * State variables
     */

    private ScrollMode scrollMode;

    /**
     * Looks up every view by id, so the activity's layout must already be set. Otherwise
     * findViewById returns null and the first setOnClickListener call throws.
     */
    public ChartTouchController(final Activity activity) {
        this.scrollMode = ScrollMode.FollowShip;
        this.activeTarget = null;
        this.cursorActive = false;
        this.idle = true;
        this.scrollOriginX = 0;
        this.scrollOriginY = 0;
        this.flinging = false;
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.activity = activity;

        this.gestureDetector = new GestureDetector(activity, this);
        this.scaleDetector = new ScaleGestureDetector(activity, this);

        this.preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        this.menuButton = (ImageView) activity.findViewById(R.id.menu);
        this.menuButton.setOnClickListener(this);

        this.lupeMinusButton = (ImageView) activity
                .findViewById(R.id.lupe_minus);
        this.lupeMinusButton.setOnClickListener(this);
        this.lupeMinusButton.setOnLongClickListener(this);

        this.lupePlusButton = (ImageView) activity.findViewById(R.id.lupe_plus);
        this.lupePlusButton.setOnClickListener(this);
        this.lupePlusButton.setOnLongClickListener(this);

        this.earthButton = (ImageView) activity.findViewById(R.id.earth);
        this.earthButton.setOnClickListener(this);
        this.earthButton.setOnLongClickListener(this);

        this.scrollModeButton = (ImageView) activity
                .findViewById(R.id.scroll_mode);
        this.scrollModeButton.setOnClickListener(this);
        this.scrollModeButton.setOnLongClickListener(this);

        final ImageView compass = (ImageView) activity.findViewById(R.id.compass);
        compass.setOnClickListener(this);

        this.chartView = (ChartView) activity.findViewById(R.id.chart_view);

        this.navigationView = (NavigationView) activity
                .findViewById(R.id.navigation_view);
        this.wayPointsView = (WayPointsView) activity
                .findViewById(R.id.way_points_view);
        // Only the navigation and route views feed touch events into the gesture detectors. The
        // other views only deliver clicks and long clicks.
        this.navigationView.setOnTouchListener(this);

        this.routeView = (RouteView) activity.findViewById(R.id.route_view);
        this.routeView.setOnTouchListener(this);

        this.aisView = (AisView) activity.findViewById(R.id.ais_view);

        this.compassScale = ((CompassScaleView) activity.findViewById(R.id.compass_scale));
        this.compassScale.setOnClickListener(this);

        this.dashBoard = (DashBoard) activity.findViewById(R.id.dashboard);

        this.vesselData = (VesselData) activity.findViewById(R.id.vessel_data);

        // Restores the saved mode by its enum name. Enum.valueOf throws if the stored string
        // matches no constant.
        this.scrollMode = ScrollMode.valueOf(preferences.getString("ScrollMode",
                this.scrollMode.name()));
        switch (this.scrollMode) {
            case FollowShip:
                this.scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_ship);
                break;
            case FollowMarker:
                this.scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_marker);
                break;
            case Manual:
                this.scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_manual);
                break;
        }
        initScroller();
    }

    /**
     * A Handler created with no arguments binds to the Looper of the thread that constructs this
     * controller, so both delayed jobs run on that thread.
     */
    private static class MainHandler extends Handler {}

    private final Handler handler = new MainHandler();

    /**
     * Picks the focus point from the scroll mode, and only if the ship or marker is visible and
     * has a position. With animations, it scrolls over 1000 ms by the screen offset between the
     * focus and the screen centre. For example, a focus at (700,400) with a centre at (540,960)
     * gives a scroll of (160,-560). Without animations it calls moveTo directly.
     */
    private  Runnable recenterTask = new Runnable() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void run() {
            navigationView.hideQuickInfo();
            ScreenPoint focus = null;
            if ((scrollMode == ScrollMode.FollowMarker) &&
                    navigationView.mark.isVisible() && (navigationView.mark.getMark() != null)) {
                focus = navigationView.mark.getMark();
            } else
            if ((scrollMode == ScrollMode.FollowShip) &&
                    navigationView.ship.isVisible() && (navigationView.ship.getPosition() != null)) {
                focus = navigationView.ship.getMark();
            }
            if (focus != null) {
                if (NavigatorUtils.areAnimationsEnabled(activity) &&
                        (scroller != null) && (scrollAnimator != null)) {
                    PlanarPoint markScreen = chartView.chartToScreen(focus);
                    PlanarPoint center = chartView.chartToScreen(chartView.getmidScreenPosition());
                    // The scroll starts at (0,0), so the origins are reset to match. The update
                    // listener can then apply each frame as a delta.
                    scroller.startScroll(scrollOriginX = 0, scrollOriginY = 0,
                            (int)(markScreen.x - center.x), (int)(markScreen.y - center.y), 1000);
                    scrollAnimator.start();
                } else {
                    idle = true;
                    chartView.moveTo(focus);
                }
            } else {
                idle = true;
            }
        }
    };

    /**
     * A delay of zero or less only cancels any pending recenter. onDown and onLongPress use -1
     * this way to stop recentering while a finger is down. Either way the controller becomes
     * non-idle, and quick info appears unless a cursor is active.
     */
    private void scheduleRecenter(long delayMillis) {
        idle = false;
        if (!cursorActive) {
            navigationView.showQuickInfo();
        }
        handler.removeCallbacks(recenterTask);
        if (delayMillis > 0) {
            handler.postDelayed(recenterTask, delayMillis);
        }
    }

    /**
     * Builds the scroller and its driver only when animations are enabled. One ValueAnimator is
     * reused for both flings and recentering.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initScroller() {
        if (NavigatorUtils.areAnimationsEnabled(activity)) {
            scroller = new Scroller(activity);
            scroller.setFriction(0.1f);
            scrollAnimator = ValueAnimator.ofFloat(0f, 1f);
            // The 10 s duration is only an upper bound. The update listener cancels the animator
            // as soon as the scroller reports it has finished.
            scrollAnimator.setDuration(10000);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationUpdate(ValueAnimator animation) {
                    scroller.computeScrollOffset();
                    chartView.scrollBy((float) (scroller.getCurrX() - scrollOriginX),
                            (float) (scroller.getCurrY() - scrollOriginY));
                    // While the scroller is still running, record the applied position. Once it
                    // finishes, a fling is followed by a recenter 2 s later, and a finished
                    // recenter marks the controller idle.
                    if (!scroller.isFinished()) {
                        scrollOriginX = scroller.getCurrX();
                        scrollOriginY = scroller.getCurrY();
                    } else {
                        if (flinging) {
                            flinging = false;
                            scheduleRecenter(2000);
                        } else {
                            idle = true;
                        }
                        animation.cancel();
                        // After the last step, re-centre on the current mid-screen position so the
                        // chart settles exactly where the scroll ended.
                        chartView.centerOn(chartView.getmidScreenPosition());
                    }
                }
            });
        }
    }

    /**
     * Maps a context-menu item's group to the view that handles it. Any other group gives null,
     * and handleMenuItem then ignores the item.
     */
    private MapCursorListener contextTargetFor(MenuItem mi) {
        switch (mi.getGroupId()) {
        case R.id.marker_context:
            return navigationView;
        case R.id.routing_context:
            return routeView;
        case R.id.waypoint_context:
            return wayPointsView;
        default:
            return null;
        }
    }

    /**
     * Compares the raw touch position with the mid-screen offset, and only while quick info is
     * visible. With a radius of 60 px, an offset of (40,30) gives 1600+900=2500, which is below
     * 3600, so the touch counts as near.
     */
    private boolean isNearCenter(MotionEvent motionEvent) {
        if (navigationView.isQuickInfoVisible()) {
            float dx = motionEvent.getRawX()
                    - chartView.getMidScreenOffset().x;
            float dy = motionEvent.getRawY()
                    - chartView.getMidScreenOffset().y;
            if ((dx * dx + dy * dy) < (touchRadius * touchRadius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a cursor edit only if the target accepts the last down point. The commit then runs 1
     * s later, unless further scrolling or pinching postpones it. For set_marker, the current mark
     * is hidden while the cursor is placed.
     */
    private void beginCursorAction(MapCursorListener controller, int menuItemId) {
        clearCursor();
        if (controller.onTouchAction(menuItemId, new Waypoint(downX, downY))) {
            activeTarget = controller;
            cursorActive = true;
            cursorAction = new CursorAction(menuItemId);
            if (menuItemId == R.id.set_marker) {
                navigationView.mark.hide();
            }
            handler.postDelayed(cursorAction, 1000);
        }
    }

    /**
     * FollowMarker needs a visible mark; without one the mode falls back to Manual. A delay of 0
     * changes the mode without scheduling a recenter. Manual never schedules one.
     */
    public void setScrollMode(ScrollMode scrollMode, long delay) {
        switch (scrollMode) {
        case FollowShip:
            scrollModeButton
                    .setImageResource(R.drawable.ic_launcher_focus_ship);
            this.scrollMode = ScrollMode.FollowShip;
            if (delay != 0) {
                scheduleRecenter(delay);
            }
            break;
        case FollowMarker:
            if (navigationView.mark.isVisible()) {
                scrollModeButton
                        .setImageResource(R.drawable.ic_launcher_focus_marker);
                this.scrollMode = ScrollMode.FollowMarker;
                if (delay != 0) {
                    scheduleRecenter(delay);
                }
            } else {
                scrollModeButton
                        .setImageResource(R.drawable.ic_launcher_focus_manual);
                this.scrollMode = ScrollMode.Manual;
            }
            break;
        case Manual:
            scrollModeButton
                    .setImageResource(R.drawable.ic_launcher_focus_manual);
            this.scrollMode = ScrollMode.Manual;
            break;
        }
    }

    public MapCursorListener getActiveTarget() {
        return activeTarget;
    }

    /**
     * A running scroll is stopped first. forceFinished halts a fling where it is. abortAnimation
     * jumps to the final position, so the next animation frame applies the rest of an interrupted
     * recenter.
     */
    @Override
    public void onClick(View button) {
        if ((scroller != null) && !scroller.isFinished()) {
            if (flinging) {
                scroller.forceFinished(true);
            } else {
                scroller.abortAnimation();
            }
        }
        switch (button.getId()) {
        case R.id.earth:
            // Opens the chart list with request code 2, through the application context cast to
            // MarineNavigator.
            Intent intent = new Intent(MarineNavigator.getAppContext(), ChartList.class);
            ((MarineNavigator)MarineNavigator.getAppContext()).startActivityForResult(intent, 2);
            break;
        case R.id.compass:
            // Cycles the orientation: TRUE_COURSE, then COMPASS_HEADING, then CHART_UP, then
            // TRUE_NORTH, then back to TRUE_COURSE.
            switch (this.chartView.getChartOrientation()) {
                case TRUE_COURSE:
                    this.chartView.setChartOrientation(ChartView.ChartOrientation.COMPASS_HEADING);
                    break;
                case COMPASS_HEADING:
                    this.chartView.setChartOrientation(ChartView.ChartOrientation.CHART_UP);
                    break;
                case CHART_UP:
                    this.chartView.setChartOrientation(ChartView.ChartOrientation.TRUE_NORTH);
                    break;
                case TRUE_NORTH:
                    this.chartView.setChartOrientation(ChartView.ChartOrientation.TRUE_COURSE);
                    break;
            }
            break;
        case R.id.lupe_minus:
            // Zooms out one step, then re-centres so the view stays on the same mid-screen point.
            this.chartView.zoomStep(false);
            this.chartView.refreshCenter();
            break;
        case R.id.lupe_plus:
            this.chartView.zoomStep(true);
            this.chartView.refreshCenter();
            break;
        case R.id.menu:
            ((Activity) MarineNavigator.getAppContext()).openOptionsMenu();
            break;
        case R.id.scroll_mode:
            // Cycles FollowShip, FollowMarker, Manual, with a recenter after 500 ms. If there is
            // no visible mark, FollowMarker resolves to Manual straight away, so the next press
            // selects FollowShip.
            if (scrollMode == ScrollMode.FollowShip) {
                setScrollMode(ScrollMode.FollowMarker, 500);
            } else if (scrollMode == ScrollMode.FollowMarker)
                setScrollMode(ScrollMode.Manual, 500);
            else if (scrollMode == ScrollMode.Manual)
                setScrollMode(ScrollMode.FollowShip, 500);
            break;
        case R.id.compass_scale:
            // Any mode other than MAGNETIC switches to MAGNETIC, and MAGNETIC switches to TRUE.
            CompassScaleView.HeadingMode mode = this.compassScale.getHeadingMode();
            if (mode == CompassScaleView.HeadingMode.MAGNETIC) {
                this.compassScale.setHeadingMode(CompassScaleView.HeadingMode.TRUE);
            }
            else {
                this.compassScale.setHeadingMode(CompassScaleView.HeadingMode.MAGNETIC);
            }
            DashBoard.ViewMode dashBoardMode = this.dashBoard.getViewMode();
            if (dashBoardMode == DashBoard.ViewMode.ROUTE) {
                this.dashBoard.setViewMode(DashBoard.ViewMode.ROUTE);
            }
            break;
        }
    }

    /**
     * Stops a running scroll, takes the centre-tap snapshot before quick info is shown, and
     * cancels a pending recenter without scheduling a new one. Returning false still leaves
     * onTouch to consume the event.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        if ((scroller != null) && !scroller.isFinished()) {
            if (flinging) {
                scroller.forceFinished(true);
            } else {
                scroller.abortAnimation();
            }
        }
        centerTapEnabled = navigationView.isQuickInfoVisible();
        scheduleRecenter(-1);
        downX = e.getX();
        downY = e.getY();
        return false;
    }

    /**
     * Flings start from (0,0) with negated velocities and no bounds, so the update listener turns
     * scroller offsets into chart scroll deltas. The 10 s recenter is a fallback; when the fling
     * ends, the listener replaces it with a 2 s one. A non-null scroller means the animator exists
     * too, since both are created together.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        if (!cursorActive && scroller != null) {
            scrollOriginX = 0;
            scrollOriginY = 0;
            scroller.fling(0, 0, (int) -velocityX, (int) -velocityY,
                    -Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE,
                    Integer.MAX_VALUE);
            flinging = true;
            scheduleRecenter(10000);
            scrollAnimator.start();
        }
        return false;
    }

    /**
     * While a scroll is running, a long press only stops it and returns false, so the button's
     * normal click still fires on release.
     */
    @Override
    public boolean onLongClick(View button) {
        if ((scroller != null) && !scroller.isFinished()) {
            if (flinging) {
                scroller.forceFinished(true);
            } else {
                scroller.abortAnimation();
            }
            return false;
        }
        boolean consumed = false;
        if (button == lupeMinusButton) {
            // When auto chart switching is on (the default), the long press switches to another
            // chart. When it is off, the zoom jumps to 1/8 instead.
            if (preferences.getBoolean("auto_chart_switching", true)) {
                chartView.switchChart(false);
            }
            else {
                this.chartView.setZoom(1 / 8f);
            }
            consumed = true;
        }
        if (button == lupePlusButton) {
            if (preferences.getBoolean("auto_chart_switching", true)) {
                chartView.switchChart(true);
            }
            else {
                this.chartView.setZoom(8f);
            }
            consumed = true;
        }
        if (button == scrollModeButton) {
            // Moves to the middle of the chart raster. A 4000×3000 raster, for example, gives
            // (2000,1500). A recenter follows after 2 s.
            chartView.moveTo(new ScreenPoint(chartView.getChart().rasterSize.width / 2, chartView.getChart().rasterSize.height / 2));
            scheduleRecenter(2000);
            consumed =  true;
        }
        // The long press counts as consumed even when auto switching is off and nothing happens.
        if (button == earthButton) {
            if (preferences.getBoolean("auto_chart_switching", true)) {
                chartView.toggleSwitchMode();
            }
            consumed =  true;
        }
        return consumed;
    }

    /**
     * Ignored while a pinch is in progress. A long press near the centre adds a crosshair waypoint
     * at the chart point under the screen centre, labelled with the UTC time. Anywhere else it
     * opens the navigation view's context menu.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        scheduleRecenter(-1);
        if (!scaleDetector.isInProgress()) {
            if (centerTapEnabled && isNearCenter(e)) {
                GpsPosition wpPos = new GpsPosition(chartView.getChart().pixelToLatLon(chartView.getmidScreenPosition()));
                Bundle extras = new Bundle();
                extras.putString("Description", "Auto Way Point");
                extras.putString("Comment", "at " + timeFormat.format(new Date(System.currentTimeMillis())));
                extras.putString("Label", "WP-" + timeFormat.format(new Date(System.currentTimeMillis())));
                extras.putString("Symbol", "Cross Hairs");
                wpPos.setExtras(extras);
                wayPointsView.addWayPoint(wpPos);
            }
            else {
                ((Activity)navigationView.getContext()).openContextMenu(navigationView);
            }
        }
    }

    /**
     * When a cursor is active, the pinch is anchored on the cursor and its pending commit is
     * dropped. Otherwise it is anchored on the fingers' focal point.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Waypoint p;
        if (cursorActive) {
            handler.removeCallbacks(cursorAction);
            p = activeTarget.getCursorPosition();
        }
        else {
            p = new Waypoint(detector.getFocusX(), detector.getFocusY());
        }
        chartView.pinchScale(detector.getScaleFactor(), p);
        return false;
    }

    /**
     * Returning true tells the detector to keep reporting this pinch.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Waypoint p = cursorActive ? activeTarget.getCursorPosition()
                : new Waypoint(detector.getFocusX(), detector.getFocusY());
        chartView.beginPinch(detector.getScaleFactor(), p);
        return true;
    }

    /**
     * Applies the final scale factor with the same anchor rule onScale uses.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        Waypoint p;
        if (cursorActive) {
            handler.removeCallbacks(cursorAction);
            p = activeTarget.getCursorPosition();
        }
        else {
            p = new Waypoint(detector.getFocusX(), detector.getFocusY());
        }
        chartView.applyPinch(detector.getScaleFactor(), p);
    }

    /**
     * Set by any scroll or fling, meaning the finger has moved. onTouch checks it on ACTION_UP to
     * repost a cursor commit or schedule a recenter, and the animator uses it to tell a fling from
     * a recenter.
     */
    boolean flinging = false;

    /**
     * With an active cursor, drags move the cursor instead of the chart and hold back its commit.
     * Chart panning is skipped while a pinch is running.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        flinging = true;
        if (cursorActive) {
            activeTarget.moveCursor(distanceX, distanceY);
            handler.removeCallbacks(cursorAction);
        } else if (!scaleDetector.isInProgress()) {
            chartView.scrollBy(distanceX, distanceY);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Schedules a recenter in 2 s and hides vessel data. In Display, Off or Follow mode, a centre
     * tap places the mark at the centre; any other tap offers the touch to the route and then to
     * the AIS layer. In Edit mode, a centre tap appends the chart point under the centre, and any
     * other tap starts a cursor move of a route point.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        scheduleRecenter(2000);
        vesselData.hide();
        if (routeView.getVisibility() == View.VISIBLE) {
            // An active cursor swallows taps while the route view is visible, so a tap cannot
            // start a second action.
            if (isCursorActive()) {
                return true;
            }
            switch (routeView.getOpMode()) {
            case Display:
            case Off:
            case Follow:
                if (centerTapEnabled && isNearCenter(e)) {
                    navigationView.mark.setTarget(chartView.getMidScreenOffset());
                    return true;
                }
                if (tryCursorTarget(routeView, 0)) {
                    return true;
                }
                if (tryCursorTarget(aisView, 0)) {
                    return true;
                }
                break;
            case Edit:
                if (centerTapEnabled && isNearCenter(e)) {
                    routeView.appendPoint(chartView.getChart().pixelToLatLon(chartView.getmidScreenPosition()));
                    return true;
                }
                beginCursorAction(routeView, R.id.move_routepoint);
                return true;
            }
        } else {
            if (centerTapEnabled && isNearCenter(e)) {
                navigationView.mark.setTarget(chartView.getMidScreenOffset());
                return true;
            }
            if (tryCursorTarget(aisView, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The scale detector sees every event first, and the gesture detector is skipped while a pinch
     * runs. An ACTION_UP after movement is handled here when the gesture detector does not claim
     * it. Every event is consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        scaleDetector.onTouchEvent(motionEvent);
        if (scaleDetector.isInProgress()) {
            return true;
        } else if (gestureDetector.onTouchEvent(motionEvent)) {
            return true;
        } else if ((motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
                && flinging) {
            if (cursorActive) {
                flinging = false;
                // Scrolling or pinching removed the pending commit, so lifting the finger restarts
                // the one-second countdown.
                handler.postDelayed(cursorAction, 1000);
            } else if ((scroller == null) || scroller.isFinished()) {
                flinging = false;
                scheduleRecenter(2000);
                chartView.centerOn(chartView.getmidScreenPosition());
            }
        }
        return true;
    }

    public ScrollMode getScrollMode() {
        return scrollMode;
    }

    public boolean isCursorActive() {
        return cursorActive;
    }

    public boolean isIdle() {
        return idle;
    }

    /**
     * Does not cancel a pending recenter, but in Manual mode recenterTask finds no focus and only
     * marks the controller idle.
     */
    public void setManualMode() {
        scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_manual);
        scrollMode = ScrollMode.Manual;
    }

    /**
     * Unlike beginCursorAction, this only records which target accepted the last down point. It
     * turns on no cursor mode and starts no commit timer. Any previous cursor is cleared first.
     */
    public boolean tryCursorTarget(MapCursorListener controller, int menuItemId) {
        clearCursor();
        if (controller.onTouchAction(menuItemId, new Waypoint(downX, downY))) {
            activeTarget = controller;
            return true;
        }
        return false;
    }

    /**
     * Commits a cursor edit. It turns the cursor's screen position into chart pixels and then into
     * a latitude and longitude, then performs the action for the menu item. A recenter is
     * scheduled afterwards, even when there is no target.
     */
    private class CursorAction implements Runnable {
        private int menuItemId;

        public CursorAction(int menuItemId) {
            this.menuItemId = menuItemId;
        }

        public void run() {
            if (activeTarget != null) {
                Waypoint spot = activeTarget.getCursorPosition();
                GpsPosition position = chartView.getChart().pixelToLatLon(
                        chartView.screenToChart(spot));
                // The spot and position are read first, because clearCursor sets activeTarget to
                // null.
                clearCursor();
                switch (menuItemId) {
                case R.id.move_routepoint:
                    routeView.commitEdit();
                    break;
                case R.id.insert_routepoint:
                    routeView.commitEdit();
                    break;
                case R.id.append_routepoint:
                    routeView.appendPoint(position);
                    break;
                case R.id.prepend_routepoint:
                    routeView.prependPoint(position);
                    break;
                case R.id.move_waypoint:
                    wayPointsView.persistWayPoints();
                    break;
                case R.id.set_marker:
                    navigationView.mark.setTarget(spot);
                    break;
                case R.id.set_waypoint:
                    // Opens the waypoint editor at the cursor position with request code 4, after
                    // setting editedWayPoint to null.
                    Intent intent = new Intent(MarineNavigator.getAppContext(), EditWayPoint.class);
                    intent.putExtra("Longitude", position.getLongitude());
                    intent.putExtra("Latitude", position.getLatitude());
                    ((MarineNavigator)MarineNavigator.getAppContext()).editedWayPoint = null;
                    ((MarineNavigator)MarineNavigator.getAppContext()).startActivityForResult(intent, 4);
                    break;
                }
            }
            scheduleRecenter(2000);
        }
    }

    /**
     * A null item reschedules the recenter for 2 s directly, which leaves idle and the quick info
     * unchanged. Items from groups not mapped by contextTargetFor are ignored.
     */
    public void handleMenuItem(MenuItem item) {
        if (item != null) {
            MapCursorListener target = contextTargetFor(item);
            if (target != null) {
                beginCursorAction(target, item.getItemId());
            }
        } else {
            handler.removeCallbacks(recenterTask);
            handler.postDelayed(recenterTask, 2000);
        }
    }

    /**
     * Cancels the pending commit before releasing the target, so a queued CursorAction cannot run
     * for a cursor that is already gone.
     */
    public void clearCursor() {
        cursorActive = false;
        if (cursorAction != null) {
            handler.removeCallbacks(cursorAction);
            cursorAction = null;
        }
        if (activeTarget != null) {
            activeTarget.clearCursor();
            activeTarget = null;
        }
    }

}
