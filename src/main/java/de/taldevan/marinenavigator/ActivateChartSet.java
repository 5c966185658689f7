/*
 * Activates a chart set from a document passed in by an intent. The same URI is read twice: first
 * it is parsed as a license token and checked against this device, then it is copied byte for byte
 * into a "headers" folder under the app's external files directory. If both steps succeed and the
 * saved name ends in ".hdx", the parsed ChartSetInfo is put into MarineNavigator's waypoint-set
 * map, keyed by that name without its extension. Every outcome shows a toast, then brings
 * MarineNavigator forward and closes this activity.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ActivateChartSet extends Activity {
    private static final String TAG = ActivateChartSet.class.getName();

    @Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // The intent's data URI is the only input; both helper methods below open it.
        Uri activationUri = getIntent().getData();
        if (activationUri == null) {
            Toast.makeText(this, "chart set not activated - no data", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;
        }

        // test if activation token is valid
        ChartSetInfo ci = readActivationToken(activationUri);
        if (ci == null) {
            Toast.makeText(this, "chart set not activated - wrong token", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;
        }

        // copy header file to header directory
        String headerFileName = copyHeaderFile(activationUri);
        if (headerFileName == null) {
            Toast.makeText(this, "chart set not activated - internal error", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;
        }
        // Lowercasing with Locale.US lets "Baltic.HDX" pass whatever the device locale. This check
        // runs on the name the file was already saved under, so the copy exists in "headers" even
        // when activation is refused here.
        if (!headerFileName.toLowerCase(Locale.US).endsWith(".hdx")) {
            Toast.makeText(this, "chart set not activated - wrong header file name", Toast.LENGTH_LONG).show();
            returnToNavigator();
            return;
        }

        // insert activation token into map
        if (MarineNavigator.getWayPointSets() != null) {
            // The key is the name up to its last dot, so "North.Sea.hdx" becomes "North.Sea". The
            // ".hdx" check guarantees a dot, so lastIndexOf never returns -1 here. When the map is
            // null, nothing is stored, yet the success toast below still shows.
            MarineNavigator.getWayPointSets().put(headerFileName.substring(0, headerFileName.lastIndexOf('.')), ci);
        }

        Toast.makeText(this, "chart set " + headerFileName.substring(0, headerFileName.lastIndexOf('.')) + " activated", Toast.LENGTH_LONG).show();

        // launch navigator
        returnToNavigator();
    }

    private void returnToNavigator() {
        // CLEAR_TOP removes activities above an existing MarineNavigator instead of stacking a new
        // one on top of them.
        final Intent startNavigatorIntent = new Intent(this, MarineNavigator.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startNavigatorIntent);
        // close current activity
        finish();
    }

    /**
     * Read activation token and extract all required values.
     */
    private ChartSetInfo readActivationToken(final Uri activationUri) {
        // get some data
        final String scheme = activationUri.getScheme();
        // Any scheme other than content or file returns null before a stream is opened.
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_FILE.equals(scheme)) {
            Log.e(TAG, "wrong scheme");
            return null;
        }

        InputStream input = null;

        try {
            final ContentResolver resolver = getContentResolver();
            input = resolver.openInputStream(activationUri);

            // read token
            final LicenseParser parser = new LicenseParser(input);
            // A null result, or one without an activation, is rejected below. So is an activation
            // whose uuid differs from this device's, so a token issued for another device fails.
            final ChartSetInfo chartSetInfo = parser.readLicense();
            parser.close();

            // validate token data
            if (chartSetInfo == null || chartSetInfo.activation == null ||  //
                    !chartSetInfo.activation.uuid.equals(NavigatorUtils.getDeviceUuid(this))) {
                Log.e(TAG, "wrong token");
                return null;
            }

            return chartSetInfo;
        } catch (final FileNotFoundException e) {
            // Only a missing file is caught; any other exception propagates to onCreate.
            Log.e(TAG, "Cannot find attached file");
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (final IOException e2) {
                    Log.e(TAG, "Cannot close input stream");
                    // Returning from finally replaces the pending result, so a failed close
                    // discards a token that already passed validation.
                    return null;
                }
            }
        }
    }

    /**
     * Check whether the given file lies within the given directory.
     */
    private static boolean isInsideDirectory(final File dir, final File file) throws IOException {
        // Appending the separator stops a sibling folder such as "headers2" from matching
        // "headers". Canonical paths resolve ".." and symbolic links, so a name like "../x.hdx"
        // ends up outside the folder and is refused.
        final String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Copy the header file to chart set directory.
     *
     * @return the header file name
     */
    private String copyHeaderFile(final Uri activationUri) {
        // get some data
        InputStream in = null;
        OutputStream out = null;
        final String scheme = activationUri.getScheme();

        try {
            final ContentResolver resolver = getContentResolver();
            in = new BufferedInputStream(resolver.openInputStream(activationUri));

            // find a destination folder
            final File externalDir = getExternalFilesDir(null);
            if (externalDir == null) {
                Log.e(TAG, "External primary storage doesn't exist");
                return null;
            }
            final File destinationDir = new File(externalDir, "headers");
            if (!destinationDir.exists()) {
                if (!destinationDir.mkdirs()) {
                    Log.e(TAG, "Could not create destination folder \"" + destinationDir.getPath() + "\" to store chart set header");
                    return null;
                }
            }

            // find file name to store
            String name = null;

            // For content URIs the name is the provider's DISPLAY_NAME in the first row; for file
            // URIs it is the last path segment.
            if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cur = resolver.query(activationUri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (cur == null) {
                    Log.e(TAG, "invalid cursor");
                    return null;
                }
                cur.moveToFirst();
                final int nameIdx = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIdx < 0) {
                    Log.e(TAG, "display name column not found");
                    cur.close();
                    return null;
                }
                name = cur.getString(nameIdx);
                cur.close();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                name = activationUri.getLastPathSegment();
            } else {
                Log.e(TAG, "Wrong scheme");
                return null;
            }

            if (name == null) {
                Log.e(TAG, "Cannot find header file name");
                return null;
            }

            // copy header file to destination folder
            final File destinationFile = new File(destinationDir, name);
            // The name comes from outside the app, so the resolved target is checked before
            // anything is written.
            if (!isInsideDirectory(destinationDir, destinationFile)) {
                Log.e(TAG, "Invalid header file name");
                return null;
            }
            // append=false overwrites an existing header of the same name, so re-activating
            // replaces the old copy.
            out = new BufferedOutputStream(new FileOutputStream(destinationFile, false));
            final byte[] buffer = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until read returns -1; an empty source yields an empty
            // file and still counts as success.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }

            return name;
        } catch (final IOException e) {
            Log.e(TAG, "Cannot copy header file");
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (final IOException e2) {
                Log.e(TAG, "Cannot close stream");
                // This return overrides the name returned above. Closing the output flushes its
                // buffer, so a failure there makes onCreate report an internal error.
                return null;
            }
        }
    }
}
