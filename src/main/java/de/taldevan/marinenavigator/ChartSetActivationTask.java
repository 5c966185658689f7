/*
 * Activates a chart set on a background thread. It posts the device id, a chart set name taken
 * from the target file name and the user's unlock code as a form to the given URL, reads the whole
 * reply into memory and parses it as a license. The reply is written to the target file only if it
 * parses, carries an activation and names this device's id. doInBackground returns null on success
 * or an error message, and onPostExecute on the UI thread turns that into a toast and, on success,
 * reloads waypoint sets and reopens the chart list.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ChartSetActivationTask extends AsyncTask<ChartSetActivationTask.ActivationParams, Void, String> {
    private static final String TAG = ChartSetActivationTask.class.getName();

    /**
     * Used only from onPostExecute, on the UI thread, for toasts and navigation.
     */
    private Activity activity;

    /**
     * All three fields must be non-null; file is both the source of the chart set name and the
     * destination of the license reply.
     */
    public static class ActivationParams {
        public File file;
        public URL url;
        public String unlockCode;
    }

    public ChartSetActivationTask(Activity mainActivity) {
        activity = mainActivity;
    }

    @Override
    protected String doInBackground(ActivationParams... params) {
        // Only params[0] is read; a missing field ends the task with a message before any network
        // access.
        if (params[0].url == null || params[0].file == null || params[0].unlockCode == null) {
            Log.e(TAG, "wrong activation parameter");
            return "wrong activation parameter";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) params[0].url.openConnection();
            // A 5 second read or connect timeout surfaces as an IOException and is reported by the
            // catch below as an unreachable server.
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            connection.setRequestProperty("Accept", "application/xml");

            BufferedWriter writer = null;
            OutputStream os = null;
            try {
                os = connection.getOutputStream();
                if (os == null) {
                    Log.e(TAG, "activation server connection error (" + params[0].url.toString() + ")");
                    return "activation server connection error (" + params[0].url.toString() + ")";
                }
                writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write("hw_id=" + URLEncoder.encode(MarineNavigator.deviceUuid.toString(), "UTF-8"));
                String chartSetFileName = params[0].file.getName();
                // The chart set name is the file name up to its first dot, so "north.dat" sends
                // "north"; the name must contain a dot for substring to succeed.
                writer.write("&chart_set_name=" + URLEncoder.encode(chartSetFileName.substring(0, chartSetFileName.indexOf('.')), "UTF-8"));
                writer.write("&unlock_code=" + URLEncoder.encode(params[0].unlockCode, "UTF-8"));
                writer.flush();
            } finally {
                if (writer != null) {
                    writer.close();
                }
                if (os != null) {
                    os.close();
                }
            }
            connection.connect();
            final int responseCode = connection.getResponseCode();
            // Both 200 and 201 count as success; any other code ends the task before the body is
            // read.
            if (responseCode != HttpURLConnection.HTTP_CREATED && responseCode != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "wrong activation server response (" + responseCode + ")");
                return "wrong activation server response (" + responseCode + ")";
            }

            BufferedInputStream in = null;
            ByteArrayOutputStream bos = null;
            ByteArrayInputStream bis = null;
            FileOutputStream fos = null;
            try {
                in = new BufferedInputStream(connection.getInputStream());
                bos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int count;
                // The body is buffered in full so the same bytes can be parsed first and then
                // written unchanged to the file; cancelling stops reading early.
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        break;
                    }
                    bos.write(buffer, 0, count);
                }

                bis = new ByteArrayInputStream(bos.toByteArray());

                LicenseParser parser = new LicenseParser(bis);
                ChartSetInfo info = parser.readLicense();
                parser.close();

                // A null result and a result without an activation are logged alike but report
                // different messages to the user.
                if (info == null) {
                    Log.e(TAG, "invalid token");
                    return "internal error";
                }
                if (info.activation == null) {
                    Log.e(TAG, "invalid token");
                    return "invalid token";
                }
                // the token must have been issued for this device
                if (!info.activation.uuid.equals(MarineNavigator.deviceUuid)) {
                    Log.e(TAG, "device id mismatch");
                    return "device id mismatch";
                }
                // The target file is opened only after every check passed, so a rejected reply
                // leaves an existing file untouched.
                fos = new FileOutputStream(params[0].file);
                bos.writeTo(fos);
                return null;
            } finally {
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "activation server " + params[0].url + " not reachable", ex);
            return "activation server " + params[0].url + " not reachable";
        } finally {
            // Runs on every return path, including the early error returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Null means success, matching the single null return in doInBackground.
        if (result == null) {
            Toast.makeText(activity, "chart set activated", Toast.LENGTH_LONG).show();
            MarineNavigator.loadWayPointSets();
            // CLEAR_TOP removes activities above an existing chart list, and finishing this
            // activity keeps it off the back stack.
            activity.startActivity(new Intent(activity, ChartList.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        } else {
            Toast.makeText(activity, "chart set activation failed\n" + result, Toast.LENGTH_LONG).show();
        }
    }
}
