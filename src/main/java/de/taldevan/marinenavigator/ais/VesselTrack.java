/*
 * Holds one vessel's latest position report, its static data and a list of its reported positions,
 * newest first, and dead-reckons a current position from the newest one. Position reports add
 * history points only when they carry a position; class B static data arrives in parts and stays
 * pending until two parts merge. Both kinds of message update the transponder class.
 */
package de.taldevan.marinenavigator.ais;

import de.taldevan.marinenavigator.ais.message.ClassA;
import de.taldevan.marinenavigator.ais.message.ClassB;
import de.taldevan.marinenavigator.ais.message.ClassBStaticData;
import de.taldevan.marinenavigator.ais.message.PositionData;
import de.taldevan.marinenavigator.ais.message.PositionReport;
import de.taldevan.marinenavigator.ais.message.StaticVoyageData;
import de.taldevan.marinenavigator.ais.message.VesselStaticData;
import de.taldevan.marinenavigator.ChartInfo;
import de.taldevan.marinenavigator.GpsPosition;
import de.taldevan.marinenavigator.ScreenPoint;

import java.util.ArrayList;

/**
 * Keeps all known data of the vessel, a history of it's past positions, and predicts its current position.
 */
public class VesselTrack {
    /**
     * Class B static data part waiting for its counterpart; null when nothing is pending.
     */
    ClassBStaticData pendingStaticData;
    protected TransponderClass transponderClass;

    public enum TransponderClass {
        CLASS_A, CLASS_B
    }

    private VesselStaticData staticData;
    private PositionData positionReport;
    /**
     * The newest position is at index 0, since each report is inserted at the front.
     */
    private ArrayList<GpsPosition> positions;

    /**
     * A track always starts from a report; if that report has no position, the track has no points
     * and predictPosition returns null.
     */
    VesselTrack(PositionData position) {
        this.pendingStaticData = null;
        this.transponderClass = TransponderClass.CLASS_A;

        this.staticData = null;
        this.positionReport = null;
        this.positions = new ArrayList<GpsPosition>();
        addPositionReport(position);
    }

    public GpsPosition predictPosition() {
        if (getLatestPosition() == null) {
            return null;
        }
        // Speed is stored in m/s and time in ms: 5.144 m/s for 60000 ms gives 308.6 m along the
        // last course.
        long elapsed = System.currentTimeMillis() - getLatestPosition().getTime();
        float metersTraveled = getLatestPosition().getSpeed() * elapsed / 1000f;
        GpsPosition predicted = getLatestPosition().destination(getLatestPosition().getBearing(), metersTraveled);
        predicted.setSpeed(getLatestPosition().getSpeed());
        predicted.setBearing(getLatestPosition().getBearing());
        return predicted;
    }

    public VesselStaticData getStaticData() {
        return staticData;
    }

    public PositionData getPositionReport() {
        return positionReport;
    }

    public GpsPosition getLatestPosition() {
        return positions.isEmpty() ? null : positions.get(0);
    }

    /**
     * Converts every stored point to screen coordinates of the given chart, keeping the
     * newest-first order.
     */
    public ArrayList<ScreenPoint> toMapItems(ChartInfo chart) {
        ArrayList<ScreenPoint> mapItems = new ArrayList<ScreenPoint>();
        for (GpsPosition pos : this.positions) {
            mapItems.add(chart.latLonToPixel(pos));
        }
        return mapItems;
    }

    public void onStaticData(VesselStaticData staticData) {
        if (staticData instanceof ClassBStaticData) {
            if (pendingStaticData != null) {
                ClassBStaticData sd = (ClassBStaticData) staticData;
                // On a successful merge the combined pending object becomes the static data;
                // otherwise the new part replaces the pending one.
                if (pendingStaticData.mergeParts(sd)) {
                    this.staticData = pendingStaticData;
                    this.pendingStaticData = null;
                } else {
                    pendingStaticData = sd;
                }
            } else {
                pendingStaticData = (ClassBStaticData) staticData;
            }
        } else if (staticData instanceof StaticVoyageData || staticData instanceof PositionReport) {
            this.staticData = staticData;
        }

        if (staticData instanceof ClassA) {
            transponderClass = TransponderClass.CLASS_A;
        } else if (staticData instanceof ClassB) {
            transponderClass = TransponderClass.CLASS_B;
        }
    }

    public void addPositionReport(PositionData position) {
        if (position.isPositionAvailable()) {
            positionReport = position;
            GpsPosition loc = new GpsPosition(positionReport.getLongitude(), positionReport.getLatitude(),
                    positionReport.getCourse());
            loc.setTime(System.currentTimeMillis());
            // Knots to m/s, e.g. 10 kn becomes 10*1852/3600 ≈ 5.144 m/s, the unit predictPosition
            // expects.
            loc.setSpeed(positionReport.getSpeed() * 1852f / 3600f);
            positions.add(0, loc);
        }

        if (position instanceof ClassA) {
            transponderClass = TransponderClass.CLASS_A;
        } else if (position instanceof ClassB) {
            transponderClass = TransponderClass.CLASS_B;
        }
    }
}
