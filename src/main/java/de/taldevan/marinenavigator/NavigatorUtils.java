/*
 * Static helpers for a marine navigation app, in four groups: geometry on GpsPosition lists, chart
 * import, file and storage handling, and device or settings checks. The geometry helpers find the
 * nearest route segment or point and test whether a point lies inside a polygon, using the winding
 * number with crossProduct. importCharts and moveCharts find .MNX files with ExtensionFilter and
 * check each with ChartInfo.readFromFile. They then copy it with copyRecursively or move it with
 * renameTo, and report through a ChartProgressListener. The class keeps no mutable state of its
 * own, but the chart methods read default SharedPreferences and write into MarineNavigator's chart
 * map.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import de.taldevan.marinenavigator2serial.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NavigatorUtils
{
    private static final String     LOG_TAG                 = NavigatorUtils.class.getName();

    private static final Pattern IPV4_PATTERN = Pattern.compile(
        "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");
    /**
     * Only the full IPv6 form matches: exactly eight colon-separated groups of one to four hex
     * digits, with no "::" shortening.
     */
    private static final Pattern IPV6_PATTERN = Pattern.compile(
        "^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");
    /**
     * Shortened IPv6 form with exactly one "::". The groups on either side are optional, so "::",
     * "::1" and "fe80::" all match.
     */
    private static final Pattern IPV6_COMPRESSED_PATTERN = Pattern.compile(
        "^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$");

    /**
     * Returns the index i of the closest segment's end point (the segment runs from i-1 to i), or
     * -1 when none qualifies. A segment counts only if the pivot projects onto it. With
     * createNearest, the index of the nearest segment start point is returned instead when that
     * point is closer than every qualifying segment. A null pivot throws NullPointerException.
     */
    public static int nearestSegment(GpsPosition pivot, ArrayList<GpsPosition> list, boolean createNearest)
    {
        double distance = Double.MAX_VALUE;
        double nearest = Double.MAX_VALUE;
        int segment = -1;
        int waypoint = -1;

        double cl, ax, ay, bx, by, d, l, id, a, b;

        // At least two points are needed to form a segment.
        if (list == null || list.size() <= 1)
            return -1;

        for (int i = 1; i < list.size(); i++)
        {
            // transform to flat map to improve correctness
            cl = 1. / Math.cos(pivot.getLatitude() * Math.PI / 180.);
            // Shifts both end points so the pivot sits at the origin. Longitude differences are
            // multiplied by cos(latitude), which makes one unit east roughly as long as one unit
            // north near the pivot.
            ax = (list.get(i - 1).getLongitude() - pivot.getLongitude()) / cl;
            ay = list.get(i - 1).getLatitude() - pivot.getLatitude();
            bx = (list.get(i).getLongitude() - pivot.getLongitude()) / cl;
            by = list.get(i).getLatitude() - pivot.getLatitude();

            // distance to the line through the points
            d = ( bx - ax ) * ay - ( by - ay ) * ax;
            // Squared segment length. It is zero when two consecutive points are equal.
            l = ( bx - ax ) * ( bx - ax ) + ( by - ay ) * ( by - ay );
            // Squared perpendicular distance from the pivot to the line through A and B. Example
            // at latitude 0 with A=(-1,1) and B=(1,1): d=2*1-0*(-1)=2 and l=4, so b=4/4=1, which
            // is a distance of 1 squared.
            b = ( d * d ) / ( ( bx - ax ) * ( bx - ax ) + ( by - ay ) * ( by - ay ) );

            // distance to the segment start; id < 0 if the pivot projects onto the segment
            a  = ax * ax + ay * ay;
            // The projection falls strictly inside the segment exactly when ||A|²-|B|²| < |AB|²,
            // so a negative id means inside. In the example a=2 and |B|²=2, so id=|0|-4=-4.
            id = Math.abs(a - bx * bx - by * by) - l;

            // For a zero-length segment b is NaN and id is 0, so the test fails and that segment
            // is never chosen.
            if (b < distance && id < 0)
            {
                distance = b;
                segment = i;
            }

            // Only segment start points (indices 0 to size-2) are candidates. a is a squared flat
            // distance in the same units as b, so the two can be compared directly.
            if (createNearest && a < nearest)
            {
                nearest = a;
                waypoint = i-1;
            }
        }

        // Without createNearest, nearest stays at MAX_VALUE and this comparison is always false.
        // On a tie, the segment is returned.
        if (nearest < distance)
            return waypoint;

        return segment;
    }

    public static int nearestIndex(GpsPosition pivot, ArrayList<GpsPosition> list)
    {
        return nearestVisibleIndex(pivot, list, false);
    }

    /**
     * Linear scan for the point with the smallest squared distance in raw degrees, with no
     * latitude correction. Returns -1 for a null or empty list. With visibleOnly, points whose
     * symbol icon is hidden are skipped, but only once they would have become the new best.
     */
    public static int nearestVisibleIndex(GpsPosition pivot, ArrayList<GpsPosition> list, boolean visibleOnly)
    {
        double delta = -1, distance = Double.MAX_VALUE;
        int segment = -1;

        if (list == null || list.isEmpty())
            return -1;

        for (int i = 0; i < list.size(); i++)
        {
            // Squared degree differences avoid a square root and keep the same ordering as the
            // true planar distance.
            delta = (list.get(i).getLatitude()-pivot.getLatitude()) * (list.get(i).getLatitude()-pivot.getLatitude())
                    + (list.get(i).getLongitude()-pivot.getLongitude()) * (list.get(i).getLongitude()-pivot.getLongitude());

            if (delta < distance)
            {
                if (visibleOnly)
                {
                    Bundle extras = list.get(i).getExtras();
                    // The icon is looked up from the point's own "Symbol" extra, with "Cross
                    // Hairs" used when the point has no extras. A point whose icon is not shown
                    // is passed over.
                    if (!(extras != null
                            ? WaypointSymbols.getInstance().getIcon(extras.getString("Symbol"))
                            : WaypointSymbols.getInstance().getIcon("Cross Hairs")).isVisible())
                        continue;
                }

                distance = delta;
                segment = i;
            }
        }
        return segment;
    }

    /**
     * Callback for chart import and move. getCount supplies the starting value of the running file
     * count, and onProgress receives the updated count.
     */
    public interface ChartProgressListener {
        Integer getCount();

        void onProgress(Integer value);
    }

    /**
     * Copies every valid .MNX file that has a matching data folder next to it (same base name)
     * into destinationFolder. Returns the number of charts copied. Charts that already exist at
     * the destination, lack a data folder or fail to parse are logged and skipped. A copy failure
     * is logged and processing continues with the next file.
     */
    public static int importCharts(File importFolder, File destinationFolder, ChartProgressListener progressListener)
    {
        int processCount = progressListener.getCount();
        int copied = 0;
        long lastProgressCheck = System.currentTimeMillis();

        File[] mnxFileList = importFolder.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
        if (mnxFileList != null)
        {
            for (File file: mnxFileList)
            {
                // Locale.US keeps the upper-casing stable in every locale. idx > 0 rejects a file
                // named only ".MNX", which would have an empty base name.
                int idx = file.getName().toUpperCase(Locale.US).lastIndexOf(".MNX");
                if (idx > 0)
                {
                    File dataFolder = new File(importFolder, file.getName().substring(0, idx));
                    if (dataFolder.isDirectory())
                    {
                        File destFile = new File(destinationFolder, file.getName());
                        if (destFile.exists())
                            Log.w(LOG_TAG, "Chart already exists: " + file.getName());
                        else
                        {
                            // Validates the source before anything is written, so an unreadable
                            // chart leaves the destination untouched.
                            ChartInfo chartInfo = ChartInfo.readFromFile(file);
                            if (chartInfo == null)
                                Log.w(LOG_TAG, "Invalid MNX file: " + file.getName());
                            else
                            {
                                try
                                {
                                    NavigatorUtils.copyRecursively(file, destFile);
                                    NavigatorUtils.copyRecursively(dataFolder, new File(destinationFolder, dataFolder.getName()));
                                    copied++;

                                    // If the destination is the active chart set (the preference
                                    // defaults to "Default"), the copied chart is read again from
                                    // its new location and registered under its file name so it is
                                    // available immediately.
                                    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
                                    String chartSetName = sharedPrefs.getString("ChartSetName", "Default");
                                    if (chartSetName.equals(destinationFolder.getName()))
                                    {
                                        chartInfo = ChartInfo.readFromFile(destFile);
                                        MarineNavigator.getCharts().put(destFile.getName(), chartInfo);
                                    }
                                }
                                catch (IOException e)
                                {
                                    Log.w(LOG_TAG, "Cannot copy chart: " + dataFolder.getName());
                                    if (e.getMessage() != null)
                                        Log.w(LOG_TAG, "Message: " + e.getMessage());
                                    if (e.getCause() != null)
                                        Log.w(LOG_TAG, "Cause: " + e.getCause());
                                }
                            }
                        }
                    }
                }
                // The count rises for every .MNX file, copied or not. onProgress fires at most
                // once per 200 ms, so the final count may never be reported.
                processCount++;
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastProgressCheck > 200)
                {
                    progressListener.onProgress(processCount);
                    lastProgressCheck = currentTime;
                }
            }
        }
        return copied;
    }

    /**
     * Copies a file or a whole directory tree. Missing directories are created along the way and
     * existing destination files are overwritten. I/O errors propagate to the caller, and a failed
     * mkdir shows up only when copying a child fails.
     */
    public static void copyRecursively(File src, File dest) throws IOException
    {
        if (src.isDirectory())
        {
            if (!dest.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                dest.mkdir();
            }
            String files[] = src.list();
            if (files != null)
            {
                for (String file : files)
                {
                    File srcFile = new File(src, file);
                    File destFile = new File(dest, file);
                    copyRecursively(srcFile, destFile);
                }
            }
        }
        else
        {
            if (!dest.exists())
            {
                //noinspection ResultOfMethodCallIgnored
                dest.createNewFile();
            }

            FileChannel source = null;
            FileChannel destination = null;

            try
            {
                // The whole file is handed to transferFrom in one call. Closing each channel in
                // finally also closes the stream that opened it.
                source = new FileInputStream(src).getChannel();
                destination = new FileOutputStream(dest).getChannel();
                destination.transferFrom(source, 0, source.size());
            }
            finally
            {
                if (source != null)
                    source.close();
                if (destination != null)
                    destination.close();
            }
        }
    }

    /** Extract an entry from a ZIP file into a regular file
     *
     * @param zipFile   ZIP file
     * @param entryName entry name (usually with folder)
     * @param target    resulting file
     * @return          `true` if successful
     */
    public static boolean extractZipEntry(ZipFile zipFile, String entryName, File target)
    {
        // A missing entry or any IOException while copying gives false.
        ZipEntry ze = zipFile.getEntry(entryName);
        if (ze != null)
        {
            InputStream input = null;
            OutputStream output = null;
            try
            {
                input = zipFile.getInputStream(ze);
                output = new FileOutputStream(target);
                byte[] buffer = new byte[1024];
                int read;
                // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the
                // loop.
                while ((read = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, read);
                }
                // The finally block still runs after this return, so both streams are closed on
                // success too.
                return true;
            }
            catch(IOException ignored)
            {
            }
            finally
            {
                try
                {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "Cannot close resources");
                }
            }
        }
        return false;
    }

    /**
     * Case-insensitive file-name suffix match. ExtensionFilter("MNX") accepts both "chart.mnx" and
     * "CHART.MNX".
     */
    public static class ExtensionFilter implements FilenameFilter
    {
        private String suffix;

        public ExtensionFilter(String extension)
        {
            // The dot is added here, so the caller passes the extension without it.
            this.suffix = "." + extension.toUpperCase();
        }

        @Override
        public boolean accept(File dir, String name)
        {
            return (name.toUpperCase().endsWith(suffix));
        }
    }

    /**
     * Deletes a directory and everything below it, depth first. A null argument or a plain file
     * returns false and deletes nothing.
     */
    public static boolean deleteRecursively(File fileOrDirectory)
    {
        if (fileOrDirectory == null || !fileOrDirectory.isDirectory())
            return false;

        File[] files = fileOrDirectory.listFiles();
        if (files != null)
        {
            for (File child : files)
            {
                if (child.isDirectory())
                    deleteRecursively(child);
                else
                    //noinspection ResultOfMethodCallIgnored
                    child.delete();
            }
        }
        // The result reflects only the top directory. It is false if any child could not be
        // removed, because a non-empty directory cannot be deleted.
        return fileOrDirectory.delete();
    }

    /**
     * Accepts only directories that can be read, so that listing them can succeed.
     */
    public static class DirectoryFilter implements FileFilter
    {
        @Override
        public boolean accept(File pathname)
        {
            return pathname.isDirectory() && pathname.canRead();
        }
    }

    /**
     * Accepts a .ZIP file (any case) only if it contains at least one .KAP or .MNX entry. The scan
     * stops at the first match, and try-with-resources closes the archive on every path.
     */
    public static class ZipChartFilter implements FileFilter
    {
        @Override
        public boolean accept(File pathname)
        {
            if (pathname.getName().toUpperCase().endsWith(".ZIP"))
            {
                try (ZipFile zipFile = new ZipFile(pathname))
                {
                    Enumeration<? extends ZipEntry> e = zipFile.entries();

                    while(e.hasMoreElements())
                    {
                        ZipEntry entry = e.nextElement();
                        String entryName = entry.getName().toUpperCase();
                        if (entryName.endsWith(".KAP") || entryName.endsWith(".MNX"))
                            return true;
                    }
                }
                catch (Exception e)
                {
                    // A corrupt, unreadable or non-ZIP file lands here. It is logged at debug
                    // level and rejected rather than failing the directory listing.
                    Log.d(LOG_TAG, pathname.getName() + ": exception - " + e.getMessage());
                    Log.d(LOG_TAG, e.toString(), e);
                }
            }
            return false;
        }
    }

    /** Storage info */
    final static String STORAGE_ENV_VARIABLES[] = new String[] {
            "SECONDARY_STORAGE",
            "EXTERNAL_SDCARD_STORAGE",
            "PHONE_STORAGE"
    };

    /**
     * Returns the app-specific external file directories. Below API 19, the first entry is the
     * primary directory from getExternalFilesDir, followed by secondary directories built from the
     * first environment variable in STORAGE_ENV_VARIABLES that is set and non-empty. From API 19
     * on, ContextCompat.getExternalFilesDirs supplies the list.
     */
    public static File[] getStorageDirectories(Context context)
    {
        if (Build.VERSION.SDK_INT < 19)
        {
            // API < 19: Android has only a single external storage, plus we add
            // the secondary external storage directories (for SD cards) passed
            // via the first environment variable that is set
            ArrayList<File> result = new ArrayList<>();
            result.add(context.getExternalFilesDir(null));

            for (String envVariable : STORAGE_ENV_VARIABLES)
            {
                String rawStorageIdsOfThisBrand = System.getenv(envVariable);
                if (rawStorageIdsOfThisBrand == null || rawStorageIdsOfThisBrand.length() <= 0)
                    continue;

                // A variable may hold several storage roots joined by the path separator, for
                // example "/mnt/sd1:/mnt/sd2".
                String[] rawStorageIdList = rawStorageIdsOfThisBrand.split(File.pathSeparator);
                for (String rawStorageId : rawStorageIdList)
                {
                    // File storage under a sub directory
                    File storageDir = new File(rawStorageId + File.separator + "Android" + File.separator + "data" +
                                               File.separator + context.getPackageName() + File.separator + "files");

                    // Each root gets the same Android/data/<package>/files layout that the system
                    // uses. The directory is created if it is missing, and roots where that fails
                    // are skipped.
                    if (storageDir.isDirectory() || storageDir.mkdirs())
                    {
                        try
                        {
                            // Canonical paths catch a root that is only a symlink or alias of the
                            // primary storage, so the same place is not listed twice.
                            if (!storageDir.getCanonicalPath().equals(result.get(0).getCanonicalPath()))
                            {
                                result.add(storageDir);
                                Log.i(LOG_TAG, "add secondary storage: " + storageDir.getPath());
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e(LOG_TAG, "getCanonicalPath-IO-Failure: " + storageDir.getPath());
                        }
                    }
                }
                // Returns inside the loop, so only the first variable that is set is used and any
                // later ones are ignored.
                File[] res = new File[result.size()];
                return result.toArray(res);
            }
            return result.toArray(new File[result.size()]);
        }

        // API 19 or above: use the support library call
        return androidx.core.content.ContextCompat.getExternalFilesDirs(context, null);
    }

    /**
     * Derives a UUID that depends on this device's ANDROID_ID. The same device and the same
     * HASH_SEED give the same UUID on every call.
     */
    public static UUID getDeviceUuid(Context context)
    {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The most significant 64 bits are a fixed constant. The least significant bits combine
        // HASH_SEED shifted left by 32 with the 32-bit hash of the ANDROID_ID. A null ANDROID_ID
        // throws NullPointerException at hashCode.
        return new UUID(281474976710656L, MagicConstants.HASH_SEED << 32 | androidId.hashCode());
    }

    /**
     * Odd-length input returns null. An empty string returns an empty array. Non-hex characters
     * throw NumberFormatException.
     */
    public static byte[] hexStringToBytes(String hexString)
    {
        if (hexString.length() % 2 != 0)
            return null;

        byte[] bytes = new byte[hexString.length() / 2];
        for (int i = 0; i < hexString.length() / 2; i++)
        {
            // Each pair of characters is parsed in base 16 and narrowed to a byte. "0A1f" becomes
            // {10, 31}, and "ff" parses to 255, which narrows to -1.
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Animations are off if either the window or the transition animation scale is set to 0, with
     * 1 used when unset. They are also off if the app's "animation" preference is false, or if
     * power-save mode is on (API 21 and up).
     */
    public static boolean areAnimationsEnabled(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (Settings.Global.getFloat(context.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, 1) == 0 ||
                    Settings.Global.getFloat(context.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1) == 0)
                return false;
        }
        else
        {
            //noinspection deprecation
            if (Settings.System.getFloat(context.getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE, 1) == 0 ||
                    Settings.System.getFloat(context.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 1) == 0)
                return false;
        }

        // The app's own switch defaults to true, so animations stay on until the user turns them
        // off.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPrefs.getBoolean("animation", true))
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // PowerManager.isPowerSaveMode exists only from Lollipop, which is the reason for the
            // version check.
            if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode())
                return false;
        }

        return true;
    }

    /**
     * Only the fully mounted state counts. A read-only mount returns false.
     */
    public static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isIpv4Address(String input) {
        return IPV4_PATTERN.matcher(input).matches();
    }

    public static boolean isCompressedIpv6Address(String input) {
        return IPV6_COMPRESSED_PATTERN.matcher(input).matches();
    }

    public static boolean isIpv6Address(String input) {
        return IPV6_PATTERN.matcher(input).matches();
    }

    // sign tells on which side of the line p0-p1 the point p2 lies
    private static double crossProduct(GpsPosition p0, GpsPosition p1, GpsPosition p2)
    {
        // Example with x as longitude and y as latitude: p0=(0,0), p1=(1,0), p2=(0,1) gives
        // 1*1-0*0=1. That is positive, so p2 lies to the left when looking from p0 toward p1.
        return (p1.getLongitude() - p0.getLongitude()) * (p2.getLatitude() - p0.getLatitude())
                - (p2.getLongitude() - p0.getLongitude()) * (p1.getLatitude() - p0.getLatitude());
    }

    /**
     * Same selection and checks as importCharts, but charts are moved with renameTo instead of
     * copied. Returns the number moved. renameTo returns false when a move is not possible, for
     * example across file systems. Such charts are logged and left in place.
     */
    public static int moveCharts(File importFolder, File destinationFolder, ChartProgressListener progressListener)
    {
        int processCount = progressListener.getCount();
        int moved = 0;
        long lastProgressCheck = System.currentTimeMillis();

        File[] mnxFileList = importFolder.listFiles(new NavigatorUtils.ExtensionFilter("MNX"));
        if (mnxFileList != null)
        {
            for (File file: mnxFileList)
            {
                int idx = file.getName().toUpperCase(Locale.US).lastIndexOf(".MNX");
                if (idx > 0)
                {
                    File dataFolder = new File(importFolder, file.getName().substring(0, idx));
                    if (dataFolder.isDirectory())
                    {
                        File destFile = new File(destinationFolder, file.getName());
                        // The checks run in a fixed order. A parse check happens before any
                        // rename, so an invalid chart is never moved.
                        if (destFile.exists())
                            Log.w(LOG_TAG, "Chart already exists: " + file.getName());
                        else if (ChartInfo.readFromFile(file) == null)
                            Log.w(LOG_TAG, "Invalid MNX file: " + file.getName());
                        else if (!file.renameTo(destFile))
                            Log.w(LOG_TAG, "Cannot rename chart file: " + file.getName());
                        else if (!dataFolder.renameTo(new File(destinationFolder, dataFolder.getName())))
                        {
                            // The file has already been moved but its folder has not, so the file
                            // is renamed back to keep chart and data together in importFolder.
                            Log.w(LOG_TAG, "Cannot rename chart folder: " + dataFolder.getName());
                            // move the chart file back
                            //noinspection ResultOfMethodCallIgnored
                            destFile.renameTo(file);
                        }
                        else
                        {
                            moved++;

                            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
                            String chartSetName = sharedPrefs.getString("ChartSetName", "Default");
                            if (chartSetName.equals(destinationFolder.getName()))
                            {
                                ChartInfo chartInfo = ChartInfo.readFromFile(destFile);
                                MarineNavigator.getCharts().put(destFile.getName(), chartInfo);
                            }
                        }
                    }
                }
                processCount++;
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastProgressCheck > 200)
                {
                    progressListener.onProgress(processCount);
                    lastProgressCheck = currentTime;
                }
            }
        }
        return moved;
    }

    /**
     * Selects the dark theme only when "day_mode" is exactly "night", and the light theme
     * otherwise, including when the preference is unset. Android requires setTheme before the
     * activity's views are created.
     */
    public static void applyTheme(Activity activity)
    {
        if (PreferenceManager.getDefaultSharedPreferences(activity).getString("day_mode", "day").equals("night"))
            activity.setTheme(R.style.DarkTheme);
        else
            activity.setTheme(R.style.LightTheme);
    }

    /** Find point inside closed polygon boundary using Winding Number algorithm
     *
     * @param point  point to check
     * @param bounds closed boundary of polygon
     * @param crossesDateLine range 0..360 for longitude values
     * @return       `true` if point is inside closed boundary
     */
    public static boolean isPointInPolygon(GpsPosition point, GpsPosition[] bounds, boolean crossesDateLine)
    {
        // Example with x as longitude and y as latitude: a counter-clockwise square
        // (0,0),(2,0),(2,2),(0,2) and the point (1,1). The edge (2,0)→(2,2) crosses upward with
        // cross product 2 > 0, so wn becomes 1. The edge (0,2)→(0,0) crosses downward but its
        // cross product is 2, not negative, so wn stays 1 and the point is inside.
        int wn = 0;

        // crossing the dateline (east-west: longitude > 180 value)
        // all longitude must be !! positive for calculation
        if (crossesDateLine)
        {
            // move longitude to positive values
            if (point.getLongitude() < 0)
            {
                // The point is replaced by a new GpsPosition, so the caller's point keeps its
                // longitude. For example, -170 becomes 190, which lets a polygon spanning 170 to
                // -170 form one continuous range from 170 to 190.
                point = new GpsPosition(point.getLongitude() + 360, point.getLatitude());
            }

            // move longitude to positive values
            for (int i=0; i < bounds.length; i++)
            {
                if (bounds[i].getLongitude() < 0)
                {
                    // Unlike the point, the bound positions are changed in place, so the caller's
                    // array holds the shifted longitudes afterwards.
                    bounds[i].setLongitude(bounds[i].getLongitude() + 360);
                }
            }
        }


        // loop through all edges of the polygon
        for (int i=0; i < bounds.length; i++)
        {
            // Windings is based on the ordering of the vertices.

            // upward crossing
            if (bounds[i].getLatitude() <= point.getLatitude())
            {
                // The modulo closes the polygon with the edge from the last vertex back to the
                // first. A repeated closing vertex forms a zero-length edge, which can never count
                // because it cannot satisfy both latitude tests.
                if (bounds[(i+1) % bounds.length].getLatitude() > point.getLatitude())
                    if (crossProduct(bounds[i], bounds[(i+1) % bounds.length], point) > 0)
                        // valid up intersect => count up
                        ++wn;
            }

            // counter downward crossing
            else
            {
                if (bounds[(i+1) % bounds.length].getLatitude() <= point.getLatitude())
                    if (crossProduct(bounds[i], bounds[(i+1) % bounds.length], point) < 0)
                        // has a valid down intersect => count down
                       --wn;
            }
        }
        // Any non-zero winding counts as inside. Empty bounds skip the loop, leave wn at 0 and
        // return false.
        return wn != 0;
    }
}
