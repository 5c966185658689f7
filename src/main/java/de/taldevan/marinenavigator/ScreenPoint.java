package de.taldevan.marinenavigator;

/**
 * Both constructors only delegate to PlanarPoint, so x2 starts at 0.
 */
public class ScreenPoint extends PlanarPoint {
    public float x2;

    public ScreenPoint() {
        super();
    }

    public ScreenPoint(float x, float y) {
        super(x, y);
    }
}
