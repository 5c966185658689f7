/*
 * PlanarPoint subtype that adds only constructors, one from x and y and one with no arguments.
 */
package de.taldevan.marinenavigator;

public class Waypoint extends PlanarPoint {
    public Waypoint(float x, float y) {
        super(x, y);
    }

    public Waypoint() {
    }
}
