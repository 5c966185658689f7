/*
 * Marker interface with no methods, used to group message types as Class B.
 */
package de.taldevan.marinenavigator.ais.message;

public interface ClassB {
}
