/*
 * Checked exception carrying a text reason for a failed AIS parse.
 */
package de.taldevan.marinenavigator.ais;

public class AisParseException extends Exception {

	public AisParseException(String reason) {
		super(reason);
	}

}
