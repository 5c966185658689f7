/*
 * Tracks nearby vessels from AIS messages and checks each one against the own ship's GPS fix for
 * collision risk, feeding the outcome to an AisView. While the fragment is resumed and the
 * ais_on_off preference is set, it binds AisService and receives messages in onMessage. onMessage
 * files position and static data into per-MMSI VesselTrack entries and schedules a redraw. Fixes
 * arrive through LocationDispatcher in onLocationChanged, which tests each recent track with a
 * course-intersection method and a closest-approach method, collects the hits in collisionResults
 * and focuses the nearest vessel. The distance thresholds are read by loadSettings in
 * onActivityCreated and stay 0 until then. A demo mode stops processing after 100 messages.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;

import de.taldevan.marinenavigator.ChartView;
import de.taldevan.marinenavigator.GpsPosition;
import de.taldevan.marinenavigator.LocationDispatcher;
import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.PlanarPoint;
import de.taldevan.marinenavigator.ScreenPoint;
import de.taldevan.marinenavigator.ais.message.AisMessage;
import de.taldevan.marinenavigator.ais.message.PositionData;
import de.taldevan.marinenavigator.ais.message.VesselStaticData;
import de.taldevan.marinenavigator2serial.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AisFragment extends Fragment implements AisService.MessageListener, LocationListener {

    protected GpsPosition ownShip;
    /**
     * Keyed by MMSI; a track is created only by a position report that has a position, and in this
     * class entries are removed only when the demo expires.
     */
    protected final HashMap<Integer, VesselTrack> targets = new HashMap<>();
    /**
     * The range below which computeCollisionPair reports a risk, compared with distanceTo results.
     */
    protected int safeApproachDistance;
    /**
     * Rebuilt on each fix; it holds CourseIntersection and CollisionPair entries, possibly both
     * for the same vessel.
     */
    protected final ArrayList<CollisionResult> collisionResults = new ArrayList<>();
    /**
     * In milliseconds: a track whose latest position is older than 300000 ms (five minutes) is
     * skipped by the collision checks.
     */
    protected long maxAge = 300000;


    private int ownMmsi;
    private int collisionDetectionRange;
    private int safePassingDistance;
    /**
     * While demo mode is on, demoCounter grows by 13 per accepted message; demoExpired makes the
     * expiry steps run only once.
     */
    private boolean demoEnabled = true;
    private boolean demoExpired = false;
    private int demoCounter = 0;

    Handler handler = new Handler();
    /**
     * Reposts itself every 100 ms once started, until onDestroy removes it. onMessage removes any
     * pending run before posting, so only one chain is ever queued.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if (view != null) {
                AisView aisView = view.findViewById(R.id.ais_view);
                aisView.invalidate();
            }
            handler.postDelayed(this, 100);
        }
    };
    private AisService aisService;
    private boolean serviceBound = false;
    /**
     * On connect the fragment registers itself as the service's message listener. serviceBound is
     * set only here, so onPause unbinds only after a connection has been made.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AisService.ServiceBinder binder = (AisService.ServiceBinder) service;
            aisService = binder.getService();
            serviceBound = true;
            aisService.setListener(AisFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            aisService = null;
            serviceBound = false;
        }
    };
    private NotificationManagerCompat notificationManager;
    /**
     * The MMSI last alerted, so that repeat alerts for the same vessel post nothing until
     * clearAlert resets it to -1.
     */
    private int lastAlertTargetId = -1;

    /**
     * Cancels notification 2, the id showCollisionAlert uses, and lets the next alert fire even
     * for the same vessel.
     */
    public void clearAlert(){
        notificationManager.cancel(2);
        lastAlertTargetId= -1;
    }

    public void hideAisView(){
        getView().findViewById(R.id.ais_view).setVisibility(View.GONE);
        getView().findViewById(R.id.ais_demo_watermark).setVisibility(View.GONE);
    }

    /**
     * Draws both courses as straight lines in chart pixels and finds where they cross. The
     * crossing is returned only if it lies ahead of the own ship within collisionDetectionRange
     * and a predicted ship comes within safePassingDistance of it. Own speed is used as a divisor,
     * so the caller must pass a moving own ship.
     */
    private CourseIntersection findCourseIntersection(ChartView chartView,  GpsPosition own, GpsPosition target){
        // A nearly stationary target has no course line to cross.
        if (target.getSpeed()<0.1){
            return null;
        }
        // Parallel courses, the same or reciprocal, have no intersection.
        if ((own.getBearing()-target.getBearing()) % 180 == 0){
            return null;
        }

        PlanarPoint pixelOwn = chartView.getChart().latLonToPixel(own);
        PlanarPoint pixelTarget = chartView.getChart().latLonToPixel(new GpsPosition(target));

        ScreenPoint intersectionPoint=new ScreenPoint();
        // Each course is the pixel line y = y0 - (x - x0)/tan(bearing). Example: own at (0,0)
        // heading 90 has a very large but finite tangent, and target at (10,10) heading 0 has
        // tangent 0, so the second branch gives x = 10 and y ≈ 0.
        double bearingOwnRad = Math.PI *(own.getBearing())/180.0;
        double bearingTargetRad = Math.PI *(target.getBearing())/180.0;
        double tanOwnRad = Math.tan(bearingOwnRad);
        double tanTargetRad = Math.tan(bearingTargetRad);
        // A zero tangent (bearing 0 or 180) makes that course vertical with fixed x, where the
        // general formula would divide by zero.
        if (tanOwnRad==0){
            intersectionPoint.x = pixelOwn.x;
            intersectionPoint.y = (float) (pixelTarget.y - (pixelOwn.x-pixelTarget.x)/tanTargetRad);
        } else if (tanTargetRad==0) {
            intersectionPoint.x = pixelTarget.x;
            intersectionPoint.y = (float) (pixelOwn.y - (pixelTarget.x-pixelOwn.x)/tanOwnRad);
        } else {
            intersectionPoint.x = (float) ((-pixelTarget.y-pixelTarget.x/tanTargetRad-(-pixelOwn.y-pixelOwn.x/tanOwnRad))*tanOwnRad*tanTargetRad/(tanTargetRad-tanOwnRad) );
            intersectionPoint.y = (float) (pixelOwn.y - (intersectionPoint.x-pixelOwn.x)/tanOwnRad);
        }

        GpsPosition intersectionPosition = chartView.getChart().pixelToLatLon(intersectionPoint);

        // (diff + 540) % 360 - 180 wraps the angle difference into -180..180. A bearing of 359
        // against a course of 0 gives -1 and is kept, while a crossing more than one degree off
        // course counts as behind.
        if ( Math.abs( (own.bearingTo(intersectionPosition)-(own.getBearing())+540) % 360 - 180) > 1){
            return null; // intersection point is behind us
        }

        float distanceOwn2Intersection = own.distanceTo(intersectionPosition);
        if (distanceOwn2Intersection>collisionDetectionRange){
            return null;
        }

        float distanceTarget2Intersection = target.distanceTo(intersectionPosition);
        boolean shipsAreMeetingHeadOn = false;
        // A crossing behind the target counts as head-on, and in that case own's prediction runs
        // backwards along its course.
        if ( Math.abs( (target.bearingTo(intersectionPosition)-target.getBearing()+540) % 360 - 180) > 1){
            shipsAreMeetingHeadOn=true; // intersection point is behind the target
        }

        float bearingOwnPrediction = shipsAreMeetingHeadOn ? own.getBearing()-180 : own.getBearing();
        // Each ship is projected for the time the other needs to reach the crossing: own for
        // distanceTarget/targetSpeed, target for distanceOwn/ownSpeed.
        GpsPosition ownPosition = own.destination(bearingOwnPrediction, own.getSpeed()*distanceTarget2Intersection/target.getSpeed());
        GpsPosition targetPosition = target.destination(target.getBearing(), target.getSpeed()*distanceOwn2Intersection/own.getSpeed());

        float distanceOwnPrediction2Intersection = intersectionPosition.distanceTo(ownPosition);
        float distanceTargetPrediction2Intersection = intersectionPosition.distanceTo(targetPosition);
        // For head-on cases only the target's gap counts; otherwise a risk needs either predicted
        // ship to be within safePassingDistance of the crossing.
        if (shipsAreMeetingHeadOn){
            if (distanceTargetPrediction2Intersection>safePassingDistance){
                return null;
            }
        } else   // safe passing
        if (Math.min(distanceOwnPrediction2Intersection,distanceTargetPrediction2Intersection)>safePassingDistance){
            return null;
        }

        CourseIntersection result = new CourseIntersection();
        result.intersection = intersectionPosition;
        result.ownPosition = ownPosition;
        result.targetPosition=targetPosition;
        // distance holds the target's predicted gap to the crossing.
        result.distance=distanceTargetPrediction2Intersection;
        return result;
    }

    /**
     *
     * @param own own position, heading and speed
     * @param target target position, heading and speed
     */
    private CollisionPair computeCollisionPair(GpsPosition own, GpsPosition target){
        // Equal velocities make the relative velocity zero, and with it a below, which is a
        // divisor.
        if ( own.getSpeed()==target.getSpeed() && own.getBearing()==target.getBearing()){
            return null; // both ships are on the same course with same speed
        }

        CollisionPair result = new CollisionPair();

        double safeApproachDistanceMeters = safeApproachDistance;
        double distOwn2Target = own.distanceTo(target);

        // Already inside the safe approach distance, so the current states themselves are the
        // risk.
        if (distOwn2Target < safeApproachDistanceMeters){
            result.ownState=own;
            result.targetState=target;
            return result;
        }

        // 90 minus the compass bearing gives a math angle, so x points east and y north; D is the
        // target's offset from own.
        double bearingRad = Math.PI*(90.0-own.bearingTo(target))/180.0;
        double Dx = distOwn2Target*Math.cos(bearingRad);
        double Dy = distOwn2Target*Math.sin(bearingRad);

        // d is the target's velocity minus own's, in the same east/north axes.
        double dx = target.getSpeed()*Math.cos(Math.PI*(90.0f-target.getBearing())/180.0f)-own.getSpeed()*Math.cos(Math.PI*(90.0f-own.getBearing())/180.0f );
        double dy = target.getSpeed()*Math.sin(Math.PI*(90.0f-target.getBearing())/180.0f)-own.getSpeed()*Math.sin(Math.PI*(90.0f-own.getBearing())/180.0f) ;

        // The range at time t is |D + d·t|. Setting it equal to R gives a·t² + 2b·t + |D|² - R² =
        // 0, and discr is the quarter-discriminant of that equation, written as R²·a minus the
        // squared cross product. A negative value means the ships never get that close.
        double a  = dx*dx+dy*dy;
        double b  = dx*Dx+dy*Dy;

        double discr = safeApproachDistanceMeters*a*safeApproachDistanceMeters-Math.pow(Dx*dy-Dy*dx, 2.0);
        if ( discr<0 ){
            return null;
        }
        // The smaller root is the first moment the range drops to R. Example: target 1000 ahead on
        // a reciprocal course, both at speed 5, R = 200 gives a = 100, b = -10000, discr = 4000000
        // and t = (-2000 + 10000)/100 = 80.
        double t = (-Math.sqrt(discr) - b) / a ;

        // The ships start farther apart than R here, so a negative root puts both roots in the
        // past and the ships are separating.
        if (t<0.0) {
            return null;
        }

        // A risk farther away than the own ship covers within collisionDetectionRange is ignored.
        if (own.getSpeed()*t> collisionDetectionRange){
            return null;
        }

        float time = (float) t;
        // Both ships are advanced along their current courses by time t.
        result.ownState   = own.destination(own.getBearing(),own.getSpeed()*time);
        result.targetState   = target.destination(target.getBearing(),time*target.getSpeed());

        return result;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Unbinding stops messages while paused; onResume binds again.
        if (serviceBound){
            getContext().unbindService(serviceConnection);
            serviceBound=false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding happens only while ais_on_off is set; BIND_AUTO_CREATE creates the service if it
        // is not running.
        boolean aisOnOff = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ais_on_off", false);

        if (aisOnOff){
            Intent serviceIntent = new Intent(getContext(), AisService.class);
            getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isDemoEnabled() {
        return demoEnabled;
    }

    /**
     * Enabling shows the watermark only if the AIS view is visible; disabling also resets
     * demoCounter to 0 on the next message.
     */
    public void setDemoEnabled(boolean demoEnabled) {
        View overlayToBeConfigured = getView().findViewById(R.id.ais_demo_watermark);
        if (demoEnabled){
            this.demoEnabled = true;
            if (getView().findViewById(R.id.ais_view).getVisibility()==View.VISIBLE){
                overlayToBeConfigured.setVisibility(View.VISIBLE);
            }
        }
        else {
            this.demoEnabled = false;
            overlayToBeConfigured.setVisibility(View.GONE);
        }
    }

    public void showAisView(){
        getView().findViewById(R.id.ais_view).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ais_demo_watermark).setVisibility(demoEnabled?View.VISIBLE:View.GONE);
    }

    public void showCollisionAlert(VesselTrack track){
        // Below Android O the in-app preference gates alerts; from O on this check is skipped and
        // the alert goes out on the aisCollisionAlert channel.
        if (Build.VERSION.SDK_INT< Build.VERSION_CODES.O){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean alertEnabled = sharedPref.getBoolean("ais_alert_on_off",true);
            if (!alertEnabled){
                return;
            }
        }

        int mmsi=track.getPositionReport().getMmsi();

        // One notification per vessel: the same MMSI again posts nothing until clearAlert runs or
        // another vessel's alert replaces it.
        if (mmsi != lastAlertTargetId )
        {
            lastAlertTargetId = mmsi;
            String shipName = "";
            if (track.getStaticData()!= null){
                shipName = track.getStaticData().getShipName();
            }
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0,
                    new Intent(getContext(), MarineNavigator.class),0);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getContext(), "aisCollisionAlert");
            notificationBuilder.setSmallIcon(R.mipmap.marinenavigator);
            notificationBuilder.setTicker("AIS Collision Alert: "+shipName+" ("+mmsi+")");
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setContentTitle("AIS Collision Alert");
            notificationBuilder.setContentText(shipName+" ("+mmsi+")");
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setPriority(4);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
            Notification alert = notificationBuilder.build();

            // Using the fixed id 2 replaces any earlier alert rather than stacking another one.
            notificationManager.notify(2, alert);
        }
    }

    /**
     * All four values are stored as strings and parsed, so a non-numeric entry throws
     * NumberFormatException; the defaults come from string resources.
     */
    public void loadSettings(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        collisionDetectionRange = Integer.parseInt(sharedPref.getString("ais_collision_detection_range", getResources().getString(R.string.default_ais_collision_detection_range)));
        safePassingDistance = Integer.parseInt(sharedPref.getString("ais_safe_passing_distance", getResources().getString(R.string.default_ais_safe_passing_distance)));
        safeApproachDistance = Integer.parseInt(sharedPref.getString("ais_safe_approach_distance", getResources().getString(R.string.default_ais_safe_approach_distance)));
        ownMmsi=Integer.parseInt(sharedPref.getString("ais_own_mmsi", getResources().getString(R.string.default_ais_own_mmsi)));
    }

    @Override
    public void onMessage(AisMessage message) {

        // discard own ship message
        if (message.getMmsi() == ownMmsi) {
            return;
        }

        // Counting in steps of 13, messages 1 to 99 reach 1287, so the 100th message (1300)
        // triggers expiry and is itself not filed.
        demoCounter = demoEnabled ? demoCounter + 13 : 0;
        if (demoEnabled && 100 * 13 <= demoCounter) {
            // After expiry every further message lands in this branch and is dropped; only the
            // first one clears the targets and offers the purchase dialog.
            if (!demoExpired) {
                demoExpired = true;
                TextView demoWatermark = getView().findViewById(R.id.ais_demo_watermark);
                demoWatermark.setText("AIS Demo Mode\nexpired");
                targets.clear();
                try {
                    PurchaseDialogFragment.newInstance("AIS demo mode expired\n(100 reports received)","Do you want to purchase AIS feature?").show(getFragmentManager(), "dialog");
                }
                catch (IllegalStateException e) {
                    Toast.makeText(getView().findViewById(R.id.ais_view).getContext(),"AIS-Demo expired", Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            if (message instanceof PositionData) {
                PositionData posMessage = (PositionData) message;
                // An unknown vessel gets a track only from a report with a position; later reports
                // for a known vessel are appended whatever their position flag.
                if (targets.containsKey(posMessage.getMmsi())) {
                    VesselTrack target = targets.get(posMessage.getMmsi());
                    target.addPositionReport(posMessage);
                }  else {
                    if (posMessage.isPositionAvailable()) {
                        targets.put(posMessage.getMmsi(), new VesselTrack(posMessage));
                    }
                }
            }

            if (message instanceof VesselStaticData) {
                VesselStaticData staticData = (VesselStaticData) message;
                // Static data for a vessel without a track is dropped.
                if (targets.containsKey(staticData.getMmsi())) {
                    VesselTrack target = targets.get(staticData.getMmsi());
                    target.onStaticData(staticData);

                }
            }

            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Settings load here because AisView is looked up from the fragment's view, which exists
        // by now.
        loadSettings();
        AisView aisView = getView().findViewById(R.id.ais_view);
        aisView.loadSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps targets and the demo count across configuration changes.
        setRetainInstance(true);
        // Listens to the "gps" provider until onDestroy removes the listener.
        LocationDispatcher.getInstance(getContext()).addLocationListener("gps", this);
        notificationManager = NotificationManagerCompat.from(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_ais, container, false);
    }

    @Override
    public void onDestroy() {
        LocationDispatcher.getInstance(getContext()).removeLocationListener(this);
        handler.removeCallbacks(refreshRunnable);
        clearAlert();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes can arrive while the fragment is detached, and the chart view is looked up through
        // the activity.
        if (getActivity()==null){
            return;
        }

        VesselTrack collisionTarget = null;
        float minCollisionDistance = Float.MAX_VALUE;

        // Cleared before the speed test so that a stopped own ship leaves no stale results.
        collisionResults.clear();
        // Below 0.1 the own course is meaningless, and findCourseIntersection would divide by own
        // speed.
        if (location.getSpeed()<0.1){
            return;
        }

        ownShip = new GpsPosition(location);
        ChartView chartView = getActivity().findViewById(R.id.chart_view);

        long currentTimeMs = System.currentTimeMillis();

        for (VesselTrack track : targets.values() ){
            // Stale tracks are skipped but stay in targets.
            if (  currentTimeMs-track.getLatestPosition().getTime() > maxAge ){
                continue;
            }
            // Both tests run for each track; the focused vessel is the one whose crossing or
            // predicted own position lies closest to the own ship.
            CourseIntersection courseIntersectionResult = findCourseIntersection(chartView,ownShip, track.predictPosition() );
            if ( courseIntersectionResult!=null ){
                collisionResults.add(courseIntersectionResult);

                if (courseIntersectionResult.intersection.distanceTo(ownShip)<minCollisionDistance){
                    minCollisionDistance = courseIntersectionResult.intersection.distanceTo(ownShip);
                    collisionTarget = track;
                }
            }
            CollisionPair result = computeCollisionPair(ownShip, track.predictPosition());
            if ( result!= null) {
                collisionResults.add(result);

                if (result.ownState.distanceTo(ownShip) < minCollisionDistance) {
                    minCollisionDistance = result.ownState.distanceTo(ownShip);
                    collisionTarget = track;
                }

            }
        }

        AisView aisView = getView().findViewById(R.id.ais_view);
        // null clears the focus when no track shows a risk.
        aisView.setFocusedVessel(collisionTarget);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * A common base type so that both result kinds can share collisionResults.
     */
    public static class CollisionResult {
    }

    public static class CollisionPair extends CollisionResult {
        GpsPosition ownState;
        GpsPosition targetState;
    }

    public static class CourseIntersection extends CollisionResult{
        GpsPosition intersection;
        GpsPosition ownPosition;
        GpsPosition targetPosition;
        float distance;
    }
}
