/*
 * Hosts one of three children, the simple view, the GPS view or the route-point list, and switches
 * between them on horizontal swipes. Navigation updates go to the current NavigationListener and
 * are also cached in fields, so setViewMode can replay ship position, mark, mark route and route
 * state into whichever listener becomes active. GPS on or off state and the latest status are
 * tracked the same way. When no status has arrived since the last toggle, the newly shown view
 * gets the provider status from LocationDispatcher instead.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DashBoard extends FrameLayout
{
	public static enum ViewMode { GPS, SIMPLE, ROUTE };
	private ViewMode viewMode = ViewMode.SIMPLE;
	/**
	 * Set by setGpsEnabled and setGpsDisabled, and used by setViewMode to choose which GPS
	 * callback to replay.
	 */
	private boolean gpsMode = false;
	private DashboardSimpleView simpleView;
	private GpsDashboardView gpsView;
	private Context context;
	private RoutePointListView routeListView;
	private float touchDownX;
	private float touchDownY;
	private boolean swipeStarted;
	private float density;
	/**
	 * This is null while ROUTE is shown. The update methods then return without storing anything,
	 * so values arriving meanwhile are not replayed later; only the route's state is stored.
	 */
	private NavigationListener activeView;
	
	/**
	 * This is needed to cache these values for mode changes.
	 */
	private float markBearing;
	private float markDeclination;
	private float markDistance;
	private long markEta;
	private String markBearingType;
	private GpsPosition routePosition;
	private float routeBearing;
	private float routeDeclination;
	private float routeTotalDistance;
	private String routeBearingType;
	private long routeEta;
	private boolean routeActive;
	private GpsStatus gpsStatus;
	private GpsPosition markPosition;
	private GpsPosition shipPosition;
	private float declination;
	
	public DashBoard(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		gpsView = new GpsDashboardView(context, attrs);
		simpleView = new DashboardSimpleView(context, attrs);
		routeListView = new RoutePointListView(context, attrs);
		activeView = simpleView;
		// Starts on the simple view, matching the initial viewMode.
		addView((View)activeView);
		density = getResources().getDisplayMetrics().density;
	}
	
	public void setGpsDisabled(String status)
	{
		if (activeView != null)
		{
			gpsMode = false;
			// Clearing the status makes a later mode change ask LocationDispatcher for the
			// provider status instead of replaying a status from before the toggle.
			gpsStatus = null;
			activeView.onGpsDisabled(status);
		}
	}
	
	public void setGpsEnabled(String status)
	{
		if (activeView != null)
		{
			gpsMode = true;
			gpsStatus = null;
			activeView.onGpsEnabled(status);
		}
	}
	
	/**
	 * A null bearingType sends zeros to the view but leaves the stored values unchanged.
	 */
	public void updateMarkRoute(float bearing, float declination, float distance, long eta, String bearingType)
	{
		if (activeView != null)
		{
			if (bearingType != null)
			{
				markBearing = bearing;
				markDeclination = declination;
				markDistance = distance;
				markBearingType = bearingType;
				markEta = eta;
				activeView.onMarkRouteChanged(bearing, declination, distance, eta, bearingType);
			}
			else
			{
				activeView.onMarkRouteChanged(0, 0, 0, eta, bearingType);
			}
		}
	}
	
	public void updateRoute(GpsPosition position, float bearing, float declination, float legDistance, String bearingType, float totalDistance, long eta)
	{
		// Stored also while ROUTE is shown, so the view swiped back to shows the route's present state.
		if (bearingType != null)
		{
			routeActive = true;
			routePosition = position;
			routeBearing = bearing;
			routeDeclination = declination;
			routeBearingType = bearingType;
			routeTotalDistance = totalDistance;
			routeEta = eta;
			if (activeView != null)
				activeView.onRouteChanged(position, bearing, declination, totalDistance, bearingType, eta);
		}
		else
		{
			routeActive = false;
			routeBearingType = null;
			if (activeView != null)
				activeView.onRouteChanged(null, 0, 0, 0, null, 0);
		}
	}
	
	public void swipeView(boolean toRight)
	{
		ViewMode newViewMode;
		
		switch (viewMode)
		{
			case SIMPLE:
				newViewMode = toRight ? ViewMode.GPS : ViewMode.ROUTE;
				break;
			case GPS:
				newViewMode = toRight ? ViewMode.ROUTE : ViewMode.SIMPLE;
				break;
			case ROUTE:
				newViewMode = toRight ? ViewMode.SIMPLE : ViewMode.GPS;
				break;
			default:
				newViewMode = ViewMode.SIMPLE;
				break;
		}
		
		if (newViewMode == ViewMode.ROUTE && routeListView.getRoutePointCount() == 0)
		{
			// ROUTE is skipped when it has no points by moving one step further the same way: from
			// SIMPLE going left lands on GPS, and from GPS going right lands on SIMPLE.
			newViewMode = toRight ? ViewMode.SIMPLE : ViewMode.GPS;
		}
		
		setViewMode(newViewMode);
	}
	
	public RoutePointListView getDashBoardRoute()
	{
		return routeListView;
	}
	
	public ViewMode getViewMode()
	{
		return viewMode;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Watches every gesture over the children for swipes, but returns false so the children
		// still receive the touches.
		onTouchEvent(event);
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Masking the action with 0xf yields the plain DOWN and MOVE codes even when pointer-index
		// bits are set.
		switch (event.getAction() & 0xf)
		{
			case MotionEvent.ACTION_DOWN:
				touchDownX = event.getX();
				touchDownY = event.getY();
				swipeStarted = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// A swipe needs more horizontal than vertical travel and more than 10 dp, which is
				// 20 px at density 2. swipeStarted allows one switch per gesture, until the next
				// DOWN.
				if (!swipeStarted && Math.abs(touchDownX - event.getX()) > Math.abs(touchDownY - event.getY()))
				{
					if (Math.abs(touchDownX - event.getX()) > 10 * density)
					{
						// A finger moving left makes toRight true.
						swipeView(touchDownX - event.getX() > 0);
						swipeStarted = true;
					}
				}
				
				break;
		}
		
		// Returning true keeps the MOVE events of the gesture coming.
		return true;
	}

	public void setGpsStatus(GpsStatus gpsStatus)
	{
		if (activeView != null)
		{
			this.gpsStatus = gpsStatus;
			activeView.setGpsStatus(gpsStatus);
		}
	}
	
	public void setMarkPosition(GpsPosition markPosition)
	{
		// While a route is active the mark position is neither stored nor forwarded.
		if (activeView != null && !routeActive)
		{
			this.markPosition = markPosition;
			activeView.setMarkPosition(markPosition);
		}
	}
	
	public void setRouteHeader(RouteView routeView)
	{
		// Builds a fresh list with the one-argument constructor, and swaps it in at once if ROUTE
		// is showing.
		routeListView = new RoutePointListView(context);
		
		if (routeView != null)
		{
			routeListView.setRouteView(routeView);
		}
		
		if (viewMode == ViewMode.ROUTE)
		{
			removeAllViews();
			addView(routeListView);
		}
	}
	
	public void setShipPosition(GpsPosition pos)
	{
		if (activeView != null)
		{
			shipPosition = pos;
			// Declination comes from the geomagnetic model at the current time, with altitude 0
			// when the fix has none. pos must not be null.
			GeomagneticField geomagneticField = new GeomagneticField((float) pos.getLatitude(), (float) pos.getLongitude(), pos.hasAltitude() ? (float) pos.getAltitude() : 0.0f, System.currentTimeMillis());
			declination = geomagneticField.getDeclination();
			activeView.onPositionChanged(pos, declination);
		}
	}
	
	public void setViewMode(ViewMode viewMode)
	{
		switch (viewMode)
		{
			case GPS:
				this.viewMode = ViewMode.GPS;
				activeView = gpsView;
				
				if (gpsMode)
				{
					if (gpsStatus != null)
					{
						activeView.setGpsStatus(gpsStatus);
					}
					else
					{
						// No status has arrived since GPS was enabled, so the provider's current
						// status is used.
						activeView.onGpsEnabled(LocationDispatcher.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
					}
				}
				else
				{
					activeView.onGpsDisabled(LocationDispatcher.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
				}
				
				// Replays the cached values, which are still null or zero if no update has arrived
				// yet.
				activeView.onPositionChanged(shipPosition, declination);
				activeView.setMarkPosition(markPosition);
				activeView.onMarkRouteChanged(markBearing, markDeclination, markDistance, markEta, markBearingType);
				activeView.onRouteChanged(routePosition, routeBearing, routeDeclination, routeTotalDistance, routeBearingType, routeEta);
				removeAllViews();
				addView(gpsView);
				break;
			case SIMPLE:
				this.viewMode = ViewMode.SIMPLE;
				activeView = simpleView;
				
				if (gpsMode)
				{
					if (gpsStatus != null)
					{
						activeView.setGpsStatus(gpsStatus);
					}
					else
					{
						activeView.onGpsEnabled(LocationDispatcher.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
					}
				}
				else
				{
					activeView.onGpsDisabled(LocationDispatcher.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
				}
				
				activeView.onPositionChanged(shipPosition, declination);
				activeView.setMarkPosition(markPosition);
				activeView.onMarkRouteChanged(markBearing, markDeclination, markDistance, markEta, markBearingType);
				activeView.onRouteChanged(routePosition, routeBearing, routeDeclination, routeTotalDistance, routeBearingType, routeEta);
				removeAllViews();
				addView(simpleView);
				break;
			case ROUTE:
				this.viewMode = ViewMode.ROUTE;
				// Refreshes the route points before the list is shown.
				routeListView.updateRoutePoints();
				activeView = null;
				removeAllViews();
				addView(routeListView);
				break;
		}
		
		if (activeView != null)
		{
			((View) activeView).invalidate();
		}
	}
}
