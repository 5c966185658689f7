/*
 * Sorts charts by how far each raster's centre pixel lies from the position under the chart view's
 * screen centre, nearest first. The constructor captures that reference position once, and each
 * compare call measures both charts against it.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.location.LocationManager;

import java.util.Comparator;

/**
 * 
 * The function used to compare the distance between two BSB charts to the map centre
 * 
 *
 */

public class ChartDistanceComparator
	implements Comparator<ChartInfo>
{
	/**
	 * Without a chart view or chart, this is a new GPS-provider position rather than a map
	 * location.
	 */
	GpsPosition	center;

	ChartDistanceComparator()
	{
		ChartView chartView = MarineNavigator.getChartView();
		if (chartView != null)
		{
			ScreenPoint screenPosition = chartView.getmidScreenPosition();
			ChartInfo chart = chartView.getChart();
			if (chart != null)
			{
				center = chart.pixelToLatLon(screenPosition);
			}
			else
			{
				center = new GpsPosition(LocationManager.GPS_PROVIDER);
			}
		}
		else
		{
			center = new GpsPosition(LocationManager.GPS_PROVIDER);
		}
	}

	/**
	 * Plain squared degree difference without cosine scaling, e.g. deltaLat 3 and deltaLong 4 give
	 * 25; invalid charts get MAX_VALUE, so they sort last and tie with each other.
	 */
	private double distanceSq(ChartInfo chart)
	{
		if (chart.valid)
		{
			CursorState size = chart.rasterSize;
			Location chartCenter = chart.pixelToLatLon(new ScreenPoint(size.width / 2, size.height / 2));
			double deltaLat = chartCenter.getLatitude() - center.getLatitude();
			double deltaLong = chartCenter.getLongitude() - center.getLongitude();
			return deltaLat * deltaLat + deltaLong * deltaLong;
		}
		else
		{
			// Return max value if chart is invalid
			return Double.MAX_VALUE;
		}
	}

	@Override
	public int compare(ChartInfo left, ChartInfo right)
	{
		double leftDist = distanceSq(left);
		double rightDist = distanceSq(right);
		return Double.compare(leftDist, rightDist);
	}
}
