/*
 * Runs a background service that records GPS fixes into a buffer of 10000 points with matching
 * segment ids, keeps that buffer on disk and exports it as GPX. onCreate allocates the buffer,
 * starts LoadTrackTask to restore the "~track" file, reads the logging mode and restarts tracking
 * if it was requested; exports are refused until that load ends. While tracking, onLocationChanged
 * filters fixes by the chosen mode and appends them through logPoint. When the buffer fills, it is
 * written to a dated file and refilled from slot 0. A repeating alarm re-enters onStartCommand,
 * which renews the GPS listener and rewrites "~track" every five minutes, and saveTrack merges all
 * stored files into one GPX file.
 */
package de.taldevan.marinenavigator;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GpsLogger extends Service implements LocationListener {

    /**
     * Kept so onDestroy can cancel a load or save that is still running.
     */
    private LoadTrackTask loadTask;
    private SaveTrackTask saveTask;

    /**
     * Carries the label and point list from the background read to onPostExecute on the main
     * thread; a null entry in the list marks a segment break.
     */
    private class LoadResult {
        public TimestampedLabel track;
        public ArrayList<GpsPosition> points;

        public LoadResult(TimestampedLabel t, ArrayList<GpsPosition> p){
            track = t;
            points = p;
        }
    }

    /**
     * Filled from index 0; segmentIds holds the segment number of the point at the same index.
     * Both get MAX_TMP_TRACK_POINTS slots in onCreate.
     */
    public GpsPosition[] points;
    public int[] segmentIds;
    /**
     * Set by applyLoggingMode: maxTimeMillis and maxDistance (metres, compared with
     * Location.distanceTo) serve "max_distance_time"; maxCrossTrackError and maxTurnRadians serve
     * "max_xte_turn".
     */
    private int maxTimeMillis;
    private int maxDistance;
    private int maxCrossTrackError;
    private double maxTurnRadians;

    /**
     * Line state for "max_xte_turn": distance in metres and bearing in radians from
     * lastLoggedLocation to the current start and end of the line. A startDistance of 0 means no
     * line yet, and logPoint sets it back to 0.
     */
    private double startDistance;
    private double startBearing;
    private double endDistance;
    private double endBearing;

    /**
     * Numbers segments by the wall-clock time of each call, not by the time of the fix. Because
     * lastTime is 0, the first call after construction or reset always starts a new segment.
     */
    private class SegmentCounter{

        private int count = 0;
        private long lastTime;

        SegmentCounter(int start){
            count = start;
            lastTime = 0;
        }

        public void reset(int start){
            count = start;
            lastTime = 0;
        }

        public int nextSegment(){
            /*
                if time gap between last point and now is larger than 5 minutes a new segment starts
             */
            long now = System.currentTimeMillis();
            // 5 * 60 * 1000 = 300000 ms. Example: calls at t and t+200000 share a segment, while a
            // call 300001 ms after the second gets count + 1.
            if(now - lastTime > 5.0 * 60.0 * 1000.0) {
                count ++;
            }
            lastTime = now;
            return count;
        }
    }

    private SegmentCounter segmentCounter;

    /**
     * Task to load tmp track data in the background.
     */
    private class LoadTrackTask extends AsyncTask<File, Integer, LoadResult> {
        @Override
        protected LoadResult doInBackground(File... files) {

            TrackReader tr = new TrackReader(files[0]);
            ArrayList<GpsPosition> p = new ArrayList<GpsPosition>();
            TimestampedLabel t = tr.read(null, null, p);
            tr.close();
            return new LoadResult(t, p);
        }

        @Override
        protected void onPostExecute(LoadResult result) {
            track = result.track;
            // Each null in the loaded list raises the segment number, so segments from the file
            // keep distinct ids in the buffer.
            int pos = 0;
            int segmentCnt = 0;
            pointCount = 0;
            long lastTime = 0;
           for(GpsPosition pt: result.points){
                if(pt == null) {
                    segmentCnt ++;
                } else {
                    segmentIds[pos] = segmentCnt;
                    points[pos] = pt;
                    pos ++;
                    pos = pos % points.length; // if more points are loaded than fit into the points array they are put into the array from the first position
                    // pointCount becomes the slot after the newest point seen so far, so new fixes
                    // continue there. Example: 10002 points in time order fill slots 0 to 9999,
                    // the last two go to slots 0 and 1, and pointCount ends at 2.
                    if( pt.getTime() > lastTime) {
                        GpsLogger.this.pointCount = pos;
                        lastTime = pt.getTime();
                    }
                }
            }
            // Later fixes continue from the last loaded segment number; since lastTime is reset to
            // 0, the first of them gets segmentCnt + 1.
            segmentCounter.reset(segmentCnt);
            // Until this is set, saveTrack refuses to export and saveSegment writes nothing.
            loaded = true;
        }
    }

    private class SaveTrackTask extends AsyncTask<File, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(File... files) {

            // Copies the whole tracks directory into the GPX file given as files[0], after
            // onPreExecute has added the current buffer; returns false when the directory does not
            // exist.
            if (tracksDir.exists()) {
                TrackWriter tw = new TrackWriter(files[0]); // files holds just one element (destination of track data)
                tw.writeTrackDirectory(tracksDir);
                tw.close();
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clearing the flag lets saveTrack start another export.
            saving = false;
            Toast.makeText(getApplicationContext(), result ? "Track data saved" : "Couldn't save track data on SD-Card.", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            if (tracksDir.exists() && !isEmpty()) {
                // Runs on the main thread before the background work: the current buffer is
                // written as a "_now" file named after the time of points[0], so it is in the
                // tracks directory when that directory is exported. An empty buffer has no such
                // file.
                File recordedFile = new File(tracksDir, dateFormat.format(new Date(points[0].getTime())) + "_now");
                saveSegment(recordedFile, pointCount);
            }
        }
    }

    /**
     * tracking is true between startTracking and stopTracking; saving is true from saveTrack until
     * the export task reports back.
     */
    private boolean tracking = false;
    private boolean loaded = false;
    private boolean saving = false;
    public TimestampedLabel track = new TimestampedLabel();
    public int pointCount = 0;
    /**
     * Wall-clock milliseconds of the last successful "~track" write, or of onCreate;
     * onStartCommand uses it to space those writes.
     */
    public long lastSaveTime;

    private File tracksDir;

    private LocationManager locationManager;
    private AlarmManager alarmManager;

    /**
     * Produces 12-digit minute stamps (year, month, day, hour, minute) used in the names of buffer
     * files.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
    /**
     * Fixes still to drop after a gap in reception; see onLocationChanged.
     */
    private int skipCount = 10;

    private String loggingMode;


    /**
     * Deletes each entry listed in the app's private "tracks" directory, including "~track" and
     * the dated buffer files; does nothing if the directory is absent.
     */
    static public void deleteTrackFiles(Context ctx){
        File tracksDir = new File(ctx.getExternalFilesDir(null), "tracks");
        if(tracksDir.exists()) {
            File fileList[] = tracksDir.listFiles();
            if(fileList != null) {
                for (File f : fileList) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Appends a fix unless it has the same latitude and longitude as the last logged one. Needs
     * pointCount below points.length, which onLocationChanged keeps by resetting pointCount once
     * it reaches the end. Zeroing startDistance makes "max_xte_turn" build a new line from this
     * point.
     */
    private void logPoint(Location location){
        if (lastLoggedLocation == null || (location.getLongitude() != lastLoggedLocation.getLongitude() || location.getLatitude() != lastLoggedLocation.getLatitude())) {
            segmentIds[pointCount] = segmentCounter.nextSegment();
            points[pointCount++] = new GpsPosition(location);
            lastLoggedLocation = location;
            startDistance = 0;
        }
    }

    /**
     *  Start Foreground information dialog in the status bar (needed for service).
     */
    private void startForegroundNotification() {
        // Tapping the notification opens MarineNavigator; startForeground uses notification id 1
        // on channel "logger".
        Intent mainIntent=new Intent(Intent.ACTION_MAIN);
        mainIntent.setClassName(this.getApplicationContext(), MarineNavigator.class.getName());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(getApplicationContext(), "logger");
        notBuilder.setContentTitle("Marine Navigator: GPS-Tracker");
        notBuilder.setContentText("GPS-Tracker active");
        notBuilder.setTicker("Marine Navigator: GPS-Tracker");
        notBuilder.setAutoCancel(false);
        notBuilder.setSmallIcon(R.drawable.notification);
        notBuilder.setContentIntent(pendingIntent);
        notBuilder.setOngoing(true);
        startForeground(1, notBuilder.build());
    }


    /**
     * Does nothing if already tracking. The alarm first fires 1 s from now, then every 1000 * 60 *
     * 2 = 120000 ms, sending an intent to this service that arrives in onStartCommand. Clearing
     * lastLoggedLocation means the first fix that gets past skipping is logged in every mode.
     */
    private void startTracking() {
        if( !tracking ){
            startForegroundNotification();
            LocationDispatcher.getInstance(GpsLogger.this).addLocationListener(LocationManager.GPS_PROVIDER, GpsLogger.this);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1000, 1000 * 60 * 2,
                    PendingIntent.getService(GpsLogger.this.getApplicationContext(), 0, new Intent(GpsLogger.this.getApplicationContext(), GpsLogger.class), 0));
            tracking = true;
            lastLoggedLocation = null;
        }
    }

    private void stopTracking() {
        if (tracking) {
            stopForeground(true);
            // The PendingIntent is built exactly as in startTracking so that it matches the alarm
            // set there.
            alarmManager.cancel(
                    PendingIntent.getService(GpsLogger.this.getApplicationContext(), 0, new Intent(GpsLogger.this.getApplicationContext(), GpsLogger.class), 0));
            LocationDispatcher.getInstance(GpsLogger.this).removeLocationListener(GpsLogger.this);
            tracking = false;
        }
    }

    /**
     * Clears the label and every buffer slot and deletes the stored files, so a later onCreate
     * finds no "~track" to restore.
     */
    public void reset(){
        track = new TimestampedLabel();
        for(int i=0; i< GpsLogger.MAX_TMP_TRACK_POINTS; i++) {
            points[i] = null;
            segmentIds[i] = 0;
            pointCount = 0;
        }
        deleteTrackFiles(this);
    }

    /**
     * Points fill from slot 0 and reset nulls every slot, so an empty slot 0 means nothing is
     * stored.
     */
    public boolean isEmpty(){
        return points[0] == null;
    }

    public boolean isLoaded(){
        return loaded;
    }

    public boolean isTracking(){
        return tracking;
    }

    /**
     * Exports to "bsb_root/tracks/<name>.gpx" under the external storage root, not the app's
     * private directory. Only one export runs at a time and only after loading has finished;
     * otherwise a toast is shown. Nothing is written when NavigatorUtils.isExternalStorageMounted
     * returns false.
     */
    public void saveTrack(String name) {
        if (track == null) {
            track = new TimestampedLabel();
        }
        track.name = name;

        if (NavigatorUtils.isExternalStorageMounted()) {

            File trackDir = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "tracks");

            if (!trackDir.exists() && !trackDir.mkdirs()) {
                Toast.makeText(getApplicationContext(), "Cannot create track data directory on external storage. Check permissions.", Toast.LENGTH_LONG).show();
                return;
            }
            File file = new File(trackDir, track.name + ".gpx");

            if(!saving) {
                if(loaded) {
                    saving = true;
                    saveTask = new SaveTrackTask();
                    saveTask.execute(file);
                } else {
                    Toast.makeText(getApplicationContext(), "Loading of track data not yet finished. Try later again.", Toast.LENGTH_LONG).show();
                }
            } else{
                Toast.makeText(getApplicationContext(), "Saving of track still runs. Try later again.", Toast.LENGTH_LONG).show();
            }
        }
    }

    final static public int MAX_TMP_TRACK_POINTS = 10000;
    final static private long TEMPORARY_TRACK_SAVE_PERIOD = 5*60*1000;

    private LocalBinder binder = new LocalBinder();

    private static final String TAG = GpsLogger.class.getName();

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "Bind: " + tracking);
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Create: " + tracking);

        // This private directory holds "~track", the "_now" file written before an export, and the
        // files written whenever the buffer fills.
        tracksDir = new File(getExternalFilesDir(null), "tracks");

        if (!tracksDir.exists() && !tracksDir.mkdirs()) {
            Log.w(TAG, "Cannot create tracks tmp directory.");
        }

        points =  new GpsPosition[MAX_TMP_TRACK_POINTS];
        segmentIds =  new int[MAX_TMP_TRACK_POINTS];

        segmentCounter = new SegmentCounter(0);
        pointCount = 0;

        // If "~track" exists, its points are read in the background and loaded stays false until
        // LoadTrackTask.onPostExecute; otherwise there is nothing to restore.
        if (tracksDir.exists()){
            File recordedFile = new File(tracksDir,"~track");

            if (recordedFile.exists()) {
                loadTask = new LoadTrackTask();
                loadTask.execute(recordedFile);
                loaded = false;
            } else {
                loaded = true;
            }
        } else {
            loaded = true;
        }

        locationManager = (LocationManager)getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        alarmManager = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if( locationManager != null ) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { // start a new track segment on every start (GPS may have been disabled before)
                segmentCounter.nextSegment();
            }
        }
        lastSaveTime = System.currentTimeMillis();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // "power_saving" is the mode when no preference has been stored.
        applyLoggingMode(settings.getString("logging_mode", "power_saving"));

        // startLogging and stopLogging persist this flag, so a recreated service resumes tracking
        // on its own.
        if(settings.getBoolean("LoggingRequested", false)){
            startTracking();
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy: " + tracking);
        stopTracking();

        // While loading, the buffer holds only part of the file, so the load is cancelled instead
        // of writing it back. After loading, the buffer goes to "~track" for the next onCreate.
        if(!loaded){
            if(loadTask != null){
                loadTask.cancel(true);
            }
        } else {
            saveUnfinishedTrack();
        }
        if(saving){
            if(saveTask != null){
                // cancel(false) does not interrupt a write that is already running.
                saveTask.cancel(false);
            }
        }
    }

    /**
     * Lets clients bound from the same process call this service instance directly.
     */
    public class LocalBinder extends Binder {
        GpsLogger getService() {
            return GpsLogger.this;
        }
    }

    /**
     * lastLoggedLocation is the last fix stored in the buffer; lastLocation is the last fix
     * received, logged or not.
     */
    private Location lastLoggedLocation = null;
    private Location lastLocation = null;

    /**
     * Writes the stored points as a GPX track under the current label and does nothing until
     * loading has finished. Callers pass pointCount for the "_now" file and points.length to write
     * every filled slot.
     */
    private void saveSegment(File file, int pointLimit){

        if(loaded) {
            ArrayList<GpsPosition> positions = new ArrayList<GpsPosition>();

            int segment = segmentIds[0];
            // Stops at pointLimit or at the first empty slot, whichever comes first; a null is
            // inserted wherever the segment id changes so the reader can rebuild the segments.
            for (int i = 0; i < pointLimit && points[i] != null; i++) {
                if (segmentIds[i] != segment) {
                    positions.add(null);
                    segment = segmentIds[i];
                }
                positions.add(points[i]);
            }
            TrackWriter tw = new TrackWriter(file);
            tw.writeGpx(track, null, null, positions);
            tw.close();
        }
    }

    /**
     * Returns true only when "~track" was written; onStartCommand uses this to decide whether to
     * advance lastSaveTime.
     */
    private boolean saveUnfinishedTrack(){
        if(loaded) {
            if (tracksDir.exists()) {
                File recordedFile = new File(tracksDir, "~track");
                saveSegment(recordedFile, points.length);
                return true;
            } else {
                Toast.makeText(getApplicationContext(), "Couldn't save track data on SD-Card.", Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {

        // A fix more than 5000 ms after the previous one resets skipCount to 10. With one fix per
        // second after such a gap, the first fix sets 10, the next ten count down to 0, and the
        // twelfth is the first handed to the logging mode.
        if(lastLocation == null || location.getTime() > lastLocation.getTime() + 5000) {
            skipCount = 10;
        } else if (skipCount > 0) {
            skipCount--;
        } else {
            switch(loggingMode){
                case "power_saving":
                    // Every fix past the skip rule is logged, and this service is also registered
                    // with the passive provider.
                    logPoint(location);

                    LocationDispatcher.getInstance(this).addLocationListener(LocationManager.PASSIVE_PROVIDER, GpsLogger.this);
                    break;
                case "max_xte_turn":
                    /*
                        for each point compare its cross track error to a line through the two points that has already been logged
                        if that error is larger than defined threshold log the point before (so that it is completely added to the line calculation)
                        if point needs to be logged store it as first point for line
                        add point as second point for line otherwise
                     */
                    if(lastLoggedLocation == null || location.getTime() > lastLoggedLocation.getTime() + 120000){
                        // A new line starts when nothing is logged yet or the last logged fix is
                        // more than 120000 ms older.
                        logPoint(location);
                    } else {
                        double distance = lastLoggedLocation.distanceTo(location);
                        // A fix within maxCrossTrackError of the last logged point cannot be that
                        // far off any line through it, so it is ignored.
                        if(distance > maxCrossTrackError) {
                            if(startDistance == 0) { // we have only the TMP point. start new line
                                startBearing = lastLoggedLocation.bearingTo(location) * Math.PI / 180; // bearings in radians
                                startDistance = lastLoggedLocation.distanceTo(location);
                                endBearing = startBearing;
                                endDistance = startDistance;
                            } else { // line exists
                                double bearing = lastLoggedLocation.bearingTo(location) * Math.PI / 180;  // bearings in radians
                                // Angle between the direction to the fix and the fix's own
                                // heading. Example: 350 and 10 degrees differ by 340 degrees,
                                // which is over pi, so it becomes 20 degrees.
                                double bearingChange = (location.hasBearing()) ? Math.abs(bearing - (location.getBearing() * Math.PI / 180)) : 0; // gps bearings in degree
                                if (bearingChange > Math.PI) {
                                    bearingChange = Math.abs(bearingChange - 2 * Math.PI);
                                }
                                // sin(angle difference) * distance is the fix's perpendicular
                                // offset from the line. Example: distance 100 m and a 15 degree
                                // difference give about 25.9 m, which exceeds a 20 m limit.
                                if (Math.abs((Math.sin(startBearing - bearing)) * distance) > maxCrossTrackError   // new point too much outside the start of the line
                                    || Math.abs((Math.sin(endBearing - bearing)) * distance) > maxCrossTrackError   // or new point too much outside the end of the line
                                    || bearingChange > maxTurnRadians)   // or new point is an direction change
                                {
                                    // The previous fix is logged, not this one, because it was the
                                    // last within tolerance; logPoint then zeroes startDistance so
                                    // the next fix begins a new line.
                                    logPoint(lastLocation);
                                } else {
                                    // Saved so the second test compares against the end as it was
                                    // before the first test could move it.
                                    double originalEndBearing = endBearing;
                                    if ((Math.sin(bearing - startBearing) * distance) > (endDistance * Math.sin(endBearing - startBearing))) { // new point is further after line
                                        endBearing = bearing;
                                        endDistance = distance;
                                    }
                                    if ((Math.sin(bearing - originalEndBearing) * distance) < (startDistance * Math.sin(startBearing - originalEndBearing))) { // new point is further before line
                                        startBearing = bearing;
                                        startDistance = distance;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "max_distance_time":
                    // Example: with maxTimeMillis 60000 and maxDistance 50, a fix is logged once
                    // more than 60 s have passed or it lies more than 50 m from the last logged
                    // fix.
                    if (lastLoggedLocation == null || (location.getTime() - lastLoggedLocation.getTime()) > maxTimeMillis || lastLoggedLocation.distanceTo(location) > maxDistance) {
                        logPoint(location);
                    }
                    break;
                // An unknown mode behaves like "power_saving".
                default:
                    logPoint(location);
                    LocationDispatcher.getInstance(this).addLocationListener(LocationManager.PASSIVE_PROVIDER, GpsLogger.this);
            }
        }

        // Updated for every fix, skipped or not, so the skip timing and the fallback point of
        // "max_xte_turn" use the newest fix.
        lastLocation = location;

        // When the buffer is full, the "_now" file named after points[0] is replaced by a file
        // named after the first and last point times. pointCount then returns to 0, so new fixes
        // overwrite from slot 0 while later slots keep older points until reached.
        if(pointCount == points.length){
            if(tracksDir.exists()) {
                File oldRecordedFile = new File(tracksDir, dateFormat.format(new Date(points[0].getTime())) + "_now");
                oldRecordedFile.delete();

                File recordedFile = new File(tracksDir, dateFormat.format(new Date(points[0].getTime())) + "_" + dateFormat.format(new Date(points[points.length - 1].getTime())));
                saveSegment(recordedFile, points.length);
            } else {
                Toast.makeText(getApplicationContext(), "Couldn't save track data on SD-Card.", Toast.LENGTH_LONG).show();
            }
            pointCount = 0;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Start: " + tracking);
        if(tracking){
            // The alarm wakes the service every 2 minutes; the GPS listener is re-added when the
            // last fix is more than 5000 ms old or none exists.
            if(lastLocation == null || System.currentTimeMillis() > lastLocation.getTime() + 5000){
                LocationDispatcher.getInstance(GpsLogger.this).addLocationListener(LocationManager.GPS_PROVIDER, GpsLogger.this);   // wakeup every x minutes to get more precise location info
            }
            long currentTime = System.currentTimeMillis();
            // A failed write leaves lastSaveTime unchanged, so it is retried at the next alarm.
            if(currentTime > lastSaveTime + TEMPORARY_TRACK_SAVE_PERIOD) {
                if(saveUnfinishedTrack()) {
                    lastSaveTime = currentTime;
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then restores "~track".
        return START_STICKY;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * Re-exports the current buffer under the existing label name.
     */
    public void saveCurrentTrack() {
        if(track != null) {
            saveTrack(track.name);
        }
    }

    /**
     * Other modes read no thresholds. A non-numeric preference falls back to the resource default.
     * If tracking, the GPS listener is re-added and lastLoggedLocation cleared, so the new mode
     * starts from the next fix.
     */
    public void applyLoggingMode(String loggingMode) {
        SharedPreferences settings;

        this.loggingMode = loggingMode;
        switch(loggingMode){
            case "max_xte_turn":
                settings = PreferenceManager.getDefaultSharedPreferences(this);
                try{
                    // Degrees to radians: a setting of 30 gives about 0.5236.
                    maxTurnRadians = Integer.parseInt(settings.getString("max_turn",  getResources().getString(R.string.default_max_turn))) * Math.PI/180;
                } catch (NumberFormatException ex){
                    maxTurnRadians = Integer.parseInt(getResources().getString(R.string.default_max_turn)) * Math.PI/180;
                }
                try{
                    maxCrossTrackError = Integer.parseInt(settings.getString("max_xte", getResources().getString(R.string.default_max_xte)));
                } catch (NumberFormatException ex){
                    maxCrossTrackError = Integer.parseInt(getResources().getString(R.string.default_max_xte));
                }
                break;
            case "max_distance_time":
                settings = PreferenceManager.getDefaultSharedPreferences(this);
                try{
                    // Seconds to milliseconds: a setting of 60 gives 60000.
                    maxTimeMillis = Integer.parseInt(settings.getString("max_time", getResources().getString(R.string.default_max_time))) * 1000;
                } catch (NumberFormatException ex){
                    maxTimeMillis = Integer.parseInt(getResources().getString(R.string.default_max_time)) * 1000;
                }

                try{
                    maxDistance = Integer.parseInt(settings.getString("max_distance", getResources().getString(R.string.default_max_distance)));
                } catch (NumberFormatException ex){
                    maxDistance = Integer.parseInt(getResources().getString(R.string.default_max_distance));
                }
                break;
        }

        if(tracking){
            LocationDispatcher.getInstance(GpsLogger.this).addLocationListener(LocationManager.GPS_PROVIDER, GpsLogger.this);
            lastLoggedLocation = null;
        }
    }

    public void startLogging() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putBoolean("LoggingRequested", true);
        // commit writes the flag synchronously before tracking starts, so a service recreated
        // afterwards sees it.
        prefEditor.commit();

        startTracking();
    }

    public void stopLogging() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putBoolean("LoggingRequested", false);
        prefEditor.commit();

        stopTracking();
    }
}
