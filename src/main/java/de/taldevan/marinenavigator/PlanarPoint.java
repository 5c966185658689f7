/*
 * Mutable float x/y pair that starts at the origin.
 */
package de.taldevan.marinenavigator;

public class PlanarPoint {
	public float x = 0;
	public float y = 0;

	public PlanarPoint() {
	}

	public PlanarPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
