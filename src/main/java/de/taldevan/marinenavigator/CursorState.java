package de.taldevan.marinenavigator;

import java.io.Serializable;

/**
 * Serializable pair of cursor index and point count.
 */
public class CursorState implements Serializable {
    int index;
    int count;
}
