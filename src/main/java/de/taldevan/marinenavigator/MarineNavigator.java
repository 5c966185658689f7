/*
 * Main chart screen of the navigator. It builds the chart, way point, route, track and compass
 * views from the layout and keeps them in static fields that other classes read through static
 * getters. While resumed it feeds those views GPS fixes, GPS status events and compass sensor
 * readings. A chart import runs on a ChartRegistry thread that reports through NavigatorHandler to
 * handleImportMessage, which works through ZIP entries one at a time. A configuration change
 * passes filters, view state, the import and background tasks to the next instance in SavedState;
 * a real destroy writes chart and position to preferences that onCreate reads on the next fresh
 * start.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import de.taldevan.marinenavigator.ais.AisFragment;
import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator.v0.PurchaseDialogFragment;
import de.taldevan.marinenavigator.v0.PurchaseManager;
import de.taldevan.marinenavigator.w0.LicenseVerifier;
import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MarineNavigator extends FragmentActivity implements LocationListener, GpsStatusListener, SensorEventListener,
        ChartLoadTask.LoadCallback, PurchaseManager.PurchaseListener {
    private static final String TAG = MarineNavigator.class.getName();
    /**
     * Filled from NavigatorUtils.getDeviceUuid on every onCreate; it stays null until the first
     * creation has run.
     */
    public static UUID deviceUuid;
    /**
     * Legacy chart folder on external storage. offerChartTakeOver checks it for MNX files, and
     * dialog 11 copies or moves them into charts/Default of this app's files directory.
     */
    private static final File externalChartsDir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/de.taldevan.marinenavigator/files");
    /**
     * Chart catalogue shared by the whole process. It is keyed by file name, such as "world.kap"
     * or the .mnx name of an imported chart. setCharts can swap the whole map, so code should read
     * it through the field or getCharts each time rather than keep a reference.
     */
    private static ConcurrentHashMap<String, ChartInfo> charts = new ConcurrentHashMap<>();
    /**
     * Header sets filled by loadWayPointSets, keyed by header file name without extension. It is
     * cleared and refilled on every onCreate.
     */
    private static final Hashtable<String, ChartSetInfo> wayPointSets = new Hashtable<>();
    /**
     * The views are static so the static getters can hand them to other classes. onCreate assigns
     * them again on each creation, so after a rotation they point at the views of the newest
     * layout.
     */
    private static ChartView chartView;
    private static WayPointsView wayPointsView;
    private static NavigationView navigationView;
    private static RouteView routeView;
    private static SwitchChartView switchChartView;
    private static AssetManager assets;
    private static Context appContext;
    private PopupMenu optionsMenu;
    private LoadState importState = null;
    private float smoothedBearing;
    private float smoothedHeading;
    private SharedPreferences prefs;
    /**
     * Set by onRetainCustomNonConfigurationInstance just before a configuration-change destroy.
     * onDestroy reads it to choose between handing tasks on and shutting them down.
     */
    boolean configChanging = false;
    /**
     * True from onResume to onPause. Location, provider and GPS status callbacks do nothing while
     * it is false.
     */
    private boolean navigating;
    /**
     * Set by the man overboard context item and cleared by the next location fix, which turns the
     * fix into a way point. mobTimeMillis holds when the item was chosen, so the elapsed time can
     * be stored with the point.
     */
    private boolean manOverboard = false;
    private long mobTimeMillis;
    /**
     * Touch controller created in onCreate; updateHeading and onLocationChanged read its idle and
     * cursor state before moving or turning the chart.
     */
    private ChartTouchController mapController;
    private ChartCopyTask chartImporter = null;
    /**
     * Root folder and MNX file count found by onCreate when the charts folder is missing. Dialog
     * 13 passes both to ChartMigrationTask.
     */
    private File mnxRootDir;
    private int mnxFileCount;
    private ChartMigrationTask mnxMigrator = null;
    /**
     * The background tasks are kept so SavedState can pass them to the next instance and onDestroy
     * can detach or cancel them.
     */
    private ChartLoadTask chartScanner = null;
    private UpdateDownloader updateTask = null;
    /**
     * Created with dialog 0 and kept here so handleImportMessage can move its bar.
     */
    private ProgressDialog progressDialog;
    public LicenseVerifier billingManager;
    private PurchaseManager aisBillingManager;
    private SensorManager sensorManager;
    public GpsPosition editedWayPoint = null;
    /**
     * Work arrays reused on every sensor event by the two compass paths, so they share state
     * between calls.
     */
    private float[] rotationMatrix = new float[9];
    private float[] remappedMatrix = new float[9];
    private float[] orientation = new float[3];
    private float[] accelValues = new float[3];
    private float[] inclinationMatrix = new float[9];
    /**
     * The handler is created with the activity and receives import progress and completion
     * messages from ChartRegistry and ImportFailureToast.
     */
    private final Handler messageHandler = new NavigatorHandler(this);

    /**
     * Converts the azimuth from radians to degrees and low-pass filters it into smoothedHeading.
     * The result goes to the compass scale together with the magnetic declination at the ship's
     * position, and to the chart view when the map is idle. Both compass sensor paths end here, so
     * they share one filter state, which SavedState carries across rotation.
     */
    private void updateHeading(float newHeading) {
        newHeading = newHeading * 180.0F / (float) Math.PI;
        // The time constant is a string preference with default "500". With the fixed rate 60 this
        // gives tau = 60 / 500 = 0.12 and a previous-value weight of 1 / 1.12, about 0.893, so
        // each reading moves the result by roughly 11 percent. A non-numeric preference makes
        // parseFloat throw.
        float zeta = Float.parseFloat(this.prefs.getString("compass_low_pass_tc", "500"));
        int updateRate = 60;
        float tau = (float) updateRate / zeta;
        // weight of the previous value in the low-pass filter
        float filterConst = 1.0F / (tau + 1.0F);
        // Unwraps across the ±180 seam before blending. Example: smoothed 170 and new -170 turn
        // into 170 and 190, and 170 * 0.893 + 190 * 0.107 gives about 172.1. A plain average of
        // 170 and -170 would land near 0. In the mirrored case the stored value is raised by 360
        // instead.
        if (newHeading < -90.0F && this.smoothedHeading > 90.0F) {
            newHeading += 360.0F;
        } else if (newHeading > 90.0F && this.smoothedHeading < -90.0F) {
            this.smoothedHeading += 360.0F;
        }

        this.smoothedHeading = this.smoothedHeading * filterConst + (1.0F - filterConst) * newHeading;
        // Inputs lie in the -180..180 range that getOrientation yields, so only an unwrapped value
        // can exceed 180. One subtraction of 360 brings it back. For example, smoothed -170 and
        // new 170 become 190 and 170, and the blend of about 187.9 becomes -172.1.
        if (this.smoothedHeading > 180.0F) {
            this.smoothedHeading -= 360.0F;
        }

        // newHeading is reused to carry the declination in degrees. It stays NaN when the ship has
        // no position, and the views receive NaN in that case. The field model uses latitude,
        // longitude, altitude (0 when the fix has none) and the current time.
        newHeading = Float.NaN;
        GeomagneticField geomagneticField;
        if (navigationView.ship.getPosition() != null) {
            geomagneticField = new GeomagneticField((float) navigationView.ship.getPosition().getLatitude(),
                    (float) navigationView.ship.getPosition().getLongitude(),
                    navigationView.ship.getPosition().hasAltitude() ? (float) navigationView.ship.getPosition().getAltitude() : 0.0F,
                    System.currentTimeMillis());
            newHeading = geomagneticField.getDeclination();
        }

        ((CompassScaleView) this.findViewById(R.id.compass_scale)).setHeading(this.smoothedHeading, newHeading);
        // The chart turns only while the touch controller is idle and no cursor is active, so it
        // does not rotate during a gesture or while the cursor is shown. The compass scale above
        // is updated in every case.
        if (mapController.isIdle() && !mapController.isCursorActive()) {
            chartView.adjustHeading(this.smoothedHeading, newHeading);
        }

    }

    /**
     * The static accessors return whatever the most recent onCreate stored. All of them return
     * null before any creation has run.
     */
    public static AssetManager getAssetManager() {
        return assets;
    }

    public static ConcurrentHashMap<String, ChartInfo> getCharts() {
        return charts;
    }

    public static Hashtable<String, ChartSetInfo> getWayPointSets() {
        return wayPointSets;
    }

    public static ChartView getChartView() {
        return chartView;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static WayPointsView getWayPointsView() {
        return wayPointsView;
    }

    /**
     * Runs on the main thread for each message from ChartRegistry or ImportFailureToast. The
     * "progress" extra is either a step for the progress bar or -1 for the end of one import. On
     * -1 it either starts the next ZIP entry with a new ChartRegistry and the same LoadState, or
     * it closes dialog 0, drops importState and updates the chart view.
     */
    private void handleImportMessage(Message msg) {
        int progress = msg.getData().getInt("progress");
        if (progress == -1) {
            // Clearing registry marks that no import thread is running. onActivityResult looks at
            // it to decide whether a new import may start or a running one is only shown again.
            this.importState.registry = null;
            // archiveMode is set only for ZIP archives. Their entries are imported one at a time, and
            // each completion message starts the next entry.
            if (this.importState.archiveMode) {
                if (this.importState.entries != null && this.importState.entries.hasNext()) {
                    // Each step takes the next entry and raises progress, so the dialog title
                    // counts from 1 up to index. .KAP entries get their header read to size the
                    // bar, while other entries get a fixed maximum of 100 and their entry name as
                    // label.
                    this.importState.label = this.importState.entries.next();
                    ++this.importState.progress;
                    if (this.importState.label.toUpperCase(Locale.US).endsWith(".KAP")) {
                        // The archive is opened here only to read the BSB header of this entry and
                        // is closed again before the thread starts. The thread receives just the
                        // archive file and the entry name through importState.
                        ZipFile file = null;
                        InputStream inputStream = null;
                        BsbChart chart = null;
                        try {
                            file = new ZipFile(this.importState.currentFile);
                            inputStream = file.getInputStream(file.getEntry(this.importState.label));
                            chart = new BsbChart(inputStream);
                        } catch (IOException e) {
                            Log.i(TAG, String.format("Cannot open entry %s of archive %s", this.importState.label, this.importState.currentFile));
                        } finally {
                            if (file != null) {
                                try {
                                    file.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Cannot close resources");
                                }
                            }

                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    Log.e(TAG, "Cannot close resources");
                                }
                            }

                        }

                        if (chart != null) {
                            // Rough bar maximum from the raster size, in integer arithmetic.
                            // Example: width 1000, height 2000 gives (4 + 1) * (6 + 1) * 4 / 3 =
                            // 140 / 3 = 46.
                            this.importState.fileCount = (chart.rasterSize.width / 240 + 1) * (chart.rasterSize.height / 320 + 1) * 4 / 3;
                            this.importState.currentName = chart.name;
                        }
                    } else {
                        this.importState.fileCount = 100;
                        this.importState.currentName = this.importState.label;
                    }

                    // Each entry needs a new thread object, because a Thread can be started only
                    // once.
                    this.importState.registry = new ChartRegistry(this.messageHandler, this.importState);
                    this.importState.registry.start();
                    // Showing dialog 0 again runs onPrepareDialog, which writes the new title,
                    // name and bar maximum and resets the bar to 0.
                    this.showDialog(0);
                    return;
                }

                // There are no entries left, or Cancel cleared them, so the loop ends. The dialog
                // goes away, importState is dropped, and the current chart is applied again at its
                // present centre and zoom.
                this.removeDialog(0);
                this.importState = null;
                chartView.applyChart(chartView.getChart(), chartView.getmidScreenPosition(), chartView.getZoom());
            } else {
                this.removeDialog(0);
                // After a single-file import the chart is looked up under its .mnx name;
                // "harbor.KAP" and "harbor.kap" both become "harbor.mnx". When it is found the
                // view switches to it and the map controller goes to manual mode; otherwise the
                // view stays as it is.
                String name = this.importState.currentFile.getName().replaceAll("(\\.kap$|\\.KAP)$", ".mnx");
                ChartInfo chart = charts.get(name);
                if (chart != null) {
                    chartView.setChart(chart);
                    mapController.setManualMode();
                }

                this.importState = null;
            }
        } else if (this.progressDialog != null) {
            this.progressDialog.setProgress(progress);
        }

    }

    /**
     * Rebuilds wayPointSets from every .HDX file in the "headers" folder of the app's external
     * files directory. Each file is parsed with LicenseParser and stored under its name without
     * extension, so "coast.hdx" becomes "coast". Files that give no result are left out. With no
     * context yet, or an unreadable folder, the map stays empty after the clear.
     */
    public static void loadWayPointSets() {
        wayPointSets.clear();
        if (getAppContext() != null) {
            File config = new File(getAppContext().getExternalFilesDir(null), "headers");
            File[] files = config.listFiles(new NavigatorUtils.ExtensionFilter("HDX"));
            if (files != null) {
                for (File file : files) {
                    LicenseParser parser = new LicenseParser(file);
                    ChartSetInfo chartSet = parser.readLicense();
                    if (chartSet != null) {
                        // drop an activation that belongs to another device
                        if (chartSet.activation != null && !chartSet.activation.uuid.equals(NavigatorUtils.getDeviceUuid(getAppContext()))) {
                            chartSet.activation = null;
                        }

                        // The key is everything before the last dot, so "set.v2.hdx" is stored as
                        // "set.v2".
                        wayPointSets.put(file.getName().substring(0, file.getName().lastIndexOf('.')), chartSet);
                    }

                    parser.close();
                }
            }
        }

    }

    /**
     * Shows dialog 11 only when the legacy folder exists and holds at least one MNX file. onCreate
     * calls it on first start and when the charts folder has to be created.
     */
    private void offerChartTakeOver() {
        if (externalChartsDir.isDirectory()) {
            File[] mnxFiles = externalChartsDir.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
            if (mnxFiles != null && mnxFiles.length > 0) {
                this.showDialog(11);
            }
        }
    }

    private void showOptionsMenu() {
        // The popup is built once and reused. Gravity.RIGHT needs the three-argument
        // constructor from API 19.
        if (this.optionsMenu == null) {
            if (Build.VERSION.SDK_INT >= 19) {
                this.optionsMenu = new PopupMenu(this, this.findViewById(R.id.menu_anchor), Gravity.RIGHT);
            } else {
                this.optionsMenu = new PopupMenu(this, this.findViewById(R.id.menu_anchor));
            }

            this.optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return MarineNavigator.this.onOptionsItemSelected(item);
                }
            });
            this.getMenuInflater().inflate(R.menu.menu, this.optionsMenu.getMenu());
        }

        // onPrepareOptionsMenu sets titles and visibility on every opening, so the reused popup
        // follows the current track and route state. It returns true at its end, so the popup is
        // then shown.
        if (this.onPrepareOptionsMenu(this.optionsMenu.getMenu())) {
            this.optionsMenu.show();
        }

    }

    /**
     * Legacy compass path. It combines the latest accelerometer sample from onSensorChanged with a
     * new magnetometer sample. Both vectors are swapped and negated to match the screen rotation.
     * When gravity lies more in the screen plane than along the device's z axis, z takes the place
     * of the vertical screen axis, so the heading follows the back of an upright device, as the
     * remap in onRotationVectorChanged does.
     */
    private void onAccelMagChanged(float[] values) {
        float[] accel = new float[3];
        float[] magn = new float[3];
        Display display = this.getWindowManager().getDefaultDisplay();
        // map device axes to the current screen rotation
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                // Example for a landscape device held upright: gravity near (9.8, 0, 0) passes the
                // test, and accel becomes (-y, -z, x) = (0, 0, 9.8). getRotationMatrix then sees
                // it as lying flat.
                if (Math.abs(this.accelValues[0]) > Math.abs(this.accelValues[2])) {
                    accel[0] = -this.accelValues[1];
                    accel[1] = -this.accelValues[2];
                    accel[2] = this.accelValues[0];
                    magn[0] = -values[1];
                    magn[1] = -values[2];
                    magn[2] = values[0];
                } else {
                    accel[0] = -this.accelValues[1];
                    accel[1] = this.accelValues[0];
                    accel[2] = this.accelValues[2];
                    magn[0] = -values[1];
                    magn[1] = values[0];
                    magn[2] = values[2];
                }
                break;
            case Surface.ROTATION_180:
                if (Math.abs(this.accelValues[1]) > Math.abs(this.accelValues[2])) {
                    accel[0] = -this.accelValues[0];
                    accel[1] = -this.accelValues[2];
                    accel[2] = -this.accelValues[1];
                    magn[0] = -values[0];
                    magn[1] = -values[2];
                    magn[2] = -values[1];
                } else {
                    accel[0] = -this.accelValues[0];
                    accel[1] = -this.accelValues[1];
                    accel[2] = this.accelValues[2];
                    magn[0] = -values[0];
                    magn[1] = -values[1];
                    magn[2] = values[2];
                }
                break;
            case Surface.ROTATION_270:
                if (Math.abs(this.accelValues[0]) > Math.abs(this.accelValues[2])) {
                    accel[0] = this.accelValues[1];
                    accel[1] = -this.accelValues[2];
                    accel[2] = -this.accelValues[0];
                    magn[0] = values[1];
                    magn[1] = -values[2];
                    magn[2] = -values[0];
                } else {
                    accel[0] = this.accelValues[1];
                    accel[1] = -this.accelValues[0];
                    accel[2] = this.accelValues[2];
                    magn[0] = values[1];
                    magn[1] = -values[0];
                    magn[2] = values[2];
                }
                break;
            case Surface.ROTATION_0:
            default:
                // In natural orientation an upright device has gravity mostly along y. Swapping y
                // and z (with z negated into the y slot) turns it into the flat case. A flat
                // device uses the sample arrays unchanged in the else branch.
                if (Math.abs(this.accelValues[1]) > Math.abs(this.accelValues[2])) {
                    accel[0] = this.accelValues[0];
                    accel[1] = -this.accelValues[2];
                    accel[2] = this.accelValues[1];
                    magn[0] = values[0];
                    magn[1] = -values[2];
                    magn[2] = values[1];
                } else {
                    accel = this.accelValues;
                    magn = values;
                }
        }

        // getRotationMatrix returns false when it cannot build a matrix from the two vectors, for
        // instance in free fall. The heading then keeps its last value.
        if (SensorManager.getRotationMatrix(this.rotationMatrix, this.inclinationMatrix, accel, magn)) {
            float[] orientation = new float[3];
            SensorManager.getOrientation(this.rotationMatrix, orientation);
            this.updateHeading(orientation[0]);
        }

    }

    /**
     * Fusion compass path. It turns the rotation vector into a matrix, remaps it for screen
     * rotation and posture, and passes the azimuth to updateHeading. rotationMatrix[8] is the
     * cosine of the angle between the device's z axis and vertical, so a value above 0.7 means the
     * device is tilted less than about 46 degrees from flat.
     */
    @SuppressLint({"NewApi"})
    private void onRotationVectorChanged(float[] values) {
        SensorManager.getRotationMatrixFromVector(this.rotationMatrix, values);
        Display display = this.getWindowManager().getDefaultDisplay();
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                if (this.rotationMatrix[8] > 0.7D) {
                    // Flat devices get only the screen rotation. Upright devices use Z as one
                    // axis so the azimuth follows where the back of the device points.
                    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, this.remappedMatrix);
                } else {
                    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, this.remappedMatrix);
                }
                break;
            case Surface.ROTATION_180:
                if (this.rotationMatrix[8] > 0.7D) {
                    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, this.remappedMatrix);
                } else {
                    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z, this.remappedMatrix);
                }
                break;
            case Surface.ROTATION_270:
                if (this.rotationMatrix[8] > 0.7D) {
                    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, this.remappedMatrix);
                } else {
                    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, this.remappedMatrix);
                }
                break;
            case Surface.ROTATION_0:
            default:
                // Flat in natural orientation needs no remap, so the matrix is copied into
                // remappedMatrix to keep the later getOrientation call the same for all branches.
                if (this.rotationMatrix[8] > 0.7D) {
                    System.arraycopy(this.rotationMatrix, 0, this.remappedMatrix, 0, 9);
                } else {
                    SensorManager.remapCoordinateSystem(this.rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, this.remappedMatrix);
                }
        }

        // orientation[0] is the azimuth in radians of the remapped frame; updateHeading converts
        // it and filters it.
        SensorManager.getOrientation(this.remappedMatrix, this.orientation);
        this.updateHeading(this.orientation[0]);
    }

    /**
     * Replaces the catalogue. All lookups in this class read the static field, so they see the new
     * map from then on.
     */
    public static void setCharts(ConcurrentHashMap<String, ChartInfo> charts) {
        MarineNavigator.charts = charts;
    }

    public PurchaseManager getPurchaseManager() {
        return this.aisBillingManager;
    }

    @Override
    public void onPurchasesUpdated(java.util.List<com.android.billingclient.api.Purchase> purchases) {
        // The AIS demo ends only while the store reports the "ais" product owned.
        boolean aisOwned = false;
        // The |= keeps the flag true once any purchase lists "ais". An empty list leaves it false
        // and turns the demo on.
        for (com.android.billingclient.api.Purchase purchase : purchases) {
            aisOwned |= purchase.getSkus().contains("ais");
        }
        ((AisFragment) this.getSupportFragmentManager().findFragmentById(R.id.ais_fragment)).setDemoEnabled(!aisOwned);
    }

    public ChartTouchController getMapController() {
        return mapController;
    }

    /**
     * Maps a screen point to chart pixels through the chart view, then to latitude and longitude
     * with the current chart's own conversion.
     */
    public GpsPosition convertToGeo(Waypoint screenPoint) {
        return chartView.getChart().pixelToLatLon(chartView.screenToChart(screenPoint));
    }

    public void moveMapTo(GpsPosition position) {
        chartView.updatePosition(position);
    }

    public static void prepareChartTransfer() {
    }

    /**
     * Callback from ChartLoadTask. It forwards the value to the switch-chart view, and on -1 it
     * applies the current chart again at its centre and zoom.
     */
    @Override
    public void onProgress(float progress) {
        if (switchChartView != null) {
            switchChartView.setProgress(progress);
        }

        if (progress == -1.0F && chartView != null) {
            chartView.applyChart(chartView.getChart(), chartView.getmidScreenPosition(), chartView.getZoom());
        }

    }

    /**
     * Called when the chart scan ends. It resets the progress display and looks up the displayed
     * chart in the catalogue by its .mnx file name. A hit is applied with the current centre and
     * zoom. A chart without a file, or one no longer listed, is replaced by "world.kap", which
     * onCreate always puts into the catalogue when storage is usable.
     */
    @Override
    public void onFinished() {
        if (switchChartView != null) {
            switchChartView.setProgress(-1.0F);
        }

        ChartInfo scannedChart;
        if (chartView != null) {
            ChartInfo chart = chartView.getChart();
            if (chart != null && chart.mnxFile != null) {
                scannedChart = charts.get(chart.mnxFile.getName());
                if (scannedChart != null) {
                    chartView.applyChart(scannedChart, chartView.getmidScreenPosition(), chartView.getZoom());
                } else {
                    scannedChart = charts.get("world.kap");
                    chartView.setChart(scannedChart);
                }
            } else {
                scannedChart = charts.get("world.kap");
                chartView.setChart(scannedChart);
            }
        }

        chartView.refreshCenter();
        // Clearing the reference lets onDestroy write the chart cache. It does so only when no
        // scan is pending or running.
        this.chartScanner = null;
    }

    /**
     * Started and stopped events refresh the ship's status or error text from the dispatcher's GPS
     * provider status and reset route following with null. Satellite updates go to the ship
     * marker.
     */
    @Override
    public void onGpsStatusEvent(int event, GpsStatus status) {
        // All GPS status events are ignored while paused.
        if (this.navigating) {
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    navigationView.ship.updateStatusMessage(LocationDispatcher.getInstance(this).getProviderStatus("gps"));
                    routeView.updateFollow(null);
                    return;
                case GpsStatus.GPS_EVENT_STOPPED:
                    navigationView.ship.updateErrorMessage(LocationDispatcher.getInstance(this).getProviderStatus("gps"));
                    routeView.updateFollow(null);
                    return;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    navigationView.ship.onGpsStatusChanged(status);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles results by request code: 1 chart import, 2 chart list, 4 way point editor, 5 way
     * point list, 6 way point file, 7 route file, 8 and 9 route points appended or prepended, 10
     * settings. Codes with a non-OK result mostly change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String fileName;
        ChartInfo ci;
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // A new import starts only when no import thread is registered. Otherwise the
                    // result just reopens the progress dialog of the running import.
                    if (this.importState == null || this.importState.registry == null) {
                        this.importState = new LoadState();
                        this.importState.currentFile = new File(data.getExtras().getString("file_to_import"));
                        BsbChart bsbChart = null;
                        // ZIP archives are scanned for .KAP and .MNX entries. Example: entries
                        // "a.kap", "readme.txt" and "b.MNX" give entries over "a.kap" and "b.MNX",
                        // and index 2 for the dialog title.
                        if (this.importState.currentFile.getName().toUpperCase(Locale.US).endsWith(".ZIP")) {
                            this.importState.archiveMode = true;
                            ZipFile zipFile = null;

                            try {
                                this.importState.entries = null;
                                zipFile = new ZipFile(this.importState.currentFile);
                                Enumeration<? extends ZipEntry> files = zipFile.entries();
                                ArrayList<String> rasters = new ArrayList<>();
                                while (files.hasMoreElements()) {
                                    fileName = files.nextElement().getName();
                                    if (fileName.toUpperCase(Locale.US).endsWith(".KAP") || fileName.toUpperCase(Locale.US).endsWith(".MNX")) {
                                        rasters.add(fileName);
                                    }
                                }

                                this.importState.entries = rasters.iterator();
                                this.importState.index = rasters.size();
                            } catch (IOException e) {
                                Log.i(TAG, "invalid zip archive");
                            } finally {
                                if (zipFile != null) {
                                    try {
                                        zipFile.close();
                                    } catch (IOException e) {
                                        Log.e(TAG, "Cannot close resources");
                                    }
                                }

                            }

                            // An unreadable archive leaves entries null and an archive without
                            // charts leaves it empty. Both end here with a toast, and no thread is
                            // started.
                            if (this.importState.entries == null || !this.importState.entries.hasNext()) {
                                this.importState = null;
                                Toast.makeText(appContext, "No charts found or all charts are up-to-date", Toast.LENGTH_LONG).show();
                                return;
                            }

                            // The first entry is taken here; handleImportMessage takes the rest
                            // after each completion. Progress is therefore 1 while the first entry
                            // runs.
                            this.importState.label = this.importState.entries.next();
                            ++this.importState.progress;
                        }

                        if (this.importState.archiveMode) {
                            if (this.importState.label.toUpperCase(Locale.US).endsWith(".KAP")) {
                                ZipFile zipFile = null;
                                InputStream inputStream = null;

                                try {
                                    zipFile = new ZipFile(this.importState.currentFile);
                                    inputStream = zipFile.getInputStream(zipFile.getEntry(this.importState.label));
                                    bsbChart = new BsbChart(inputStream);
                                } catch (IOException e) {
                                    Log.i(TAG, String.format("Cannot open entry %s of archive %s", this.importState.label, this.importState.currentFile));
                                } finally {
                                    if (zipFile != null) {
                                        try {
                                            zipFile.close();
                                        } catch (IOException e) {
                                            Log.e(TAG, "Cannot close resources");
                                        }
                                    }

                                    if (inputStream != null) {
                                        try {
                                            inputStream.close();
                                        } catch (IOException e) {
                                            Log.e(TAG, "Cannot close resources");
                                        }
                                    }

                                }
                            }
                        } else {
                            // A plain .KAP file is read directly. archiveMode stays false, so the
                            // dialog shows "Importing..." instead of a count.
                            bsbChart = new BsbChart(this.importState.currentFile);
                        }

                        if (bsbChart != null) {
                            // Same rough bar maximum as in handleImportMessage. Example: a 4800 by
                            // 6400 raster gives (20 + 1) * (20 + 1) * 4 / 3 = 588.
                            this.importState.fileCount = (bsbChart.rasterSize.width / 240 + 1) * (bsbChart.rasterSize.height / 320 + 1) * 4 / 3;
                            this.importState.currentName = bsbChart.name;
                        } else {
                            // Without a readable header the bar uses 100 and the label, which is
                            // null for a plain file.
                            this.importState.fileCount = 100;
                            this.importState.currentName = this.importState.label;
                        }

                        this.importState.registry = new ChartRegistry(this.messageHandler, this.importState);
                        this.importState.registry.start();
                    }

                    // Dialog 0 is shown for both a new and an already running import.
                    // onPrepareDialog then reads the current state.
                    this.showDialog(0);
                }
                break;
            // Result of the chart list. RESULT_FIRST_USER asks for an import, which reopens a
            // running one or launches ImportList with code 1. RESULT_OK selects a chart by name.
            case 2:
                if (resultCode == RESULT_FIRST_USER) {
                    if (this.importState != null && this.importState.registry != null) {
                        this.showDialog(0);
                    } else {
                        this.startActivityForResult(new Intent(this, ImportList.class), 1);
                    }
                    break;
                }

                if (resultCode == RESULT_OK) {
                    ci = charts.get(data.getExtras().getString("chart_name"));
                    if (ci != null) {
                        // A chart already in view keeps the geographic centre. The centre is
                        // turned into latitude and longitude on the old chart and back into pixels
                        // on the new one, at zoom 1. Other charts go through setChart.
                        if (ci.status == ChartInfo.ChartStatus.IN_VIEW) {
                            GpsPosition center = chartView.getChart().pixelToLatLon(chartView.getmidScreenPosition());
                            chartView.applyChart(ci, ci.latLonToPixel(center), 1.0F);
                        } else {
                            chartView.setChart(ci);
                        }

                        // A chart picked by hand puts the chart view into manual switch mode.
                        chartView.setSwitchMode(ChartView.SwitchMode.MANUAL);
                        break;
                    }

                    // A name missing from the catalogue falls back to the world chart and logs a
                    // warning.
                    chartView.setChart(charts.get("world.kap"));
                    Log.w(TAG, "wrong chart name returned");
                } else {
                    chartView.applyChart(chartView.getChart(), chartView.getmidScreenPosition(), chartView.getZoom());
                }

                // After a pick, a cancel or another result, a current chart whose .mnx file is no
                // longer in the catalogue is replaced by the world chart.
                if (chartView.getChart().mnxFile != null && !charts.containsKey(chartView.getChart().mnxFile.getName())) {
                    chartView.setChart(charts.get("world.kap"));
                }
                break;
            case 4:
                if (resultCode == RESULT_OK) {
                    // editedWayPoint is non-null only when an existing way point is being edited.
                    // add_waypoint clears it, so its result creates a new point.
                    if (this.editedWayPoint != null) {
                        // The same GpsPosition object is changed in place, then the way point view
                        // writes its list.
                        this.editedWayPoint.setLongitude(data.getExtras().getDouble("Longitude"));
                        this.editedWayPoint.setLatitude(data.getExtras().getDouble("Latitude"));
                        this.editedWayPoint.setExtras(data.getExtras());
                        wayPointsView.persistWayPoints();
                    } else {
                        GpsPosition wayPoint = new GpsPosition(data.getExtras().getDouble("Longitude"), data.getExtras().getDouble("Latitude"));
                        wayPoint.setExtras(data.getExtras());
                        ((WayPointsView) this.findViewById(R.id.way_points_view)).addWayPoint(wayPoint);
                    }
                }
                break;
            // RESULT_OK from the way point list centres the chart on the chosen point.
            // RESULT_FIRST_USER moves the marker there instead. Any other result changes nothing.
            case 5:
                if (resultCode != RESULT_OK) {
                    if (resultCode == RESULT_FIRST_USER) {
                        GpsPosition position = new GpsPosition(data.getExtras().getDouble("Longitude"), data.getExtras().getDouble("Latitude"));
                        navigationView.mark.setPosition(position);
                    }
                } else {
                    GpsPosition position = new GpsPosition(data.getExtras().getDouble("Longitude"), data.getExtras().getDouble("Latitude"));
                    chartView.updatePosition(position);
                }
                break;
            case 6:
                if (resultCode == RESULT_OK) {
                    // The file lists return the chosen path in an extra, and the matching view
                    // loads it.
                    fileName = data.getExtras().getString("waypoints_path");
                    wayPointsView.importFile(fileName);
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    fileName = data.getExtras().getString("route_path");
                    routeView.loadFromFile(fileName);
                }
                break;
            // Route editing results: 8 appends the point to the route and 9 prepends it. Both
            // points carry the editor's extras.
            case 8:
                if (resultCode == RESULT_OK) {
                    GpsPosition point = new GpsPosition(data.getExtras().getDouble("Longitude"), data.getExtras().getDouble("Latitude"));
                    point.setExtras(data.getExtras());
                    routeView.appendPoint(point);
                }
                break;
            case 9:
                if (resultCode == RESULT_OK) {
                    GpsPosition point = new GpsPosition(data.getExtras().getDouble("Longitude"), data.getExtras().getDouble("Latitude"));
                    point.setExtras(data.getExtras());
                    routeView.prependPoint(point);
                }
                break;
            // Runs after the settings screen for any result. The screen is redrawn, compass
            // visibility and route header are set again, and chart switching is either recomputed
            // for the current centre or, with automatic switching off, the numbers on the zoom
            // views are cleared.
            case 10:
                this.findViewById(R.id.screen).invalidate();
                this.findViewById(R.id.compass_scale).setVisibility(this.prefs.getBoolean("compass_visibility", true) ? View.VISIBLE : View.GONE);
                ((DashBoard) this.findViewById(R.id.dashboard)).setRouteHeader(routeView);
                if (this.prefs.getBoolean("auto_chart_switching", true)) {
                    chartView.refreshCenter();
                } else {
                    ((ZoomOutView) this.findViewById(R.id.lupe_minus)).clearNumber();
                    ((ZoomInView) this.findViewById(R.id.lupe_plus)).clearNumber();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Back never leaves directly. It opens dialog 1, whose Yes stops logging and both services
     * before finishing.
     */
    @Override
    public void onBackPressed() {
        this.showDialog(1);
    }

    /**
     * Clear marker and man overboard share the tail that hides the marker and leaves FollowMarker
     * scroll mode. Every other item goes to the map controller.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        navigationView.hideQuickInfo();
        int itemId = item.getItemId();
        if (itemId != R.id.clear_marker) {
            if (itemId != R.id.mob) {
                mapController.handleMenuItem(item);
                return super.onContextItemSelected(item);
            }
            // man overboard: the next position fix is stored as way point
            this.manOverboard = true;
            this.mobTimeMillis = System.currentTimeMillis();
        }

        // Man overboard also hides the marker here. onLocationChanged then places it on the next
        // fix.
        navigationView.mark.hide();
        if (mapController.getScrollMode() == ChartTouchController.ScrollMode.FollowMarker) {
            mapController.setScrollMode(ChartTouchController.ScrollMode.Manual, 0L);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The controller is called with null when the menu closes, the same call the default branch of
     * onOptionsItemSelected makes.
     */
    @Override
    public void onContextMenuClosed(Menu menu) {
        mapController.handleMenuItem(null);
        super.onContextMenuClosed(menu);
    }

    /**
     * Sets up the window, storage folders and the first chart, then inflates the layout and wires
     * the views. State comes from a retained SavedState, or on a fresh start from preferences.
     * Finally it resumes or starts background tasks, billing, services and the location
     * disclosure.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Notification channels exist only from API 26. The collision alert channel gets high
        // importance; the AIS and logger channels get default importance.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ais = new NotificationChannel("ais", this.getString(R.string.ais_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            ais.setDescription(this.getString(R.string.ais_channel_description));
            NotificationChannel aisAlert = new NotificationChannel("aisCollisionAlert", this.getString(R.string.ais_alert_channel_name), NotificationManager.IMPORTANCE_HIGH);
            aisAlert.setDescription(this.getString(R.string.ais_alert_channel_description));
            NotificationChannel logger = new NotificationChannel("logger", this.getString(R.string.logger_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
            logger.setDescription(this.getString(R.string.logger_channel_description));
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(ais);
            notificationManager.createNotificationChannel(aisAlert);
            notificationManager.createNotificationChannel(logger);
        }

        // FEATURE_NO_TITLE is requested on every API level except 11 to 13.
        if (Build.VERSION.SDK_INT > 13 || Build.VERSION.SDK_INT < 11) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The window is made fullscreen before setContentView.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        deviceUuid = NavigatorUtils.getDeviceUuid(this);
        // These static fields are filled again on every creation, so the static getters return the
        // newest activity and its assets.
        appContext = this;
        assets = this.getAssets();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        NavigatorUtils.applyTheme(this);
        // FLAG_KEEP_SCREEN_ON is set or cleared on every create so a changed preference
        // takes effect.
        if (this.prefs.getBoolean("keep_screen_on", false)) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A non-null retained state means this instance replaces one destroyed by a configuration
        // change. It restores both filters here and view state further down. On a fresh start both
        // filters begin at 0.
        SavedState savedState = (SavedState) this.getLastCustomNonConfigurationInstance();
        if (savedState != null) {
            this.smoothedBearing = savedState.bearing;
            this.smoothedHeading = savedState.heading;
        } else {
            this.smoothedBearing = 0.0F;
            this.smoothedHeading = 0.0F;
        }

        // A missing external files directory is taken as the first start of the app.
        File filesDir = this.getExternalFilesDir(null);
        boolean firstStart;
        if (filesDir != null && filesDir.exists()) {
            firstStart = false;
        } else {
            firstStart = true;
        }

        File[] storageDirs = NavigatorUtils.getStorageDirectories(this);
        ChartInfo chart;
        // All chart folders need a writable first storage directory. Without one only the built-in
        // world chart is loaded, and storage permission is requested with code 12, whose grant
        // recreates the activity.
        if (storageDirs[0] != null && storageDirs[0].canWrite()) {
            File chartsDir = new File(storageDirs[0], "charts");
            // First start: charts/Default and headers are created, the world chart is used, and
            // charts from the legacy folder are offered for take-over.
            if (firstStart) {
                if (!new File(chartsDir, "Default").mkdirs()) {
                    Toast.makeText(appContext, "Cannot create default chart folder.", Toast.LENGTH_LONG).show();
                    this.finish();
                }

                new File(storageDirs[0], "headers").mkdirs();
                chart = ChartInfo.loadFromPath("world.kap");
                charts.put("world.kap", chart);
                offerChartTakeOver();
            } else if (chartsDir.exists()) {
                if (savedState != null && savedState.chart != null) {
                    chart = savedState.chart;
                } else {
                    String chartName = this.prefs.getString("BSBChartFileName", null);
                    if (chartName != null) {
                        String setName = this.prefs.getString("ChartSetName", "Default");
                        File chartFile = null;
                        if (setName != null) {
                            for (File dir : storageDirs) {
                                chartFile = new File(dir, "charts" + File.separator + setName + File.separator + chartName);
                                if (chartFile.exists()) {
                                    break;
                                }
                            }
                        }

                        // Only an existing .MNX file is read. Anything else falls back to the
                        // world chart and removes the saved name, centre and zoom, so the centre
                        // lookup further down finds nothing and passes null.
                        if (chartFile != null && chartFile.exists() && chartFile.getPath().toUpperCase(Locale.US).endsWith(".MNX")) {
                            chart = ChartInfo.readFromFile(chartFile);
                        } else {
                            chart = null;
                        }
                    } else {
                        chart = null;
                    }

                    if (chart != null) {
                        charts.put(chart.mnxFile.getName(), chart);
                    } else {
                        chart = ChartInfo.loadFromPath("world.kap");
                        SharedPreferences.Editor editor = this.prefs.edit();
                        editor.remove("BSBChartFileName");
                        editor.remove("MidScreenPosX");
                        editor.remove("MidScreenPosY");
                        editor.remove("Zoom");
                        editor.commit();
                    }

                    // In this branch the world chart is put into the catalogue even when another
                    // chart was restored, so every fallback to "world.kap" finds it.
                    charts.put("world.kap", ChartInfo.loadFromPath("world.kap"));
                }
            } else {
                // Files directory present but charts folder missing: the folders are created,
                // ChartCopyTask is started with storageDirs[0] and the new Default folder, and the
                // legacy folder is offered for take-over.
                File defaultDir = new File(chartsDir, "Default");
                if (!defaultDir.mkdirs()) {
                    Toast.makeText(appContext, "Cannot create charts directory \"Default\".", Toast.LENGTH_LONG).show();
                    this.finish();
                }

                new File(storageDirs[0], "headers").mkdirs();
                this.chartImporter = (ChartCopyTask) (new ChartCopyTask(this, false, storageDirs[0])).execute(new File[]{storageDirs[0], defaultDir});
                offerChartTakeOver();
                chart = ChartInfo.loadFromPath("world.kap");
                charts.put("world.kap", chart);
                // The MNX root is the parent of the "mnx_root" preference path, for example
                // "/sdcard/MNX_ROOT/set" gives "/sdcard/MNX_ROOT", or MNX_ROOT on external
                // storage. The .MNX files of each subfolder are counted, and a count above 0 shows
                // migration dialog 13.
                String result = this.prefs.getString("mnx_root", null);
                String path;
                if (result != null) {
                    path = (new File(result)).getParent();
                    if (path == null) {
                        path = (new File(Environment.getExternalStorageDirectory(), "MNX_ROOT")).getPath();
                    }
                } else {
                    path = (new File(Environment.getExternalStorageDirectory(), "MNX_ROOT")).getPath();
                }

                this.mnxRootDir = new File(path);
                if (this.mnxRootDir.isDirectory()) {
                    this.mnxFileCount = 0;
                    File[] setDirs = this.mnxRootDir.listFiles(new NavigatorUtils.DirectoryFilter());
                    if (setDirs != null) {
                        for (File file : setDirs) {
                            File[] mnxList = file.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
                            if (mnxList != null) {
                                this.mnxFileCount += mnxList.length;
                            }
                        }
                    }

                    if (this.mnxFileCount > 0) {
                        this.showDialog(13);
                    }
                }
            }

            // bsb_root on external storage is created when missing. Without storage permission,
            // permission is requested with code 11, whose grant creates the folder later.
            File bsbRoot = new File(Environment.getExternalStorageDirectory(), "bsb_root");
            if (!bsbRoot.exists()) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    if (!bsbRoot.mkdirs()) {
                        Toast.makeText(appContext, "Cannot create default bsb_root directory. Saving waypoints, routes and tracks will not work.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 11);
                }
            }

            // Default preferences are written only when absent, so a path or set chosen earlier is
            // kept.
            if (!this.prefs.contains("bsb_root")) {
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putString("bsb_root", bsbRoot.getPath());
                editor.commit();
            }

            if (!this.prefs.contains("ChartSetName")) {
                File defaultSet = new File(storageDirs[0], "charts" + File.separator + "Default");
                if (!defaultSet.exists() && !defaultSet.mkdirs()) {
                    Toast.makeText(appContext, "Cannot create default chart set folder on SD-Card.", Toast.LENGTH_LONG).show();
                    this.finish();
                }

                SharedPreferences.Editor editor = this.prefs.edit();
                editor.putString("ChartSetName", defaultSet.getName());
                editor.commit();
            }
        } else {
            // No writable storage: with permission already granted only a toast is shown;
            // otherwise code 12 asks for it.
            chart = ChartInfo.loadFromPath("world.kap");
            charts.put("world.kap", chart);
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(appContext, "Cannot access storage. Only built-in world chart can be used.", Toast.LENGTH_LONG).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 12);
            }
        }

        this.setContentView(R.layout.main);
        // The orientation preference holds an int as a string, and it is parsed on every creation.
        this.setRequestedOrientation(Integer.parseInt(this.prefs.getString("screen_orientation", "-1")));
        this.findViewById(R.id.menu).setVisibility(View.VISIBLE);
        // The static view fields are assigned here, so the static getters return the views of this
        // instance from now on.
        chartView = (ChartView) this.findViewById(R.id.chart_view);
        wayPointsView = (WayPointsView) this.findViewById(R.id.way_points_view);
        wayPointsView.setChartView(chartView);
        navigationView = (NavigationView) this.findViewById(R.id.navigation_view);
        // The navigation and route views both open the context menu built in onCreateContextMenu.
        this.registerForContextMenu(navigationView);
        navigationView.attachChart(chartView);
        routeView = (RouteView) this.findViewById(R.id.route_view);
        ((DashBoard) this.findViewById(R.id.dashboard)).getDashBoardRoute().setRouteView(routeView);
        RouteView.OpMode routeOpMode;
        DashBoard.ViewMode dashBoardViewMode;
        // Route and dashboard modes come from the retained state. On a fresh start null is passed
        // to RouteView.attach.
        if (savedState != null) {
            routeOpMode = savedState.routeOpMode;
            dashBoardViewMode = savedState.dashBoardViewMode;
        } else {
            routeOpMode = null;
            dashBoardViewMode = null;
        }

        routeView.attach(chartView, routeOpMode, dashBoardViewMode);
        this.registerForContextMenu(routeView);
        TrackView trackView = (TrackView) this.findViewById(R.id.track_view);
        TrackViewControl trackViewControl = (TrackViewControl) this.findViewById(R.id.track_control);
        // GpsLogger is started only on a fresh start, not after a configuration change.
        if (savedState == null) {
            this.startService(new Intent(this, GpsLogger.class));
        }

        // Track visibility and its viewport are restored from the retained state. A fresh start
        // hides the track view.
        if (savedState != null) {
            trackView.setVisibility(savedState.trackVisibility);
            trackViewControl.setVisibility(savedState.trackVisibility);
            trackViewControl.setViewport(savedState.trackOffset, savedState.trackLength);
        } else {
            trackView.setVisibility(View.GONE);
        }

        // With no retained state, savedState.zoom throws NullPointerException, and the catch reads
        // the saved preference instead.
        float zoom;
        try {
            zoom = savedState.zoom;
        } catch (NullPointerException e) {
            try {
                zoom = this.prefs.getFloat("Zoom", 1.0F);
            } catch (ClassCastException e2) {
                // older versions stored the zoom as int
                zoom = this.prefs.getInt("Zoom", 1);
                // The int value is written back as a float, so later reads succeed without the
                // exception; a stored 2 becomes 2.0.
                SharedPreferences.Editor editor = this.prefs.edit();
                editor.remove("Zoom");
                editor.putFloat("Zoom", zoom);
                editor.commit();
            }
        }

        ScreenPoint screenPoint;
        try {
            // The same NullPointerException pattern is used for the centre. The saved centre is
            // used only when both coordinates are present; otherwise null goes to applyChart.
            screenPoint = savedState.midScreenPosition;
        } catch (NullPointerException e) {
            if (this.prefs.contains("MidScreenPosX") && this.prefs.contains("MidScreenPosY")) {
                screenPoint = new ScreenPoint();
                screenPoint.x = this.prefs.getInt("MidScreenPosX", 0);
                screenPoint.y = this.prefs.getInt("MidScreenPosY", 0);
            } else {
                screenPoint = null;
            }
        }

        switchChartView = (SwitchChartView) this.findViewById(R.id.earth);
        CompassScaleView scaleView = (CompassScaleView) this.findViewById(R.id.compass_scale);
        // mapController exists from here on; updateHeading, onLocationChanged and the menu
        // handlers use it.
        mapController = new ChartTouchController(this);
        chartView.applyChart(chart, screenPoint, zoom);
        if (savedState != null) {
            chartView.setSwitchMode(savedState.switchMode);
            chartView.setChartOrientation(savedState.chartOrientation);
        }

        // Ship and marker are restored in separate try blocks. A NullPointerException skips only
        // the step that raised it.
        if (savedState != null) {
            try {
                navigationView.ship.setPosition(savedState.shipPosition);
            } catch (NullPointerException e) {
            }

            try {
                navigationView.mark.setPosition(savedState.markPosition);
                if (!savedState.markerVisible) {
                    navigationView.mark.hide();
                }
            } catch (NullPointerException e) {
            }
        } else if (this.prefs.contains("MarkerLon") && this.prefs.contains("MarkerLat")) {
            navigationView.mark.setPosition(new GpsPosition(this.prefs.getFloat("MarkerLon", 0.0F), this.prefs.getFloat("MarkerLat", 0.0F)));
            if (this.prefs.getBoolean("MarkerVisibility", false)) {
                navigationView.mark.show();
            } else {
                navigationView.mark.hide();
            }
        }

        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        scaleView.setVisibility(this.prefs.getBoolean("compass_visibility", true) ? View.VISIBLE : View.GONE);
        if (savedState != null) {
            if (savedState.importState != null) {
                this.importState = savedState.importState;
                // States 0 and 1 mean the thread has not finished, so it only needs this
                // instance's handler to report to.
                if (this.importState.registry != null) {
                    if (this.importState.registry.state != 2) {
                        this.importState.registry.handler = this.messageHandler;
                    } else {
                        // import finished while the activity was being recreated
                        Message doneMessage = this.messageHandler.obtainMessage(1);
                        Bundle data = new Bundle();
                        data.putInt("progress", -1);
                        doneMessage.setData(data);
                        this.messageHandler.sendMessage(doneMessage);
                    }
                }
            }

            // The man overboard request and the edited way point survive rotation, so a fix or
            // editor result arriving later still lands correctly.
            this.manOverboard = savedState.manOverboard;
            this.mobTimeMillis = savedState.mobTimeMillis;
            this.editedWayPoint = savedState.editedWayPoint;
        }

        // Header sets are reloaded on every creation.
        loadWayPointSets();
        if (savedState != null) {
            // Tasks from the previous instance are taken over only while unfinished, and are
            // attached to this instance. A fresh start launches the chart scan and removes a
            // downloaded update package.
            if (savedState.chartScanner != null && savedState.chartScanner.getStatus() != AsyncTask.Status.FINISHED) {
                this.chartScanner = savedState.chartScanner;
                this.chartScanner.setListener(this);
            }

            if (savedState.chartImporter != null && savedState.chartImporter.getStatus() != AsyncTask.Status.FINISHED) {
                this.chartImporter = savedState.chartImporter;
                this.chartImporter.showProgressDialog(this);
            }

            if (savedState.mnxMigrator != null && savedState.mnxMigrator.getStatus() != AsyncTask.Status.FINISHED) {
                this.mnxMigrator = savedState.mnxMigrator;
                this.mnxMigrator.attach(this);
            }

            if (savedState.updateTask != null && savedState.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
                this.updateTask = savedState.updateTask;
                this.updateTask.attach(this);
            }
        } else {
            if (Build.VERSION.SDK_INT >= 11) {
                // On API 11 and later the scan runs on the thread pool executor, so it does not
                // wait behind other AsyncTasks on the serial default executor.
                this.chartScanner = (ChartLoadTask) (new ChartLoadTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                this.chartScanner = (ChartLoadTask) (new ChartLoadTask(this)).execute(new Void[0]);
            }

            UpdateDownloader.deletePackageFile();
        }

        // Licence check and purchase manager are created on every creation and released in
        // onDestroy.
        this.billingManager = new LicenseVerifier(this);
        this.billingManager.checkLicense();
        this.aisBillingManager = new PurchaseManager(this, this);

        ((AisFragment) this.getSupportFragmentManager().findFragmentById(R.id.ais_fragment)).setDemoEnabled(this.aisBillingManager.isSupported());

        // The AIS service and view start only when the "ais_on_off" preference is set.
        if (prefs.getBoolean("ais_on_off", false)) {
            this.startService(new Intent(this, AisService.class));
            ((AisFragment) this.getSupportFragmentManager().findFragmentById(R.id.ais_fragment)).showAisView();
        }
        // With GPS enabled but fine location not granted, the disclosure dialog is shown.
        // Listeners are added in onResume and by permission result 0.
        LocationDispatcher dispatcher = LocationDispatcher.getInstance(this);
        if (dispatcher.isProviderEnabled("gps")) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {

                navigationView.ship.updateStatusMessage(dispatcher.getProviderStatus("gps"));

            } else {
                LocationDisclosureDialog dlg = new LocationDisclosureDialog();
                dlg.show(this.getSupportFragmentManager(), "location_update_disclosure");
            }
        }

    }

    /**
     * One menu resource serves both registered views, and its groups depend on route state. Follow
     * and display modes show marker and way point items. With the route hidden, the way point
     * group follows the way point view, while set_waypoint always stays visible.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        this.getMenuInflater().inflate(R.menu.context_marker, menu);
        // While a route is being edited, only routing items are offered.
        if (routeView.getVisibility() == View.VISIBLE) {
            switch (routeView.getOpMode()) {
                case Edit:
                    menu.setGroupVisible(R.id.marker_context, false);
                    menu.setGroupVisible(R.id.waypoint_context, false);
                    menu.setGroupVisible(R.id.routing_context, true);
                    break;
                case Follow:
                    menu.setGroupVisible(R.id.marker_context, true);
                    // Clear marker is offered only while the marker is visible.
                    menu.findItem(R.id.clear_marker).setVisible(navigationView.mark.isVisible());
                    menu.setGroupVisible(R.id.waypoint_context, true);
                    menu.setGroupVisible(R.id.routing_context, false);
                    break;
                default:
                    menu.setGroupVisible(R.id.marker_context, true);
                    menu.findItem(R.id.clear_marker).setVisible(navigationView.mark.isVisible());
                    menu.setGroupVisible(R.id.waypoint_context, true);
                    menu.setGroupVisible(R.id.routing_context, false);
                    break;
            }
        } else {
            menu.setGroupVisible(R.id.marker_context, true);
            menu.findItem(R.id.clear_marker).setVisible(navigationView.mark.isVisible());
            if (wayPointsView.getVisibility() == View.VISIBLE) {
                menu.setGroupVisible(R.id.waypoint_context, true);
            } else {
                menu.setGroupVisible(R.id.waypoint_context, false);
                menu.findItem(R.id.set_waypoint).setVisible(true);
            }

            menu.setGroupVisible(R.id.routing_context, false);
        }

    }

    /**
     * Builds each numbered dialog once; onPrepareDialog fills in what changes between showings.
     * Ids: 0 import progress, 1 exit, 2 clear track, 3 save track, 4 and 6 route name, 5 save
     * route changes, 7 way point file name, 8 and 9 licence, 10 symbol filter, 11 chart take-over,
     * 12 delete way points, 13 migration, 14 builder code.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                // Without an import there is nothing to show. The method returns null, and then no
                // dialog is shown.
                if (this.importState == null) {
                    return null;
                }

                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                this.progressDialog.setTitle("Importing...");
                this.progressDialog.setMessage("Raster Navigation Chart");
                // Cancel stops the current thread and clears entries,
                // so its completion ends the archive loop.
                this.progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MarineNavigator.this.importState.registry != null) {
                            MarineNavigator.this.importState.registry.cancel();
                            MarineNavigator.this.importState.entries = null;
                            MarineNavigator.chartView.applyChart(MarineNavigator.chartView.getChart(), MarineNavigator.chartView.getmidScreenPosition(), MarineNavigator.chartView.getZoom());
                        }

                    }
                });
                // "Skip One" (the negative button) exists only for archives. It stops the current
                // entry but keeps entries, so the next one starts.
                if (this.importState.archiveMode) {
                    this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Skip One", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (MarineNavigator.this.importState.registry != null) {
                                MarineNavigator.this.importState.registry.cancel();
                            }

                        }
                    });
                }

                return this.progressDialog;
            // Yes stops track logging and both services before finishing. The message text is
            // chosen in onPrepareDialog.
            case 1: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Exit").setMessage("").setIcon(R.drawable.ic_dialog_exit).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TrackView) MarineNavigator.this.findViewById(R.id.track_view)).stopLogging();
                        MarineNavigator.this.stopService(new Intent(MarineNavigator.this, GpsLogger.class));
                        MarineNavigator.this.stopService(new Intent(MarineNavigator.this, AisService.class));
                        MarineNavigator.this.finish();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case 2: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Delete removes all track data through the track view and only logs when the view
                // is missing.
                builder.setMessage("This will delete all track data.\nAre you sure?\nData cannot be restored!").setCancelable(false).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackView tv = (TrackView) MarineNavigator.this.findViewById(R.id.track_view);
                        if (tv != null) {
                            tv.deleteTrack();
                        } else {
                            Log.e(MarineNavigator.TAG, "Couldn't clear track. View doesn't exist.");
                        }

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case 3: {
                // The text field gets id 0 so onPrepareDialog can find it with findViewById(0) and
                // fill in the current file name.
                final EditText input = new EditText(this);
                input.setId(0);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("FileName:").setCancelable(false).setView(input).setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackView tv = (TrackView) MarineNavigator.this.findViewById(R.id.track_view);
                        if (tv != null) {
                            tv.saveTrack(input.getText().toString());
                        } else {
                            Log.e(MarineNavigator.TAG, "Couldn't save track. View doesn't exist.");
                        }

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case 4:
            // Ids 4 and 6 share one builder. The listeners read id, and only dialog 6 clears the
            // route after Save or Cancel. Dialog 6 is opened from dialog 5 when the route has no
            // file name.
            case 6: {
                final EditText input = new EditText(this);
                input.setId(0);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("FileName:").setCancelable(false).setView(input).setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RouteView rv = (RouteView) MarineNavigator.this.findViewById(R.id.route_view);
                        if (rv != null) {
                            rv.renameRoute(input.getText().toString());
                            // dialog 6 is shown while closing the route
                            if (id == 6) {
                                rv.clearRoute();
                            }
                        } else {
                            Log.e(MarineNavigator.TAG, "Couldn't save route. View doesn't exist.");
                        }

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        RouteView rv = (RouteView) MarineNavigator.this.findViewById(R.id.route_view);
                        if (id == 6) {
                            rv.clearRoute();
                        }

                    }
                });
                return builder.create();
            }
            case 5: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // A route with a file name is exported and cleared at once. An unnamed route goes
                // to dialog 6 to be named first. No discards the changes and clears the route.
                builder.setMessage("Do you want to save changes to route").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RouteView rv = (RouteView) MarineNavigator.this.findViewById(R.id.route_view);
                        if (rv.getFileName() != null) {
                            rv.exportRoute();
                            rv.clearRoute();
                        } else {
                            MarineNavigator.this.showDialog(6);
                        }

                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ((RouteView) MarineNavigator.this.findViewById(R.id.route_view)).clearRoute();
                    }
                });
                return builder.create();
            }
            case 7: {
                final EditText input = new EditText(this);
                input.setId(0);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("FileName:").setCancelable(false).setView(input).setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WayPointsView wpv = (WayPointsView) MarineNavigator.this.findViewById(R.id.way_points_view);
                        if (wpv != null) {
                            wpv.setFileName(input.getText().toString());
                        } else {
                            Log.e(MarineNavigator.TAG, "Couldn't save way points. View doesn't exist.");
                        }

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case 8:
            case 9: {
                // 9 offers a new try of the licence check. 8 opens the app's store page through an
                // ACTION_VIEW intent and finishes. Exit finishes in both.
                boolean retry = id == 9;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.unlicensed_dialog_title).setMessage(retry ? R.string.unlicensed_dialog_retry_message : R.string.unlicensed_dialog_message).setCancelable(false).setPositiveButton(retry ? R.string.retry_button : R.string.buy_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (retry) {
                            MarineNavigator.this.billingManager.retry();
                        } else {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + MarineNavigator.this.getPackageName()));
                            MarineNavigator.this.startActivity(marketIntent);
                            MarineNavigator.this.finish();
                        }

                    }
                }).setNegativeButton(R.string.exit_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarineNavigator.this.finish();
                    }
                });
                return builder.create();
            }
            case 10: {
                // Lists every way point symbol name with its current visibility. Each tick changes
                // the icon's visibility at once.
                final WaypointSymbols symbols = WaypointSymbols.getInstance();
                final String[] symNames = symbols.getNames().toArray(new String[0]);
                final boolean[] symActive = new boolean[symNames.length];

                for (int i = 0; i < symNames.length; ++i) {
                    symActive[i] = symbols.getIcon(symNames[i]).isVisible();
                }

                return (new AlertDialog.Builder(this)).setTitle("Select way points to display").setMultiChoiceItems(symNames, symActive, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        symbols.getIcon(symNames[which]).setVisible(isChecked);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Visibility is stored only on cancel, as a boolean per symbol under
                        // "wptt-" plus the name, and then the way point view redraws.
                        SharedPreferences.Editor editor = MarineNavigator.this.prefs.edit();

                        for (int i = 0; i < symActive.length; ++i) {
                            editor.putBoolean("wptt-" + symNames[i], symActive[i]);
                        }

                        editor.commit();
                        MarineNavigator.wayPointsView.invalidate();
                    }
                }).create();
            }
            case 11: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Copy and Move both run ChartCopyTask from the legacy folder into charts/Default.
                // The second constructor argument is true for Copy and false for Move.
                builder.setMessage("Marine Navigator Lite found.\nDo you want to take over\nimported charts?").setCancelable(false).setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarineNavigator.this.chartImporter = (ChartCopyTask) (new ChartCopyTask(MarineNavigator.this, true, MarineNavigator.externalChartsDir))
                                .execute(new File[]{MarineNavigator.externalChartsDir, new File(MarineNavigator.this.getExternalFilesDir(null), "charts/Default")});
                    }
                }).setNeutralButton("Move", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarineNavigator.this.chartImporter = (ChartCopyTask) (new ChartCopyTask(MarineNavigator.this, false, MarineNavigator.externalChartsDir))
                                .execute(new File[]{MarineNavigator.externalChartsDir, new File(MarineNavigator.this.getExternalFilesDir(null), "charts/Default")});
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case 12: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Delete Confirmation").setMessage("You are about to delete all way points.\nAre you sure?").setIcon(R.drawable.dialog_warning).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarineNavigator.wayPointsView.clearWayPoints();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case 13: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Due to changed access permissions\nMarine Navigator will not support external charts folders anymore.\nDo you want to migrate imported external charts?\nPress \"Migrate Now\" to migrate all charts in MNX_ROOT.\nPress \"Cancel\" to migrate later (see menu option \"Migrate\" on Chart List Screen).").setCancelable(false).setPositiveButton("Migrate MNX_ROOT Now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File mnxRoot = new File(PreferenceManager.getDefaultSharedPreferences(MarineNavigator.this).getString("mnx_root", ""));
                        // The task gets the root folder and MNX count that onCreate found.
                        MarineNavigator.this.mnxMigrator = (ChartMigrationTask) (new ChartMigrationTask(MarineNavigator.this, MarineNavigator.this.mnxRootDir, MarineNavigator.this.mnxFileCount)).execute(new Void[0]);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            }
            case 14: {
                final EditText code = new EditText(this);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("OEM License required.\nEnter builder code to retrieve license!").setCancelable(false).setView(code).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace is trimmed before the checks. Codes shorter than 8
                        // characters, or without two leading digits, finish the activity. Example:
                        // "07ABCDEF" sends 7 and "ABCDEF" to requestOemLicense.
                        String oemKey = code.getText().toString().trim();

                        try {
                            if (oemKey.length() < 8) {
                                Toast.makeText(MarineNavigator.this, "Builder Code too short", Toast.LENGTH_LONG).show();
                                MarineNavigator.this.finish();
                                return;
                            }

                            // first two digits select the builder, the rest is the code
                            MarineNavigator.this.billingManager.requestOemLicense(Integer.parseInt(oemKey.substring(0, 2)), oemKey.substring(2));
                        } catch (NumberFormatException e) {
                            Toast.makeText(MarineNavigator.this, "Invalid Builder Code", Toast.LENGTH_LONG).show();
                            MarineNavigator.this.finish();
                        }

                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MarineNavigator.this.finish();
                    }
                });
                return builder.create();
            }
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Releases billing and location listeners, then saves chart, centre, zoom, marker and scroll
     * mode to preferences for the next fresh start. A configuration change only detaches the tasks
     * passed on in SavedState. A real destroy cancels a running import, writes the chart cache and
     * cancels the scan.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        if (this.billingManager != null) {
            this.billingManager.destroy();
            this.billingManager = null;
        }

        Log.d(TAG, "Destroying billing manager.");
        if (this.aisBillingManager != null) {
            this.aisBillingManager.destroy();
        }

        LocationDispatcher.getInstance(this).removeLocationListener(this);
        GpsStatusDispatcher.getInstance(this).removeListener(this);
        // A running import survives a configuration change, so it is cancelled only on a real
        // destroy. Clearing entries keeps the completion message from starting another archive
        // entry.
        if (!this.configChanging && this.importState != null && this.importState.registry != null) {
            this.importState.registry.cancel();
            this.importState.entries = null;
        }

        SharedPreferences.Editor editor = this.prefs.edit();
        // Charts without an .mnx file, such as the world chart, remove the saved name, and
        // onCreate then falls back to the world chart.
        if (chartView.getChart().mnxFile != null) {
            editor.putString("BSBChartFileName", chartView.getChart().mnxFile.getName());
        } else {
            editor.remove("BSBChartFileName");
        }

        // Centre coordinates are truncated to int, so 512.8 is stored as 512. onCreate reads them
        // back as ints.
        PlanarPoint midScreenPosition = chartView.getmidScreenPosition();
        if (midScreenPosition != null) {
            editor.putInt("MidScreenPosX", (int) midScreenPosition.x);
            editor.putInt("MidScreenPosY", (int) midScreenPosition.y);
            editor.putFloat("Zoom", chartView.getZoom());
        } else {
            editor.remove("MidScreenPosX");
            editor.remove("MidScreenPosY");
            editor.remove("Zoom");
        }

        Location markerPosition = navigationView.mark.getPosition();
        if (markerPosition != null) {
            editor.putFloat("MarkerLon", (float) markerPosition.getLongitude());
            editor.putFloat("MarkerLat", (float) markerPosition.getLatitude());
            editor.putBoolean("MarkerVisibility", navigationView.mark.isVisible());
        } else {
            editor.remove("MarkerLon");
            editor.remove("MarkerLat");
            editor.remove("MarkerVisibilty");
        }

        // The scroll mode is stored by its enum name.
        editor.putString("ScrollMode", mapController.getScrollMode().name());
        editor.commit();
        // The tasks are passed to the next instance through SavedState, so here they are only
        // detached from this one.
        if (this.configChanging) {
            if (this.chartScanner != null) {
                this.chartScanner.clearListener();
            }

            if (this.chartImporter != null) {
                this.chartImporter.detach();
            }

            if (this.mnxMigrator != null) {
                this.mnxMigrator.dismissDialog();
            }

            if (this.updateTask != null) {
                this.updateTask.detach();
            }
        } else {
            // The catalogue is written to the "cash" file of the current chart set only when no
            // scan is pending or running.
            if (charts != null && (this.chartScanner == null || this.chartScanner.getStatus() == AsyncTask.Status.FINISHED)) {
                File cacheFile = new File(this.getExternalFilesDir(null), "charts" + File.separator + this.prefs.getString("ChartSetName", "Default") + File.separator + "cash");
                ChartFileWriter chartFileWriter = new ChartFileWriter(cacheFile);
                chartFileWriter.writeAll(charts);
                chartFileWriter.close();
            }

            if (this.chartScanner != null) {
                this.chartScanner.cancel(true);
                this.chartScanner = null;
            }
        }

        // Symbol state is reset on every destroy, including configuration changes.
        WaypointSymbols.reset();
    }

    /**
     * Smooths the GPS bearing and writes it back into the Location. While navigating, it moves the
     * chart in FollowShip mode, sets the true course when the map is idle, updates the ship, route
     * following and track, and finishes a pending man overboard.
     */
    @Override
    public void onLocationChanged(Location loc) {
        float zeta;
        float tau;
        float filterConst;
        if (loc.hasBearing()) {
            // The default "0" gives tau = 1 / 0 = infinity and a previous-value weight of 0, so
            // the raw bearing passes through unchanged. "3" gives tau 1/3 and a weight of 0.75.
            zeta = Float.parseFloat(this.prefs.getString("true_course_low_pass_tc", "0"));
            tau = 1.0F / zeta;
            // weight of the previous value in the low-pass filter
            filterConst = 1.0F / (tau + 1.0F);
            float newBearing = loc.getBearing();
            // Bearings wrap at 0/360. With weight 0.75, smoothed 350 and new 10 become 350 and
            // 370, giving 355. Smoothed 355 and new 20 give 361.25, which the check below turns
            // into 1.25.
            if (newBearing < 90.0F && this.smoothedBearing > 270.0F) {
                newBearing += 360.0F;
            } else if (newBearing > 270.0F && this.smoothedBearing < 90.0F) {
                this.smoothedBearing += 360.0F;
            }

            this.smoothedBearing = this.smoothedBearing * filterConst + (1.0F - filterConst) * newBearing;
            if (this.smoothedBearing > 360.0F) {
                this.smoothedBearing -= 360.0F;
            }

            loc.setBearing(this.smoothedBearing);
        }

        if (this.navigating) {
            GpsPosition position = new GpsPosition(loc);
            // The chart moves and turns only when the controller is idle and no cursor is active.
            // The ship, route and track below are updated in every case.
            if (mapController.isIdle() && !mapController.isCursorActive()) {
                if (mapController.getScrollMode() == ChartTouchController.ScrollMode.FollowShip) {
                    chartView.updatePosition(position);
                }

                if (position.hasBearing()) {
                    chartView.setTrueCourse(position.getBearing());
                }
            }

            navigationView.ship.setPosition(position);
            routeView.updateFollow(position);
            TrackView trackView = (TrackView) this.findViewById(R.id.track_view);
            if (trackView != null) {
                trackView.invalidate();
            }

            // The first fix after the man overboard item becomes a way point stored with the time
            // since the item was chosen, and the marker moves there. Clearing the flag means only
            // one point is added.
            if (this.manOverboard) {
                wayPointsView.addManOverBoard(position, System.currentTimeMillis() - this.mobTimeMillis);
                navigationView.mark.setPosition(position);
                this.manOverboard = false;
            }
        }

    }

    /**
     * Consumes every item and returns true. File actions first check storage permission; when it
     * is missing they request it with a code that onRequestPermissionsResult maps back to the same
     * action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RouteView rv;
        Intent i;
        TrackView tv;
        Location center;
        Intent newWp;
        View tc;
        switch (item.getItemId()) {
            case R.id.update_app:
                this.updateTask = new UpdateDownloader(this);
                this.updateTask.execute(new Void[0]);
                break;
            case R.id.import_chart:
                // An import in progress reopens its dialog instead of starting another.
                if (this.importState != null) {
                    this.showDialog(0);
                } else {
                    this.startActivityForResult(new Intent(this, ImportList.class), 1);
                }
                break;
            case R.id.settings:
                this.startActivityForResult(new Intent(this, Preferences.class), 10);
                break;
            case R.id.show_help:
                this.startActivity(new Intent(this, Help.class));
                break;
            case R.id.save_track:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    tv = (TrackView) this.findViewById(R.id.track_view);
                    if (tv != null) {
                        tv.saveCurrentTrack();
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                }
                break;
            case R.id.save_as_track:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    this.showDialog(3);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                }
                break;
            case R.id.list_waypoints:
                this.startActivityForResult(new Intent(this, WayPointsList.class), 5);
                break;
            case R.id.del_all_waypoints:
                this.showDialog(12);
                break;
            case R.id.save_as_waypoints:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    this.showDialog(7);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 4);
                }
                break;
            case R.id.save_waypoints:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    wayPointsView.exportFile();
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 5);
                }
                break;
            case R.id.open_waypoints:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    i = new Intent(this, WayPointsFileList.class);
                    this.startActivityForResult(i, 6);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
                }
                break;
            case R.id.select_waypoints:
                this.showDialog(10);
                break;
            case R.id.close_rte:
                rv = (RouteView) this.findViewById(R.id.route_view);
                if (rv != null) {
                    // Closing a changed route asks through dialog 5 whether to save it. An
                    // unchanged route is cleared at once.
                    if (rv.isModified()) {
                        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                            this.showDialog(5);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 9);
                        }
                    } else {
                        rv.clearRoute();
                    }
                }
                break;
            case R.id.new_rte:
                rv = (RouteView) this.findViewById(R.id.route_view);
                if (rv != null) {
                    // A new route starts only from a cleared one. Changes first go through dialog
                    // 5, and then the item has to be chosen again.
                    if (rv.isModified()) {
                        this.showDialog(5);
                    } else {
                        rv.clearRoute();
                        rv.handleMenuItem(R.id.new_rte);
                    }
                }
                break;
            case R.id.save_rte:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    rv = (RouteView) this.findViewById(R.id.route_view);
                    if (rv != null) {
                        rv.exportRoute();
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 8);
                }
                break;
            case R.id.save_as_rte:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    this.showDialog(4);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 7);
                }
                break;
            case R.id.open_rte:
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    rv = (RouteView) this.findViewById(R.id.route_view);
                    if (rv != null) {
                        if (rv.isModified()) {
                            this.showDialog(5);
                        } else {
                            rv.clearRoute();
                            i = new Intent(appContext, RouteFileList.class);
                            this.startActivityForResult(i, 7);
                        }
                    }
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 6);
                }
                break;
            // The way point editor opens at the current map centre. Clearing editedWayPoint makes
            // request 4 add a new point.
            case R.id.add_waypoint:
                chartView = (ChartView) this.findViewById(R.id.chart_view);
                center = chartView.getChart().pixelToLatLon(chartView.getmidScreenPosition());
                newWp = new Intent(getAppContext(), EditWayPoint.class);
                newWp.putExtra("Longitude", center.getLongitude());
                newWp.putExtra("Latitude", center.getLatitude());
                this.editedWayPoint = null;
                this.startActivityForResult(newWp, 4);
                break;
            case R.id.show_track:
                tv = (TrackView) this.findViewById(R.id.track_view);
                tc = (TrackViewControl) this.findViewById(R.id.track_control);
                // Show track toggles the track view and its control together.
                if (tv.getVisibility() == View.GONE) {
                    tv.setVisibility(View.VISIBLE);
                    tc.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                    tc.setVisibility(View.GONE);
                }
                break;
            case R.id.start_logging:
                tv = (TrackView) this.findViewById(R.id.track_view);
                tc = (TrackViewControl) this.findViewById(R.id.track_control);
                // The menu title tells the state: the "start" title starts logging, any other
                // stops it.
                if (item.getTitle().equals(this.getString(R.string.start_logging))) {
                    tv.startLogging();
                    tv.setVisibility(View.VISIBLE);
                    tc.setVisibility(View.VISIBLE);
                } else {
                    tv.stopLogging();
                    tv.setVisibility(View.GONE);
                    tc.setVisibility(View.GONE);
                }
                break;
            case R.id.clear_track:
                this.showDialog(2);
                break;
            case R.id.exit:
                this.showDialog(1);
                break;
            // With the demo off, the first "ais" purchase is shown in an info dialog. With the
            // demo on, "ais" purchases are restored.
            case R.id.upgrade_ais:
                if (this.aisBillingManager != null) {
                    if (!((AisFragment) ((FragmentActivity) getAppContext()).getSupportFragmentManager().findFragmentById(R.id.ais_fragment)).isDemoEnabled()) {
                        // Picks the first purchase whose SKUs include "ais". purchase stays null if
                        // there is none.
                        Iterator<com.android.billingclient.api.Purchase> iterator = this.aisBillingManager.getPurchases().iterator();
                        com.android.billingclient.api.Purchase purchase = null;

                        while (iterator.hasNext()) {
                            com.android.billingclient.api.Purchase p = iterator.next();
                            if (p.getSkus().contains("ais")) {
                                purchase = p;
                                break;
                            }
                        }

                        PurchaseDialogFragment purchaseDialog = PurchaseDialogFragment.newInstance("AIS Billing Info", purchase);
                        purchaseDialog.show(this.getFragmentManager(), "AIS_BILLING_INFO");
                    } else {
                        this.aisBillingManager.restore("ais");
                    }
                } else {
                    Log.e(TAG, "billing manager not available.");
                }
                break;
            default:
                // Unhandled ids go to the route view, then the map controller is called with null.
                rv = (RouteView) this.findViewById(R.id.route_view);
                if (rv != null) {
                    rv.handleMenuItem(item.getItemId());
                }

                mapController.handleMenuItem(null);
        }

        return true;
    }

    /**
     * Location listeners stay registered while paused only when "gps_activation" is set. Sensors
     * are always unregistered and navigating is cleared, so callbacks that still arrive are
     * ignored.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        if (!this.prefs.getBoolean("gps_activation", false)) {
            LocationDispatcher.getInstance(this).removeLocationListener(this);
            GpsStatusDispatcher.getInstance(this).removeListener(this);
        }

        ((TrackView) this.findViewById(R.id.track_view)).unbindGpsService();
        this.navigating = false;
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }

    }

    /**
     * Refreshes dialogs on each showing: import title, name and bar, the exit message depending on
     * recording, and the file names in the track, route and way point dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        EditText input;
        switch (id) {
            case 0:
                ProgressDialog importDialog = (ProgressDialog) dialog;
                if (this.importState.archiveMode) {
                    // Example: an archive with 3 charts on its second entry reads "Importing chart
                    // 2 of 3".
                    importDialog.setTitle(String.format("Importing chart %d of %d", this.importState.progress, this.importState.index));
                    if (this.importState.currentName != null) {
                        importDialog.setMessage(this.importState.currentName);
                    }
                } else {
                    importDialog.setTitle("Importing...");
                    if (this.importState.currentName != null) {
                        importDialog.setMessage(this.importState.currentName);
                    }
                }

                // The bar restarts at 0 with fileCount as maximum for each entry.
                importDialog.setProgress(0);
                importDialog.setMax(this.importState.fileCount);
                break;
            case 1:
                AlertDialog alertDialog = (AlertDialog) dialog;
                TrackView trackView = (TrackView) this.findViewById(R.id.track_view);
                if (trackView.isRecording()) {
                    alertDialog.setMessage("Logging will be stopped!\nAre you sure?");
                } else {
                    alertDialog.setMessage("Are you sure?");
                }
                break;
            case 2:
            case 5:
            default:
                break;
            case 3:
                TrackView tv = (TrackView) this.findViewById(R.id.track_view);
                // The field created with id 0 in onCreateDialog is filled with the current file
                // name, or emptied when there is none.
                input = (EditText) dialog.findViewById(0);
                if (tv.getFileName() != null) {
                    input.setText(tv.getFileName());
                } else {
                    input.setText("");
                }
                break;
            case 4:
            case 6:
                routeView = (RouteView) this.findViewById(R.id.route_view);
                input = (EditText) dialog.findViewById(0);
                if (routeView.getFileName() != null) {
                    input.setText(routeView.getFileName());
                } else {
                    input.setText("");
                }
                break;
            case 7:
                WayPointsView wpv = (WayPointsView) this.findViewById(R.id.way_points_view);
                input = (EditText) dialog.findViewById(0);
                if (wpv.getFileName() != null) {
                    input.setText(wpv.getFileName());
                } else {
                    input.setText("");
                }
        }

    }

    /**
     * Sets menu titles and visibility from current state. The start_logging title it writes is
     * what onOptionsItemSelected compares to choose between starting and stopping.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        TrackView tv = (TrackView) this.findViewById(R.id.track_view);
        MenuItem startStopLogging = menu.findItem(R.id.start_logging);
        if (tv.isRecording()) {
            startStopLogging.setTitle(this.getString(R.string.stop_logging));
        } else {
            startStopLogging.setTitle(this.getString(R.string.start_logging));
        }

        MenuItem showTrack = menu.findItem(R.id.show_track);
        if (tv.getVisibility() == View.GONE) {
            showTrack.setTitle(this.getString(R.string.display_track));
        } else {
            showTrack.setTitle(this.getString(R.string.hide_track));
        }

        showTrack.setVisible(true);
        // Save, save as and clear are offered only for a non-empty track, and save only when the
        // track has a file.
        if (!tv.isEmpty()) {
            menu.findItem(R.id.save_as_track).setVisible(true);
            menu.findItem(R.id.save_track).setVisible(tv.hasFile());
            menu.findItem(R.id.clear_track).setVisible(true);
        } else {
            menu.findItem(R.id.save_as_track).setVisible(false);
            menu.findItem(R.id.save_track).setVisible(false);
            menu.findItem(R.id.clear_track).setVisible(false);
        }

        routeView = (RouteView) this.findViewById(R.id.route_view);
        MenuItem routeModeItem = menu.findItem(R.id.routing);
        // Route submenu groups by mode: Display shows file open and close plus display items, Edit
        // shows close and edit items, Follow only follow items, Off only file open. save_rte is
        // hidden in Display and Edit when the route has no name.
        switch (routeView.getOpMode()) {
            case Display:
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_open, true);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_close, true);
                if (!routeView.hasRouteName()) {
                    routeModeItem.getSubMenu().findItem(R.id.save_rte).setVisible(false);
                }

                routeModeItem.getSubMenu().setGroupVisible(R.id.route_display, true);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_edit, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_follow, false);
                break;
            case Edit:
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_open, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_close, true);
                if (!routeView.hasRouteName()) {
                    routeModeItem.getSubMenu().findItem(R.id.save_rte).setVisible(false);
                }

                routeModeItem.getSubMenu().setGroupVisible(R.id.route_display, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_edit, true);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_follow, false);
                break;
            case Follow:
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_open, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_close, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_display, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_edit, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_follow, true);
                break;
            case Off:
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_open, true);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_file_close, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_display, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_edit, false);
                routeModeItem.getSubMenu().setGroupVisible(R.id.route_follow, false);
                break;
            default:
                break;
        }

        WayPointsView wpv = (WayPointsView) this.findViewById(R.id.way_points_view);
        MenuItem wp = menu.findItem(R.id.waypoints);
        // Save way points is offered only when the way point view has a named file.
        if (wpv.hasNamedFile()) {
            wp.getSubMenu().findItem(R.id.save_waypoints).setVisible(true);
        } else {
            wp.getSubMenu().findItem(R.id.save_waypoints).setVisible(false);
        }

        return true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // While navigating, GPS being turned off or on refreshes the ship's message and resets
        // route following. Other providers are ignored.
        if (this.navigating) {
            if ("gps".equals(provider)) {
                navigationView.ship.updateErrorMessage(LocationDispatcher.getInstance(this).getProviderStatus("gps"));
                routeView.updateFollow(null);
            }

        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (this.navigating) {
            if ("gps".equals(provider)) {
                navigationView.ship.updateStatusMessage(LocationDispatcher.getInstance(this).getProviderStatus("gps"));
                routeView.updateFollow(null);
            }

        }
    }

    /**
     * Each code repeats the action that asked for the permission: 0 location listeners, 1 to 9
     * track, way point and route file actions, 10 licence check, 11 bsb_root creation, 12 storage
     * at startup. An empty result counts as a denial for every code except 10.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TrackView tv;
        RouteView rv;
        switch (requestCode) {
            case 0:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // A denied location permission shows "NP" as the ship's error message.
                    navigationView.ship.updateErrorMessage("NP");
                } else {
                    LocationDispatcher dispatcher = LocationDispatcher.getInstance(this);
                    // A granted location permission adds the same listeners onResume adds.
                    dispatcher.addLocationListener("gps", this);
                    GpsStatusDispatcher.getInstance(this).addListener(this);
                    navigationView.ship.updateStatusMessage(dispatcher.getProviderStatus("gps"));
                }
                break;
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showDialog(3);
                } else {
                    Toast.makeText(this, "Track not saved.", Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tv = (TrackView) this.findViewById(R.id.track_view);
                    if (tv != null) {
                        tv.saveCurrentTrack();
                    }
                } else {
                    Toast.makeText(this, "Track not saved.", Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = new Intent(this, WayPointsFileList.class);
                    this.startActivityForResult(i, 6);
                }
                break;
            case 4:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showDialog(7);
                } else {
                    Toast.makeText(this, "Way points not saved.", Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    wayPointsView.exportFile();
                } else {
                    Toast.makeText(this, "Way points not saved.", Toast.LENGTH_LONG).show();
                }
                break;
            case 6:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rv = (RouteView) this.findViewById(R.id.route_view);
                    if (rv != null) {
                        if (rv.isModified()) {
                            this.showDialog(5);
                        } else {
                            rv.clearRoute();
                            Intent i = new Intent(appContext, RouteFileList.class);
                            this.startActivityForResult(i, 7);
                        }
                    }
                }
                break;
            case 7:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showDialog(4);
                } else {
                    Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
                }
                break;
            case 8:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    rv = (RouteView) this.findViewById(R.id.route_view);
                    if (rv != null) {
                        rv.exportRoute();
                    }
                } else {
                    Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
                }
                break;
            case 9:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.showDialog(5);
                } else {
                    Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
                }
                break;
            case 10:
                // Empty results cancel a request made while another (storage, 11 or 12) was still
                // open; the licence check asks again once that one is answered.
                if (grantResults.length == 0) {
                    break;
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission to read phone identity required", Toast.LENGTH_LONG).show();
                    this.finish();
                } else {
                    this.billingManager.checkLicense();
                }
                break;
            case 11:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    File bsbRoot = new File(Environment.getExternalStorageDirectory(), "bsb_root");
                    if (!bsbRoot.exists() && !bsbRoot.mkdirs()) {
                        Toast.makeText(this, "Cannot create default bsb_root directory. Saving waypoints, routes and tracks will not work.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Permission to access storage isn't granted. Saving waypoints, routes and tracks will not work.", Toast.LENGTH_LONG).show();
                }
                // checkLicense runs again only while READ_PHONE_STATE is still not granted.
                if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                    this.billingManager.checkLicense();
                }
                break;
            case 12:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A granted storage permission recreates the activity so onCreate takes the
                    // storage branch.
                    this.recreate();
                } else {
                    Toast.makeText(this, "Permission to access storage isn't granted. Only built-in world chart can be used.", Toast.LENGTH_LONG).show();
                    if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                        this.billingManager.checkLicense();
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Binds the track view to the GPS service, and adds location and GPS status listeners when GPS
     * is enabled. It then sets navigating and registers the compass sensors that the
     * "compass_sensor_type" preference selects, if the compass is visible.
     */
    @Override
    @TargetApi(9)
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        ((TrackView) this.findViewById(R.id.track_view)).bindGpsService();
        LocationDispatcher dispatcher = LocationDispatcher.getInstance(this);
        if (dispatcher.isProviderEnabled("gps")) {
            dispatcher.addLocationListener("gps", this);
            navigationView.ship.updateStatusMessage(dispatcher.getProviderStatus("gps"));
            GpsStatusDispatcher.getInstance(this).addListener(this);
        } else {
            navigationView.ship.updateErrorMessage(dispatcher.getProviderStatus("gps"));
        }

        // Route following starts with null, as it does for every provider event.
        routeView.updateFollow(null);
        this.navigating = true;
        if (this.sensorManager != null && this.prefs.getBoolean("compass_visibility", true)) {
            String sensorType = this.prefs.getString("compass_sensor_type", "fusion_sensor");
            if (sensorType.equals("fusion_sensor")) {
                if (Build.VERSION.SDK_INT >= 9) {
                    // Fusion needs all three sensors, and if any registration fails every
                    // registration is dropped, leaving the compass without updates.
                    if (this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI) && this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI) && this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI)) {
                        return;
                    }

                    this.sensorManager.unregisterListener(this);
                }
            } else if (sensorType.equals("acc_mag_sensor") && (!this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI) || !this.sensorManager.registerListener(this, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI))) {
                this.sensorManager.unregisterListener(this);
            }
        }

    }

    /**
     * synchronized keeps calls on this instance from overlapping while they share the matrices and
     * accelValues. The sensor type preference is read on every event. Fusion passes type 11 events
     * to onRotationVectorChanged. acc_mag keeps type 1 values in accelValues and runs
     * onAccelMagChanged for each type 2 event with the latest stored sample.
     */
    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        String sensorType = this.prefs.getString("compass_sensor_type", "fusion_sensor");
        if (sensorType.equals("fusion_sensor") && Build.VERSION.SDK_INT >= 9) {
            if (event.sensor.getType() == 11) {
                // The values are copied out of the event before they are processed.
                float[] vec = new float[event.values.length];
                System.arraycopy(event.values, 0, vec, 0, event.values.length);
                this.onRotationVectorChanged(vec);
            }
        } else if (sensorType.equals("acc_mag_sensor")) {
            if (event.sensor.getType() == 1) {
                System.arraycopy(event.values, 0, this.accelValues, 0, 3);
            } else if (event.sensor.getType() == 2) {
                float[] values = new float[3];
                System.arraycopy(event.values, 0, values, 0, 3);
                this.onAccelMagChanged(values);
            }
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * From API 19 the screen view's system UI flags are set again each time the window gains
     * focus.
     */
    @Override
    @TargetApi(19)
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= 19 && hasFocus) {
            this.findViewById(R.id.screen).setSystemUiVisibility(5894);
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * While the menu opens, the low four screenLayout bits of the shared Configuration are set to
     * 3 when larger, then the original value is restored. On API 11 and later the popup from
     * showOptionsMenu is used; older levels use the framework menu.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = this.getResources().getConfiguration();
        int originalScreenLayout = config.screenLayout;
        if ((originalScreenLayout & 15) > 3) {
            config.screenLayout = 3;
        }

        if (Build.VERSION.SDK_INT >= 11) {
            this.showOptionsMenu();
        } else {
            super.openOptionsMenu();
        }

        config.screenLayout = originalScreenLayout;
    }

    /**
     * Called before a configuration-change destroy. It sets configChanging for onDestroy and packs
     * everything the next instance restores into SavedState.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        super.onRetainCustomNonConfigurationInstance();
        this.configChanging = true;
        SavedState savedState = new SavedState();
        savedState.bearing = this.smoothedBearing;
        savedState.heading = this.smoothedHeading;
        savedState.chart = chartView.getChart();
        savedState.zoom = chartView.getZoom();
        savedState.midScreenPosition = chartView.getmidScreenPosition();
        savedState.switchMode = chartView.getSwitchMode();
        savedState.chartOrientation = chartView.getChartOrientation();
        savedState.shipPosition = navigationView.ship.getPosition();
        savedState.markPosition = navigationView.mark.getPosition();
        savedState.markerVisible = navigationView.mark.isVisible();
        savedState.routeOpMode = routeView.getOpMode();
        savedState.dashBoardViewMode = ((DashBoard) this.findViewById(R.id.dashboard)).getViewMode();
        if (this.importState != null) {
            // detach the running import from the old activity's handler
            if (this.importState.registry != null) {
                this.importState.registry.handler = null;
            }

            // Messages still queued for this instance's handler are dropped. The next onCreate
            // attaches its own handler to a running thread, or replays the completion for a thread
            // in state 2.
            if (this.messageHandler.hasMessages(0)) {
                this.messageHandler.removeMessages(0);
            }

            if (this.messageHandler.hasMessages(1)) {
                this.messageHandler.removeMessages(1);
            }
        }

        savedState.importState = this.importState;
        TrackView tv = (TrackView) this.findViewById(R.id.track_view);
        TrackViewControl tc = (TrackViewControl) this.findViewById(R.id.track_control);
        savedState.trackVisibility = tv.getVisibility();
        savedState.trackOffset = tc.getOffset();
        savedState.trackLength = tc.getLength();
        savedState.manOverboard = this.manOverboard;
        savedState.mobTimeMillis = this.mobTimeMillis;
        savedState.editedWayPoint = this.editedWayPoint;
        // The tasks are passed on even when finished; onCreate takes over only those not FINISHED.
        savedState.chartScanner = this.chartScanner;
        savedState.chartImporter = this.chartImporter;
        savedState.mnxMigrator = this.mnxMigrator;
        savedState.updateTask = this.updateTask;
        return savedState;
    }

    /**
     * Worker thread that imports one chart file or one archive entry described by LoadState and
     * reports to handler on the main thread. state goes 0, 1, 2 and is read by onCreate after a
     * rotation. handler is volatile because it is nulled and replaced across configuration
     * changes. cancel only sets a flag, which the import code reads through isCancelled on the
     * thread it receives.
     */
    public static class ChartRegistry extends Thread {
        private volatile byte state = 0;
        private volatile boolean cancelled = false;
        private volatile Handler handler;
        private final LoadState importState;

        ChartRegistry(Handler h, LoadState state) {
            this.handler = h;
            this.importState = state;
        }

        public Handler getHandler() {
            return this.handler;
        }

        public boolean isCancelled() {
            return this.cancelled;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void run() {
            this.state = 1;
            ChartInfo chart;
            // .KAP entries go to importChart with the entry name, other archive entries to
            // importChartArchive. A plain file is imported with a null entry name.
            if (this.importState.archiveMode) {
                if (this.importState.label.toUpperCase(Locale.US).endsWith(".KAP")) {
                    chart = ChartInfo.importChart(this.importState.currentFile, this.importState.label, this);
                } else {
                    chart = ChartInfo.importChartArchive(this.importState.currentFile, this.importState.label, this);
                }
            } else {
                chart = ChartInfo.importChart(this.importState.currentFile, null, this);
            }

            // A null chart after a cancel is not reported as a failure. It sends the normal
            // completion message instead. With "Skip One" the next archive entry then starts. With
            // "Cancel" the loop ends because entries was cleared. State 2 is set first, so an
            // onCreate that no longer gets the message sees it and replays the completion.
            this.state = 2;
            if (chart == null && !this.isCancelled()) {
                if (this.handler != null) {
                    this.handler.postAtFrontOfQueue(new MarineNavigator.ImportFailureToast(this.handler, this.importState));
                }
            } else if (this.handler != null) {
                Message doneMessage = this.handler.obtainMessage(1);
                Bundle data = new Bundle();
                data.putInt("progress", -1);
                doneMessage.setData(data);
                this.handler.sendMessage(doneMessage);
            }
        }
    }

    /**
     * Runs on the handler's thread when an import returns null without a cancel. It shows which
     * chart failed and then sends the same completion message as a success, so the archive loop
     * continues. For archives that message is delayed by 3000 ms; a plain file gets it at once.
     */
    private static class ImportFailureToast implements Runnable {
        private final Handler handler;
        private final LoadState importState;

        ImportFailureToast(Handler h, LoadState state) {
            this.handler = h;
            this.importState = state;
        }

        @Override
        public void run() {
            Message doneMessage = this.handler.obtainMessage(1);
            Bundle data = new Bundle();
            data.putInt("progress", -1);
            doneMessage.setData(data);
            Toast toast;
            if (this.importState.archiveMode) {
                toast = Toast.makeText(MarineNavigator.appContext, String.format("Unable to import chart: %s", this.importState.label), Toast.LENGTH_SHORT);
                this.handler.sendMessageDelayed(doneMessage, 3000L);
            } else {
                toast = Toast.makeText(MarineNavigator.appContext, String.format("Unable to import chart: %s", this.importState.currentFile.getName()), Toast.LENGTH_SHORT);
                this.handler.sendMessage(doneMessage);
            }

            toast.show();
        }
    }

    /**
     * Holds the activity through a WeakReference, so queued import messages do not keep it alive.
     * Messages that arrive after it was collected are dropped.
     */
    static class NavigatorHandler extends Handler {
        private final WeakReference<MarineNavigator> activity;

        NavigatorHandler(MarineNavigator activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MarineNavigator activity = this.activity.get();
            if (activity != null) {
                activity.handleImportMessage(msg);
            }

        }
    }

    /**
     * Everything a destroyed instance hands to its successor:
     * onRetainCustomNonConfigurationInstance fills it, and onCreate reads it through
     * getLastCustomNonConfigurationInstance. It holds references to live objects such as the
     * running tasks and the import state, so the next instance continues them.
     */
    private class SavedState {
        private float bearing;
        private float heading;
        private ChartInfo chart;
        private float zoom;
        private ScreenPoint midScreenPosition;
        private ChartView.SwitchMode switchMode;
        private ChartView.ChartOrientation chartOrientation;
        private GpsPosition shipPosition;
        private GpsPosition markPosition;
        private boolean markerVisible;
        private LoadState importState;
        private int trackVisibility;
        private float trackOffset;
        private float trackLength;
        private RouteView.OpMode routeOpMode;
        private DashBoard.ViewMode dashBoardViewMode;
        private boolean manOverboard;
        private long mobTimeMillis;
        private ChartLoadTask chartScanner;
        private ChartMigrationTask mnxMigrator;
        private ChartCopyTask chartImporter;
        private UpdateDownloader updateTask;
        private GpsPosition editedWayPoint;

        private SavedState() {
        }
    }
}
