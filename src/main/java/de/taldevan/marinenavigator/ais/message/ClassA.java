/*
 * Marker interface with no methods, used to group message types as Class A.
 */
package de.taldevan.marinenavigator.ais.message;

public interface ClassA {
}
