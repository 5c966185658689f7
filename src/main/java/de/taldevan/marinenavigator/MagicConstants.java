/*
 * Holds one shared long constant, HASH_SEED, and nothing else.
 */
package de.taldevan.marinenavigator;

public class MagicConstants {
	public final static long HASH_SEED = -2020379271L;
	
	public MagicConstants() {
	}
}
