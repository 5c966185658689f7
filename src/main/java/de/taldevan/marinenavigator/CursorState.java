package de.taldevan.marinenavigator;

import java.io.Serializable;

/**
 * Serializable pair of raster width and height.
 */
public class CursorState implements Serializable {
    int width;
    int height;
}
