/*
 * Custom view that replaces the dashboard with details of one tracked vessel: predicted position,
 * course, speed, identifier, optional name, call sign and destination, and distance and bearing
 * from the own position. update shows it and hides the dashboard, and hide reverses that; both
 * look up the dashboard in the hosting Activity. Unit and position formats are read from shared
 * preferences on every update, so changes apply on the next call.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.taldevan.marinenavigator.ais.message.PositionData;
import de.taldevan.marinenavigator.ais.message.VesselStaticData;
import de.taldevan.marinenavigator.GpsPosition;
import de.taldevan.marinenavigator2serial.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The view shown in place of the dashboard with the important
 * information about the currently selected vessel.
 */
public class VesselData extends FrameLayout {
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView speedView;
    private TextView courseView;
    private TextView timeView;
    private TextView mmsiView;
    private View vesselNameRow;
    private TextView vesselNameView;
    private View callSignRow;
    private TextView callSignView;
    private View destinationRow;
    private TextView destinationView;
    private View distanceBearingRow;
    private TextView bearingView;
    private TextView distanceView;
    private SimpleDateFormat timeFormat;
    /**
     * Theme-supplied backgrounds; alerted records which one is currently set.
     */
    private Drawable normalBackground, alertBackground;
    boolean alerted;
    private SharedPreferences preferences;

    public VesselData(Context context, AttributeSet attrs) {
        super(context, attrs);
        alerted = false;
        // Clock time for the time row, as 24-hour hours and minutes.
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the layout into this frame; the lookups below require these ids to exist in it.
        layoutInflater.inflate(R.layout.vessel_data, this);
        this.latitudeView = findViewById(R.id.ship_lat);
        this.longitudeView = findViewById(R.id.ship_lon);
        this.speedView = findViewById(R.id.ship_sog);
        this.courseView = findViewById(R.id.ship_cog);
        this.timeView = findViewById(R.id.time);
        this.mmsiView = findViewById(R.id.mmsi_value);
        this.vesselNameRow = findViewById(R.id.vessel_name);
        this.vesselNameView = findViewById(R.id.vessel_name_value);
        this.callSignRow = findViewById(R.id.call_sign);
        this.callSignView = findViewById(R.id.call_sign_value);
        this.destinationRow = findViewById(R.id.destination);
        this.destinationView = findViewById(R.id.destination_value);
        this.distanceBearingRow = findViewById(R.id.distance_bearing);
        this.bearingView = findViewById(R.id.bearing_value);
        this.distanceView = findViewById(R.id.distance_value);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();
        // resolveRefs is false, so typedValue.data is used directly as the drawable resource id;
        // the same TypedValue is reused for the second attribute.
        theme.resolveAttribute(R.attr.translucent_background_drawable, typedValue, false);
        this.normalBackground = getResources().getDrawable(typedValue.data);
        theme.resolveAttribute(R.attr.translucent_background_alert_drawable, typedValue, false);
        this.alertBackground = getResources().getDrawable(typedValue.data);

        setBackgroundDrawable(this.normalBackground);
    }

    public void hide() {
        // Assumes the context is an Activity that contains a dashboard view, as the cast and
        // lookup need.
        this.setVisibility(GONE);
        ((Activity) getContext()).findViewById(R.id.dashboard).setVisibility(VISIBLE);
    }

    public void update(VesselTrack track, GpsPosition own, boolean alert) {
        // The first update after hide swaps the dashboard out for this view.
        if (getVisibility() != VISIBLE) {
            ((Activity) getContext()).findViewById(R.id.dashboard).setVisibility(GONE);
            this.setVisibility(VISIBLE);
        }

        // The background changes only on a transition between alert and normal, so repeated
        // updates in the same state leave it untouched.
        if (!alert && this.alerted) {
            this.setBackgroundDrawable(this.normalBackground);
        } else if (alert && !this.alerted) {
            this.setBackgroundDrawable(this.alertBackground);
        }

        this.alerted = alert;

        PositionData position = track.getPositionReport();
        // The preference is stored as a string and parsed here; a non-numeric value would throw
        // NumberFormatException.
        int format = Integer.parseInt(preferences.getString("position_format", "0"));

        // Shows the dead-reckoned position rather than the last report; requires a track with at
        // least one stored position, since predictPosition returns null otherwise.
        GpsPosition predicted = track.predictPosition();

        latitudeView.setText(String.format(" %s", predicted.formatLatitude(format)));
        longitudeView.setText(String.format("%s", predicted.formatLongitude(format)));
        timeView.setText(timeFormat.format(new Date(System.currentTimeMillis())));
        courseView.setText(String.format("%3.1f°", position.getCourse()));
        int gpsUnitSystem = Integer.parseInt(preferences.getString("unit_systems", "0"));
        // Distance and bearing need the own position; without it the row is hidden.
        if (own != null) {
            bearingView.setText(String.format("%3.0f°", own.bearingTo(predicted)));
            float distance = own.distanceTo(predicted);
            // distanceTo gives meters; unit 1 shows km, 2 statute miles, and any other value
            // nautical miles, e.g. 3704 m shows as 2.000nm.
            switch (gpsUnitSystem) {
                default:
                    distanceView.setText(String.format("%.3fnm", distance / 1852f));
                    break;
                case 1:
                    distanceView.setText(String.format("%.3fkm", distance / 1000f));
                    break;
                case 2:
                    distanceView.setText(String.format("%.3fmi", distance / 1609.344f));
                    break;
            }
            this.distanceBearingRow.setVisibility(VISIBLE);
        } else {
            this.distanceBearingRow.setVisibility(GONE);
        }

        // Report speed is treated as knots: 10 kn shows as 18.5km/h for unit 1 (10*1852/1000 =
        // 18.52) and 11.5mph for unit 2.
        switch (gpsUnitSystem) {
            default:
                speedView.setText(String.format("%.1fkn", position.getSpeed()));
                break;
            case 1:
                speedView.setText(String.format("%.1fkm/h", (position.getSpeed() * 1852f / 1000f)));
                break;
            case 2:
                speedView.setText(String.format("%.1fmph", (position.getSpeed() * 1852f / 1609.344f)));
                break;
        }

        VesselStaticData staticData = track.getStaticData();
        // Zero-padded to nine digits, e.g. 123456 becomes 000123456.
        mmsiView.setText(String.format("%09d", position.getMmsi()));
        if (staticData != null) {
            // Each optional row is hidden when its text is empty and otherwise shown trimmed;
            // emptiness is checked before trimming, so a value of only spaces shows as a blank
            // row.
            if (staticData.getShipName().isEmpty()) {
                this.vesselNameRow.setVisibility(GONE);
            } else {
                this.vesselNameView.setText(staticData.getShipName().trim());
                this.vesselNameRow.setVisibility(VISIBLE);
            }
            if (staticData.getCallsign().isEmpty()) {
                this.callSignRow.setVisibility(GONE);
            } else {
                this.callSignView.setText(staticData.getCallsign().trim());
                this.callSignRow.setVisibility(VISIBLE);
            }
            if (staticData.getDestination().isEmpty()) {
                this.destinationRow.setVisibility(GONE);
            } else {
                this.destinationView.setText(staticData.getDestination().trim());
                this.destinationRow.setVisibility(VISIBLE);
            }
        } else {
            // No static data yet, so all three optional rows are hidden and values from a
            // previously shown vessel don't appear.
            this.vesselNameRow.setVisibility(GONE);
            this.callSignRow.setVisibility(GONE);
            this.destinationRow.setVisibility(GONE);
        }
    }
}
