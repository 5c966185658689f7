/*
 * Dashboard panel that turns navigation callbacks into text: course over ground, speed, and local
 * time or GPS status, plus bearing, distance and ETA to a mark and along a route. The fields come
 * from an inflated layout. Each callback reads the heading mode and unit system from default
 * shared preferences when it runs, so a preference change shows on the next update without
 * rebuilding the view. The time slot is shared: position updates put the clock there, while GPS
 * on/off and status callbacks with no satellite in the fix replace it with status text until the
 * next position arrives. The mark and route blocks are shown or hidden by whether a bearing type
 * is passed.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DashboardSimpleView extends FrameLayout implements NavigationListener {

    private TextView cogText, sogText, sogUnitText, timeValueText, timeUnitText, timeLabelText,
                     brgText, disText, disUnitText, markerEtaText, brgRteText,
                     totalText, totalUnitText, etaText;

    private LinearLayout bearingLayout, routeLayout;

    /**
     * Used for the clock, the mark ETA and the route ETA alike; it prints 24-hour local time in
     * the default time zone.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Read on every callback rather than cached values, so settings changes take effect on the
     * next update.
     */
    private SharedPreferences prefs;

    public DashboardSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dash_board_simple, this);

        cogText = (TextView) findViewById(R.id.cogValue);
        sogText = (TextView) findViewById(R.id.sogValue);
        sogUnitText = (TextView) findViewById(R.id.sogUnit);
        timeValueText = (TextView) findViewById(R.id.timeValue);
        timeUnitText = (TextView) findViewById(R.id.timeUnit);
        timeLabelText = (TextView) findViewById(R.id.time);
        bearingLayout = (LinearLayout) findViewById(R.id.bearing);
        brgText = (TextView) findViewById(R.id.brgValue);
        disText = (TextView) findViewById(R.id.disValue);
        disUnitText = (TextView) findViewById(R.id.disUnit);
        markerEtaText = (TextView) findViewById(R.id.markerEtaValue);
        routeLayout = (LinearLayout) findViewById(R.id.route);
        brgRteText = (TextView) findViewById(R.id.brgRteValue);
        totalText = (TextView) findViewById(R.id.totalValue);
        totalUnitText = (TextView) findViewById(R.id.totalUnit);
        etaText = (TextView) findViewById(R.id.etaValue);

        // Shows the current time at construction; the route block stays hidden until
        // onRouteChanged receives a non-null bearing type.
        timeValueText.setText(timeFormat.format(new Date(System.currentTimeMillis())));
        routeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onPositionChanged(GpsPosition position, float declination) {
        if (position != null) {
            if (position.hasBearing()) {
                // Magnetic is the default when HeadingMode is unset; any other stored name keeps
                // the GPS bearing unchanged.
                boolean magnetic = prefs.getString(
                        "HeadingMode",
                        CompassScaleView.HeadingMode.MAGNETIC.name()).equals(
                        CompassScaleView.HeadingMode.MAGNETIC.name());
                float course = position.getBearing();
                // Example: bearing 5.0 with declination 12.0 gives -7.0, which rounds to -7 and
                // wraps to (-7 + 360) % 360 = 353.
                if (magnetic) course -= declination;
                course = Math.round(course);
                cogText.setText(String.format("%3d", ((int) course + 360) % 360));
            }
            if (position.hasSpeed()) {
                // unit_systems is stored as a string: 1 is metric, 2 is imperial, and 0 or any
                // other integer falls back to nautical; a non-integer value makes parseInt throw
                // NumberFormatException.
                switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
                    case 1:
                        // Speed is in metres per second; 3.6 converts to km/h, so 5 m/s shows as
                        // 18.0.
                        sogText.setText(String.format("%.1f", (double) position.getSpeed() * 3.6));
                        sogUnitText.setText("km/h");
                        break;
                    case 2:
                        // Example: 5 m/s * 3600 / 1609.344 = 11.18, shown as 11.2 mph.
                        sogText.setText(String.format("%.1f", position.getSpeed() * 3600.0f / 1609.344f));
                        sogUnitText.setText("mph");
                        break;
                    // Placing default before case 0 sends unknown unit codes to the knots branch.
                    default:
                    case 0:
                        // Example: 5 m/s * 3600 / 1852 = 9.72, shown as 9.7 kn.
                        sogText.setText(String.format("%.1f", (position.getSpeed() * 3600.0f / 1852.0f)));
                        sogUnitText.setText("kn");
                        break;
                }
            }
            // Restores the clock in the time slot, replacing any status text written by the GPS
            // callbacks.
            timeValueText.setText(timeFormat.format(new Date(System.currentTimeMillis())));
            timeUnitText.setText("loc");
            timeLabelText.setText("TIME");
        }
    }

    @Override
    public void onGpsDisabled(String status) {
        // With GPS off, the status string takes the time slot, course and speed are blanked, and
        // the mark block is hidden; the route block keeps its last state.
        timeValueText.setText(status);
        timeUnitText.setText("GPS");
        timeLabelText.setText("STAT");
        cogText.setText("---");
        sogText.setText("--.-");
        bearingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onGpsEnabled(String status) {
        // Shows the same display as the disabled case; the status text stays until a position
        // update restores the clock.
        timeValueText.setText(status);
        timeUnitText.setText("GPS");
        timeLabelText.setText("STAT");
        cogText.setText("---");
        sogText.setText("--.-");
        bearingLayout.setVisibility(View.GONE);
    }

    /**
     * distance is in metres and eta in epoch seconds. A null bearingType hides the route block.
     */
    @Override
    public void onRouteChanged(GpsPosition gpsPosition, float toWaypoint, float declination,
                               float distance, String bearingType, long eta) {
        if (bearingType != null) {
            boolean magnetic = prefs.getString(
                    "HeadingMode",
                    CompassScaleView.HeadingMode.MAGNETIC.name()).equals(
                    CompassScaleView.HeadingMode.MAGNETIC.name());
            // Same magnetic correction and wrap as course over ground: toWaypoint 2.4 with
            // declination 3.0 gives -0.6, which rounds to -1 and wraps to 359.
            float b = toWaypoint;
            if (magnetic) b -= declination;
            b = Math.round(b);
            b = ((int) b + 360) % 360;
            brgRteText.setText(String.format("%3d", (int) b));

            float d;
            switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
                case 1:
                    d = distance / 1000.0f;
                    totalUnitText.setText("km");
                    break;
                case 2:
                    d = distance / 1609.344f;
                    totalUnitText.setText("mi");
                    break;
                default:
                case 0:
                    // distance is in metres; 3704 m gives 2.000 nm here, or 3.704 km in the metric
                    // branch.
                    d = distance / 1852.0f;
                    totalUnitText.setText("nm");
                    break;
            }
            // Fewer decimals as the value grows keep the field at five characters: 3.21 gives
            // 3.210, 42.7 gives 42.70, 512.3 gives 512.3, and 2345.6 gives a padded 2346.
            if (d < 10)
                totalText.setText(String.format("%5.3f", d));
            else if (d < 100)
                totalText.setText(String.format("%5.2f", d));
            else if (d < 1000)
                totalText.setText(String.format("%5.1f", d));
            else
                totalText.setText(String.format("%5.0f", d));

            // A negative eta means none is known; otherwise seconds are multiplied by 1000 because
            // Date counts milliseconds.
            String eta_s = (eta < 0) ? "--:--" :
                    timeFormat.format(new Date(eta * 1000));
            etaText.setText(eta_s);

            routeLayout.setVisibility(View.VISIBLE);
        } else {
            routeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMarkRouteChanged(float toWaypoint, float declination, float distance, long eta, String bearingType) {
        // Mirrors onRouteChanged but fills the mark block's bearing, distance and ETA fields and
        // toggles bearingLayout instead of the route block.
        if (bearingType != null) {
            boolean magnetic = prefs.getString(
                    "HeadingMode",
                    CompassScaleView.HeadingMode.MAGNETIC.name()).equals(
                    CompassScaleView.HeadingMode.MAGNETIC.name());
            float b = toWaypoint;
            if (magnetic) b -= declination;
            b = Math.round(b);
            b = ((int) b + 360) % 360;
            brgText.setText(String.format("%3d", (int) b));

            float d;
            switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
                case 1:
                    d = distance / 1000.0f;
                    disUnitText.setText("km");
                    break;
                case 2:
                    d = distance / 1609.344f;
                    disUnitText.setText("mi");
                    break;
                default:
                case 0:
                    d = distance / 1852.0f;
                    disUnitText.setText("nm");
                    break;
            }
            if (d < 10)
                disText.setText(String.format("%5.3f", d));
            else if (d < 100)
                disText.setText(String.format("%5.2f", d));
            else if (d < 1000)
                disText.setText(String.format("%5.1f", d));
            else
                disText.setText(String.format("%5.0f", d));

            if (eta < 0)
                markerEtaText.setText("--:--");
            else
                markerEtaText.setText(timeFormat.format(new Date(eta * 1000)));

            bearingLayout.setVisibility(View.VISIBLE);
        } else {
            bearingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMarkPosition(GpsPosition gpsPosition) {
    }

    @Override
    public void setGpsStatus(GpsStatus status) {
        if (status != null) {
            // s counts satellites with a positive signal-to-noise ratio, and f counts those among
            // them used in the fix; a satellite with no signal is not counted even if flagged as
            // used.
            int s = 0, f = 0;

            for (GpsSatellite satellite : status.getSatellites()) {
                if (satellite.getSnr() > 0) {
                    s++;
                    if (satellite.usedInFix()) f++;
                }
            }

            // Status text replaces the clock only when no satellite is in the fix; 7 heard and 0
            // used shows " 7/0". With a fix, the display is left to position updates.
            if (f == 0) {
                timeValueText.setText(String.format("%2d/%d", s, f));
                timeUnitText.setText("view");
                timeLabelText.setText("used");
                cogText.setText("---");
                sogText.setText("--.-");
                bearingLayout.setVisibility(View.GONE);
            }
        }
    }
}
