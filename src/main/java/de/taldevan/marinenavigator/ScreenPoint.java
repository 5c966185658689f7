package de.taldevan.marinenavigator;

/**
 * Both constructors only delegate to PlanarPoint, so bearing starts at 0.
 */
public class ScreenPoint extends PlanarPoint {
    public float bearing;

    public ScreenPoint() {
        super();
    }

    public ScreenPoint(float x, float y) {
        super(x, y);
    }
}
