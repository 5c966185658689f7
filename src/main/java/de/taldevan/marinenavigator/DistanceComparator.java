/*
 * Orders GPS positions by rhumb-line distance from the chart position under the screen centre,
 * fixed when the comparator is built.
 */
package de.taldevan.marinenavigator;

import java.util.Comparator;

public class DistanceComparator implements Comparator<GpsPosition> {
        GpsPosition referencePoint;

		DistanceComparator(){
			referencePoint = MarineNavigator.getChartView().getChart().pixelToLatLon(MarineNavigator.getChartView().getmidScreenPosition());
		}
        public int compare(GpsPosition left, GpsPosition right) {
            return Float.compare(referencePoint.distanceTo(left), referencePoint.distanceTo(right));
        }
    }
