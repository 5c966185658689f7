/*
 * Saves a screen point and a GPS location as two ints followed by two doubles. readExternal must
 * read them in the same order, longitude before latitude. Only the coordinates survive; other
 * Location fields are not written. Externalizable needs the implicit public no-argument
 * constructor.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.location.LocationManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PersistedPosition implements Externalizable {
	public ScreenPoint position = new ScreenPoint();
	public Location location = new Location(LocationManager.GPS_PROVIDER);

	@Override
	public void readExternal(ObjectInput input) throws IOException {
		position.x = input.readInt();
		position.y = input.readInt();
		location.setLongitude(input.readDouble());
		location.setLatitude(input.readDouble());
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt((int) position.x);
		output.writeInt((int) position.y);
		output.writeDouble(location.getLongitude());
		output.writeDouble(location.getLatitude());
	}
}
