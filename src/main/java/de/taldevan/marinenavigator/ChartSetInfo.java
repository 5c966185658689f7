/*
 * Holds a chart set's activation URL and name, plus an optional key pairing a secret key with a
 * UUID.
 */
package de.taldevan.marinenavigator;

import java.net.URL;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class ChartSetInfo {
    public URL activationUrl;

    public String chartSetName;

    public ActivationKey activation = null;

    static public class ActivationKey{
        SecretKeySpec secretKey;
        UUID uuid;
    }


}
