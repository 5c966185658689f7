package de.taldevan.marinenavigator;

import java.util.Hashtable;
import java.util.UUID;

import javax.crypto.spec.SecretKeySpec;

public class AesKeyStore {
	private static long KEY_SEED = -2971006932435108970L;
	private static final Hashtable<Long, SecretKeySpec> keyCache = new Hashtable<Long, SecretKeySpec>();
	static {
		keyCache.put(0xa36cc231fc92a32dL ^ KEY_SEED, new SecretKeySpec(
			new byte[] {}, "AES"));
		keyCache.put(0xa557e1805e938b84L ^ KEY_SEED, new SecretKeySpec(
			new byte[] {}, "AES"));
		keyCache.put(~KEY_SEED, new SecretKeySpec(
			new byte[] {}, "AES"));
		keyCache.put(0x00000000L ^ KEY_SEED, new SecretKeySpec(new byte[] {}, ""));
		keyCache.put(0x00000001L ^ KEY_SEED, new SecretKeySpec(new byte[] {}, ""));
		keyCache.put(0x00000002L ^ KEY_SEED, new SecretKeySpec(new byte[] {}, ""));
		keyCache.put(0x00000003L ^ KEY_SEED, new SecretKeySpec(new byte[] {}, ""));
	}
	// Keys are looked up by the XOR of both UUID halves and the seed.
	public static SecretKeySpec lookupKey(UUID id) {
		return keyCache.get(id.getMostSignificantBits()
			^ id.getLeastSignificantBits() ^ KEY_SEED);
	}
}
