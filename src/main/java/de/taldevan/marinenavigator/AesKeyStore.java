package de.taldevan.marinenavigator;

import java.util.Hashtable;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class AesKeyStore {
	private static long KEY_SEED = -2971006932435108970L;
	private static final Hashtable<Long, SecretKeySpec> keyCache = new Hashtable<Long, SecretKeySpec>();
	// The first commit holds no key material (every key was empty, which throws at class load),
	// so there are no entries: lookupKey answers null and every caller fails closed.
	// Keys are looked up by the XOR of both UUID halves and the seed.
	public static SecretKeySpec lookupKey(UUID id) {
		return keyCache.get(id.getMostSignificantBits()
			^ id.getLeastSignificantBits() ^ KEY_SEED);
	}
}
