/*
 * Scrollable table of route legs backed by a RouteView's LegStats list, with a header row and one
 * highlighted focus row. setRouteView must run before the other public methods, because it creates
 * the adapter they use and resolves the two row backgrounds. Tapping a row moves the route view's
 * cursor to that leg and moves the application's map to the cursor waypoint. The
 * scroll_route_table_header preference decides whether the header scrolls as the list's first row
 * or stays fixed above it, which shifts list positions by one. Course, distance and ETA are
 * formatted from current preferences each time a row is drawn.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RoutePointListView extends FrameLayout {
    private Context context;
    private RouteView routeView;
    private RoutePointAdapter adapter = null;
    private int defaultBackground, highlightBackground;
    private SharedPreferences prefs;
    public ListView listView;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    public RoutePointListView(Context context) {
        super (context);
        this.context = context;
        initView();
    }

    public RoutePointListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.dash_board_route, this);

        listView = (ListView) findViewById(R.id.list_view);
        // When the preference is false (the default), the header is added as a list header and
        // scrolls with the rows. When it is true, the header is inserted as the first child of the
        // surrounding layout and stays fixed.
        if (!prefs.getBoolean("scroll_route_table_header", false)) {
            listView.addHeaderView(inflater.inflate(R.layout.list_route_point, listView, false));
        } else {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linear_layout);
            linearLayout.addView(inflater.inflate(R.layout.list_route_point, linearLayout, false), 0);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // the header row occupies position 0 when it scrolls with the list
                if (!prefs.getBoolean("scroll_route_table_header", false)) position--;
                // A tap on the scrolling header becomes -1 and is ignored.
                if (position >= 0) {
                    setFocus(position);
                    // The cursor is set before it is read, so the map moves to the tapped leg's
                    // waypoint; if getCursorPosition returns null, only the highlight and cursor
                    // change.
                    routeView.setCursor(position);
                    Waypoint wp = routeView.getCursorPosition();
                    if (wp != null)
                        ((MarineNavigator) MarineNavigator.getAppContext()).moveMapTo(
                                ((MarineNavigator) MarineNavigator.getAppContext()).convertToGeo(wp));
                }
            }
        });
    }

    public void setRouteView(RouteView routeView) {
        this.routeView = routeView;
        // The adapter is built on routeView.legStats itself, so changes to that list appear after
        // updateRoutePoints.
        adapter = new RoutePointAdapter(context, R.id.route_point_index, routeView.legStats);
        listView.setAdapter(adapter);

        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs false, the attribute's raw data is kept; getView then uses it as a
        // drawable resource id.
        theme.resolveAttribute(R.attr.translucent_background_drawable, typedValue, false);
        defaultBackground = typedValue.data;
        theme.resolveAttribute(R.attr.translucent_background_highlight_drawable, typedValue, false);
        highlightBackground = typedValue.data;
    }

    public int getRoutePointCount() {
        // Counts legs only; the header is not part of the adapter.
        return adapter.getCount();
    }

    public boolean updateRoutePoints() {
        // Redraws rows from the shared list and reports whether any leg remains, so it returns
        // false once the route is empty.
        adapter.notifyDataSetChanged();
        return adapter.getCount() != 0;
    }

    /**
     * i is a route point index, not counting a scrolling header; that row is highlighted and
     * scrolled into view (one list position further down when the header scrolls with the rows).
     */
    public void setFocus(int i) {
        // focusIndex is compared with adapter positions in getView, and those do not include the
        // header.
        adapter.focusIndex = i;
        adapter.notifyDataSetChanged();
        listView.setSelection(prefs.getBoolean("scroll_route_table_header", false) ? i : i + 1);
    }

    private class RoutePointAdapter extends ArrayAdapter<RouteView.LegStats> {
        private Context context;
        public ArrayList<RouteView.LegStats> points;
        /**
         * -1 highlights nothing, since no row position equals it.
         */
        public int focusIndex = -1;

        public RoutePointAdapter(Context context, int textViewResourceId, ArrayList<RouteView.LegStats> items) {
            super(context, textViewResourceId, items);
            this.points = items;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; when the leg is not null, every field and the background
            // are rewritten below.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_route_point, null);
            }
            RouteView.LegStats s = points.get(position);
            if (s != null) {
                TextView indexText = (TextView) v.findViewById(R.id.route_point_index);
                TextView courseText = (TextView) v.findViewById(R.id.route_point_course);
                TextView distanceText = (TextView) v.findViewById(R.id.route_point_distance);
                TextView totalText = (TextView) v.findViewById(R.id.route_point_total);
                TextView etaText = (TextView) v.findViewById(R.id.route_point_eta);

                if (indexText != null)
                    indexText.setText(String.format("%3d", s.index));
                if (courseText != null) {
                    boolean magnetic = prefs.getString(
                            "HeadingMode",
                            CompassScaleView.HeadingMode.MAGNETIC.name()).equals(
                            CompassScaleView.HeadingMode.MAGNETIC.name());
                    float course = s.bearing;
                    // Same magnetic conversion as the dashboard, using the declination stored with
                    // this leg.
                    if (magnetic) course -= s.declination;
                    course = Math.round(course);
                    courseText.setText(String.format("%3d", ((int) course + 360) % 360));
                }
                // unitScaler is metres per display unit, and the thresholds are compared in
                // metres. Example: 20000 m in nautical mode is below 100 * 1852 = 185200, so it
                // prints 20000 / 1852 as 10.80.
                float unitScaler;
                switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
                    default:
                    case 0: unitScaler = 1852.0f; break;
                    case 1: unitScaler = 1000.0f; break;
                    case 2: unitScaler = 1609.344f; break;
                }
                if (distanceText != null) {
                    if (s.legDistance < 10 * unitScaler)
                        distanceText.setText(String.format("%5.3f", s.legDistance / unitScaler));
                    else if (s.legDistance < 100 * unitScaler)
                        distanceText.setText(String.format("%5.2f", s.legDistance / unitScaler));
                    else if (s.legDistance < 1000 * unitScaler)
                        distanceText.setText(String.format("%5.1f", s.legDistance / unitScaler));
                    else
                        distanceText.setText(String.format("%5.0f", s.legDistance / unitScaler));
                }
                if (totalText != null) {
                    if (s.totalDistance < 10 * unitScaler)
                        totalText.setText(String.format("%5.3f", s.totalDistance / unitScaler));
                    else if (s.totalDistance < 100 * unitScaler)
                        totalText.setText(String.format("%5.2f", s.totalDistance / unitScaler));
                    else if (s.totalDistance < 1000 * unitScaler)
                        totalText.setText(String.format("%5.1f", s.totalDistance / unitScaler));
                    else
                        totalText.setText(String.format("%5.0f", s.totalDistance / unitScaler));
                }
                if (etaText != null) {
                    // The time string already formatted is passed as the format string; it holds
                    // only digits, dashes and a colon, so it prints unchanged.
                    etaText.setText(String.format(
                            s.eta >= 0 ? timeFormat.format(new Date(s.eta * 1000)) : "--:--"));
                }
                // Both branches set a background because a recycled row may still carry the
                // highlight from another position.
                if (position == focusIndex)
                    v.setBackgroundDrawable(getResources().getDrawable(highlightBackground));
                else
                    v.setBackgroundDrawable(getResources().getDrawable(defaultBackground));
            }
            return v;
        }
    }
}
