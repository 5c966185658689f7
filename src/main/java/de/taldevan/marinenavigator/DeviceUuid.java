package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Generate a single universally unique identifier per device.
 * <p>
 * <p>
 * This code uses the IMEI. This requires permission within the manifest:<br/>
 * <br/>
 * <code>
 * {@code
 *  <uses-permission android:name="android.permission.READ_PHONE_STATE"/>
 * }
 * </code>
 */
public final class DeviceUuid
{
    private static DeviceUuid instance;
    
    private UUID uuid;
    
    /**
     * The first caller's activity fixes the value for the rest of the process.
     */
    public static DeviceUuid getInstance(Activity activity) {
        if (instance == null)
            instance = new DeviceUuid(activity);
        return instance; 
    }
    
    private DeviceUuid(Activity activity) {
        final TelephonyManager telephonyManager = (TelephonyManager)activity.
                getSystemService(Context.TELEPHONY_SERVICE);

        try {
            // Throws SecurityException without READ_PHONE_STATE, which falls back to
            // MarineNavigator.deviceUuid.
            final String deviceId = telephonyManager.getDeviceId();
            if (deviceId != null) {
                try {
                    // A 15-digit IMEI fits in a long. Long.decode reads a leading 0 as octal and
                    // 0x as hex, and letters fall back to MarineNavigator.deviceUuid.
                    uuid = new UUID(0, Long.decode(deviceId));
                } catch (NumberFormatException e) {
                    uuid = MarineNavigator.deviceUuid;
                }
            } else {
                uuid = MarineNavigator.deviceUuid;
            }
        } catch (SecurityException e) {
            uuid = MarineNavigator.deviceUuid;
        }
    }
    
    public UUID getUuid() {
        return uuid;
    }
}
