/*
 * Contract for moving, clearing and reading a map cursor and for handling touch actions.
 */
package de.taldevan.marinenavigator;

public interface MapCursorListener {

	public void moveCursor(float toX, float toY);
	public void clearCursor();
	public Waypoint getCursorPosition();
	public boolean onTouchAction(int action, Waypoint position);

}
