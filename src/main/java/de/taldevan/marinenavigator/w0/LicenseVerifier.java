/*
 * Decides whether the app may keep running, from a token a license server issues for this device,
 * app version and serial code. checkLicense needs the phone-state permission, then reads the token
 * kept in the default shared preferences. With no token or an invalid one it opens
 * SerialCodeDialog; with an expired one it calls verify(null) to refresh it; with a valid one it
 * does nothing. verify runs a VerificationTask, which arms a 20-second timeout that closes the
 * app, fetches the server's JSON over HTTPS in the background, and then on the main thread stores
 * a valid token, reopens the dialog for a wrong serial, or closes the app. validateToken decrypts
 * the token with a key from AesKeyStore and checks device id, version code and expiry.
 */
package de.taldevan.marinenavigator.w0;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.AesKeyStore;
import de.taldevan.marinenavigator.DeviceUuid;
import de.taldevan.marinenavigator.NavigatorUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseVerifier {

    private static final String TAG = "de.taldevan.marinenavigator.w0.b";

    /**
     * The Handler is created when the class loads, so it posts to the looper of the thread that
     * loaded the class; the timeout runs on that thread.
     */
    static final Handler handler = new Handler() {
    };

    // Closes the app when the license server does not answer in time.
    private static Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The duration 1 here and in the other toasts is Toast.LENGTH_LONG. The cast requires
            // getAppContext to return the MarineNavigator instance.
            Toast.makeText(MarineNavigator.getAppContext(), "License Verification Timeout", 1).show();
            ((MarineNavigator) MarineNavigator.getAppContext()).finish();
        }
    };

    /**
     * Set to null by detach and destroy.
     */
    private FragmentActivity activity;

    /**
     * The installed app's version code, or -1 when the package info is not found. It is sent to
     * the server and must match the one inside the token.
     */
    private int versionCode;

    /**
     * VALID and EXPIRED both need a token that decrypts and matches this device and version, and
     * they differ only by expiry. INVALID covers any other stored token, and NOT_YET_REGISTERED
     * means no token is stored.
     */
    public enum LicenseStatus {
        VALID,
        NOT_YET_REGISTERED,
        INVALID,
        EXPIRED
    }

    /**
     * A null mode marks a request that carries a serial, REFRESH_TOKEN a request without one, and
     * INTERNAL_FAILURE a URL that could not be built. onPostExecute uses the mode to decide what a
     * null reply means.
     */
    private enum VerificationMode {
        REFRESH_TOKEN,
        INTERNAL_FAILURE
    }

    /**
     * The constructor builds the request and arms the timeout, doInBackground fetches the reply
     * off the main thread, and onPostExecute acts on it on the main thread.
     */
    private class VerificationTask extends AsyncTask<Void, Float, JSONObject> {

        private URL url = null;

        private VerificationMode mode = null;

        public VerificationTask(UUID uuid, int i, String str) {
            // The timeout is armed when the task is constructed, so it also covers the time before
            // execute runs it.
            handler.postDelayed(timeoutRunnable, 20000L);
            try {
                if (str == null) {
                    // A refresh still sends a serial parameter, because String.valueOf(null)
                    // yields the text "null", which URL encoding leaves unchanged.
                    this.mode = VerificationMode.REFRESH_TOKEN;
                }
                // The device id and version code go into the query as they are, and only the
                // serial is URL-encoded; for example, a space in the serial becomes "+".
                this.url = new URL("https://license.example/license-verification/activation.php?did=" + uuid.toString() + "&vc=" + i + "&serial=" + URLEncoder.encode(String.valueOf(str), "UTF-8"));
            } catch (Exception e2) {
                Log.e(LicenseVerifier.TAG, "Could not build request - Exception", e2);
                // With no URL, doInBackground returns null, and onPostExecute shows "Internal
                // Failure" and closes the app.
                this.mode = VerificationMode.INTERNAL_FAILURE;
            }
        }

        // The Play services error response is only returned when the connection itself fails.
        @Override
        protected JSONObject doInBackground(Void... voidArr) {
            JSONObject jSONObject = null;
            if (this.url != null) {
                HttpsURLConnection httpsURLConnection = null;
                try {
                    try {
                        // Updates the security provider through Play services before the TLS
                        // request. A failure only prepares an error reply, and the request is
                        // still attempted.
                        ProviderInstaller.installIfNeeded(LicenseVerifier.this.activity.getApplicationContext());
                    } catch (GooglePlayServicesRepairableException unused) {
                        jSONObject = new JSONObject("{\"status\": \"ERROR\",\"msg\": \"vulnerable network stack - Please install, update or enable Google Play Service to allow update\"}");
                    } catch (GooglePlayServicesNotAvailableException unused2) {
                        jSONObject = new JSONObject("{\"status\": \"ERROR\",\"msg\": \"vulnerable network stack - Updating not possible!\"}");
                    }
                    // If the request then succeeds, the server's reply replaces any provider
                    // error. If it throws, the catch blocks fall through and the provider error,
                    // or null, is returned.
                    httpsURLConnection = (HttpsURLConnection) this.url.openConnection();
                    // Connecting and reading may each wait up to 5 seconds, well inside the
                    // 20-second timeout.
                    httpsURLConnection.setConnectTimeout(5000);
                    httpsURLConnection.setReadTimeout(5000);
                    // Any status other than 200 returns null, even when a provider error was
                    // prepared, and onPostExecute then treats it according to the mode.
                    if (httpsURLConnection.getResponseCode() != 200) {
                        return null;
                    }
                    InputStream bufferedInputStream = new BufferedInputStream(httpsURLConnection.getInputStream());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Copies the body in 1 KB chunks until end of stream, then parses it as one
                    // JSON object decoded with the platform default charset.
                    byte[] bArr = new byte[1024];
                    while (true) {
                        int i = bufferedInputStream.read(bArr);
                        if (i == -1) {
                            break;
                        }
                        byteArrayOutputStream.write(bArr, 0, i);
                    }
                    return new JSONObject(new String(byteArrayOutputStream.toByteArray()));
                } catch (IOException e) {
                    Log.e(LicenseVerifier.TAG, "License Server not reachable - IO Exception", e);
                } catch (Exception e) {
                    Log.e(LicenseVerifier.TAG, "Unexpected connection error - Exception", e);
                } finally {
                    // The finally block also runs on the early returns, so the connection is
                    // released on every path.
                    if (httpsURLConnection != null) {
                        httpsURLConnection.disconnect();
                    }
                }
            }
            return jSONObject;
        }

        @Override
        protected void onPostExecute(JSONObject jSONObject) {
            if (jSONObject != null) {
                try {
                    if ("OK".equals(jSONObject.getString("status"))) {
                        // A status of OK is acted on only if the returned token itself validates
                        // for this device and version; otherwise nothing is stored here, and the
                        // armed timeout still applies.
                        if (LicenseVerifier.this.validateToken(jSONObject) == LicenseStatus.VALID) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LicenseVerifier.this.activity).edit();
                            // The whole reply is stored, so readStoredToken later validates the
                            // same iv and encryptedBody fields.
                            editor.putString("token", jSONObject.toString());
                            editor.apply();
                            VerificationMode currentMode = this.mode;
                            // A refresh succeeds silently, while a registration with a serial
                            // shows the server's msg.
                            if (currentMode != null && currentMode == VerificationMode.REFRESH_TOKEN) {
                                Log.i(LicenseVerifier.TAG, "Token successfully refreshed");
                            } else {
                                Toast.makeText(MarineNavigator.getAppContext(), jSONObject.getString("msg"), 1).show();
                            }
                            handler.removeCallbacks(timeoutRunnable);
                        }
                    } else if ("ERROR".equals(jSONObject.getString("status")) && "Error: Wrong Serial Code".equals(jSONObject.getString("msg"))) {
                        Toast.makeText(MarineNavigator.getAppContext(), jSONObject.getString("msg"), 1).show();
                        handler.removeCallbacks(timeoutRunnable);
                        LicenseVerifier.this.showLicenseDialog();
                    } else {
                        Toast.makeText(MarineNavigator.getAppContext(), jSONObject.getString("msg"), 1).show();
                        handler.removeCallbacks(timeoutRunnable);
                        ((MarineNavigator) MarineNavigator.getAppContext()).finish();
                    }
                } catch (JSONException e2) {
                    // A reply missing the status or msg field ends here; the raw reply is shown
                    // and the app closes.
                    Toast.makeText(MarineNavigator.getAppContext(), "Invalid license resonse.\n" + jSONObject, 1).show();
                    handler.removeCallbacks(timeoutRunnable);
                    ((MarineNavigator) MarineNavigator.getAppContext()).finish();
                }
            } else {
                // A null reply to a request with a serial, such as an unreachable server or a
                // status other than 200, closes the app.
                VerificationMode currentMode = this.mode;
                if (currentMode == null) {
                    Toast.makeText(MarineNavigator.getAppContext(), "License Server not reachable", 1).show();
                    handler.removeCallbacks(timeoutRunnable);
                    ((MarineNavigator) MarineNavigator.getAppContext()).finish();
                } else {
                    switch (currentMode) {
                        case REFRESH_TOKEN:
                            // A failed refresh cancels the timeout, so the app keeps running on
                            // the expired token.
                            Log.i(LicenseVerifier.TAG, "no connection to refresh token - cancel verification timeout");
                            handler.removeCallbacks(timeoutRunnable);
                            break;
                        case INTERNAL_FAILURE:
                            Toast.makeText(MarineNavigator.getAppContext(), "Internal Failure", 1).show();
                            handler.removeCallbacks(timeoutRunnable);
                            ((MarineNavigator) MarineNavigator.getAppContext()).finish();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public LicenseVerifier(FragmentActivity activity) {
        this.activity = activity;
        try {
            this.versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e2) {
            this.versionCode = -1;
        }
    }

    private void showLicenseDialog() {
        try {
            // show throws IllegalStateException once the activity has saved its state; a toast
            // then replaces the dialog.
            SerialCodeDialog.newInstance().show(this.activity.getSupportFragmentManager(), null);
        } catch (IllegalStateException e2) {
            Toast.makeText(this.activity, "Unable to show license dialog", 1).show();
        }
    }

    private LicenseStatus readStoredToken() {
        // Reads the same preference key that onPostExecute writes.
        String string = PreferenceManager.getDefaultSharedPreferences(this.activity).getString("token", null);
        if (string == null) {
            return LicenseStatus.NOT_YET_REGISTERED;
        }
        try {
            return validateToken(new JSONObject(string));
        } catch (JSONException e2) {
            // A stored value that is not JSON counts as INVALID, so checkLicense asks for a serial
            // again.
            return LicenseStatus.INVALID;
        }
    }

    // Decrypts the token body and checks device id, version code and expiry time.
    private LicenseStatus validateToken(JSONObject jSONObject) {
        // These defaults are what the final check sees when decryption or parsing stops early. A
        // null uuid always leads to INVALID.
        long j = 0;
        int i = 0;
        UUID uuid = null;
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(NavigatorUtils.hexStringToBytes(jSONObject.getString("iv")));
            // Without a key nothing is decrypted, uuid stays null, and the token is INVALID.
            SecretKeySpec secretKeySpecLookupKey = AesKeyStore.lookupKey(new UUID(0L, -1L));
            byte[] bArrDoFinal = null;
            if (secretKeySpecLookupKey != null) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // Mode 2 is Cipher.DECRYPT_MODE; the IV comes from the token's hex-encoded iv
                // field.
                cipher.init(2, secretKeySpecLookupKey, ivParameterSpec);
                // Base64 flag 0 is DEFAULT. A wrong key or bad padding throws, and the outer catch
                // handles it.
                bArrDoFinal = cipher.doFinal(Base64.decode(jSONObject.getString("encryptedBody"), 0));
            }
            if (bArrDoFinal != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bArrDoFinal)));
                try {
                    // The decrypted body is read line by line: the first line is skipped, then
                    // come the device UUID, the expiry in seconds since the epoch, and the version
                    // code.
                    bufferedReader.readLine();
                    uuid = UUID.fromString(bufferedReader.readLine());
                    j = Long.parseLong(bufferedReader.readLine());
                    i = Integer.parseInt(bufferedReader.readLine());
                } catch (IOException e) {
                    Log.e(TAG, "invalid token - IO Exception", e);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "invalid token - Number Format Exception", e);
                } finally {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Cannot close buffer reader", e);
                    }
                }
            }
        } catch (Exception e8) {
            Log.e(TAG, "invalid token", e8);
        }
        // Device and version must match before expiry matters. For example, an expiry of 1000
        // gives VALID while the clock reads 999 seconds and EXPIRED from 1000 on.
        if (uuid != null && uuid.equals(DeviceUuid.getInstance(this.activity).getUuid()) && i == this.versionCode) {
            // Converted to seconds to compare with the token's expiry.
            long jCurrentTimeMillis = System.currentTimeMillis() / 1000;
            return j > jCurrentTimeMillis ? LicenseStatus.VALID : LicenseStatus.EXPIRED;
        }
        return LicenseStatus.INVALID;
    }

    public void checkLicense() {
        // 0 is PackageManager.PERMISSION_GRANTED. Without the permission this call only requests
        // it, and no license is checked until checkLicense runs again.
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_PHONE_STATE") != 0) {
            ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.READ_PHONE_STATE"}, 10);
            return;
        }
        LicenseStatus licenseStatusReadStoredToken = readStoredToken();
        // A VALID token needs no action. An EXPIRED one is refreshed without a serial, and the app
        // keeps running if that refresh gets no reply.
        if (licenseStatusReadStoredToken != LicenseStatus.NOT_YET_REGISTERED && licenseStatusReadStoredToken != LicenseStatus.INVALID) {
            if (licenseStatusReadStoredToken == LicenseStatus.EXPIRED) {
                verify(null);
            }
        } else {
            showLicenseDialog();
        }
    }

    public void detach() {
        this.activity = null;
    }

    public void destroy() {
        detach();
        // The runnable and the handler are static, so this removes an armed timeout no matter
        // which instance armed it.
        handler.removeCallbacks(timeoutRunnable);
    }

    public void retry() {
        checkLicense();
    }

    public void requestOemLicense(int builder, String code) {
        verify(code);
    }

    public void onPermissionResult(int i, String str) {
    }

    public void reset() {
    }

    public void verify(String str) {
        // Each call starts a new task and arms the timeout again. removeCallbacks drops every
        // pending post of the shared runnable, so the first task to finish cancels them all.
        new VerificationTask(DeviceUuid.getInstance(this.activity).getUuid(), this.versionCode, str).execute(new Void[0]);
    }
}
