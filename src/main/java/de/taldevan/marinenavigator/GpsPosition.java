/*
 * Extends Android's Location with rhumb-line (constant bearing) navigation on a sphere of radius
 * 6371 km, text formats for latitude and longitude, and two ways of persisting. Java
 * externalization writes one key/value map, and Parcelable reuses Location's own parcel layout.
 * bearingTo and distanceTo override Location's versions, so callers holding a plain Location
 * reference also get rhumb-line results. destination goes the other way, moving a position along a
 * bearing by a distance.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class GpsPosition extends Location implements Externalizable {
	
	/**
	 * Uses provider "gps" and leaves Location's default coordinates.
	 */
	public GpsPosition(){
		super("gps");
	}

    public GpsPosition(String provider) {
        super(provider);
        setLongitude(0d);
        setLatitude(0d);
    }
    
    public GpsPosition(double longitude, double latitude) {
        super("gps");
        setLongitude(longitude);
        setLatitude(latitude);
    }

    public GpsPosition(double longitude, double latitude, float bearing) {
        super("gps");
        setLongitude(longitude);
        setLatitude(latitude);
        setBearing(bearing);
    }
    
    public GpsPosition(Location loc) {
        super(loc);
    }
    
    /**
     * Format 0 is decimal degrees, 1 degrees and decimal minutes, and 2 degrees, minutes and
     * seconds; any other value returns null. Zero latitude is labelled S, since only positive
     * values get N.
     */
    public String formatLatitude(int format) {
    	Double degree = Math.floor(Math.abs(this.getLatitude()));
    	char hemisphere = (this.getLatitude()>0) ? 'N' : 'S';
    	switch(format){
    	case 0:
    		// Subtracting half of the last shown digit makes the rounding formatter truncate, e.g.
    		// 12.345678 becomes 12.345673 and prints 12.34567; abs keeps values under 0.000005
    		// from turning negative.
    		return String.format("%8.5f\u00B0%c",Math.abs(Math.abs(this.getLatitude())-0.000005),hemisphere);
    	case 1:
    		// Same truncation applied to the minutes, using half a thousandth of a minute.
    		return String.format("%2.0f\u00B0%06.3f'%c", degree,Math.abs(((Math.abs(this.getLatitude())-degree)*60d)-0.0005d),hemisphere);
    	case 2:

    		Double minute = Math.floor((Math.abs(this.getLatitude())-degree)*60d);
    		// Seconds left after whole degrees and minutes, less 0.05 so the single decimal is
    		// truncated.
    		Double second = Math.abs((Math.abs(this.getLatitude())-degree-(minute/60d))*3600d-0.05);
    		return String.format("%2.0f\u00B0%02.0f'%04.1f\"%c", degree,minute,second,hemisphere);
    	}
    	return null;
    }

    public String formatLongitude(int format) {
    	Double degree = Math.floor(Math.abs(this.getLongitude()));
    	// As in formatLatitude, zero longitude is labelled W.
    	char hemisphere = (this.getLongitude()>0) ? 'E' : 'W';
    	switch(format){
    	case 0:
    		return String.format("%9.5f\u00B0%c",Math.abs(Math.abs(this.getLongitude())-0.000005),hemisphere);
    	case 1:
    		return String.format("%3.0f\u00B0%06.3f'%c", degree,Math.abs(((Math.abs(this.getLongitude())-degree)*60d)-0.0005d),hemisphere);
    	case 2:

    		Double minute = Math.floor((Math.abs(this.getLongitude())-degree)*60d);
    		Double second = Math.abs((Math.abs(this.getLongitude())-degree-(minute/60d))*3600d-0.05);
    		return String.format("%3.0f\u00B0%02.0f'%04.1f\"%c", degree,minute,second,hemisphere);
    	}
    	return null;
    }
    
    @Override
    public float bearingTo(Location dest) {

        // shift this position's longitude by a full turn when the two points lie across the date line
        double longitude = this.getLongitude();
        // E.g. with this position at 179° and dest at -179°, longitude becomes -181°, so the
        // difference below is +2° eastward instead of -358°.
        if (Math.abs(dest.getLongitude() - longitude) > 180d) {
            // The shift is kept in a local, so this position's own longitude stays as it is.
            if (longitude < 0d)
                longitude += 360d;
            else
                longitude -= 360d;
        }
        // Equals π/4 + φ/2 in radians, and ln(tan) of it is the Mercator y, so the atan2 below
        // compares Mercator northing with the longitude difference.
        double teta2 = Math.PI * (1d/4d + dest.getLatitude()/360d);
        double teta1 = Math.PI * (1d/4d + this.getLatitude()/360d);
        double lambda2 = Math.PI * dest.getLongitude()/180d;
        double lambda1 = Math.PI * longitude/180d;
        double deltaLambda = lambda2-lambda1;
        if (deltaLambda > Math.PI) {
            deltaLambda -= 2d*Math.PI;
        }else if (deltaLambda < -Math.PI){
            deltaLambda += 2d*Math.PI;
        }
        // atan2 measures counterclockwise from east, and 90 minus it gives a clockwise bearing
        // from north, e.g. due east gives atan2(0, +) = 0 and bearing 90.
        float bearing = 90f-(float)(Math.atan2(Math.log(Math.tan(teta2))-Math.log(Math.tan(teta1)), deltaLambda)/Math.PI*180f);
        return bearing < 0f ? bearing + 360f : bearing;
    }
    
    public GpsPosition destination(float bearing,float distance){

        // A zero distance returns a new position with only longitude and latitude copied.
        if(distance==0)
            return new GpsPosition(getLongitude(), getLatitude());
        
        float earthRadius = 6371000f;

        // Distance as an angle in radians on the sphere.
        double angDist = (distance/earthRadius);
        double brng = (bearing/180f)*Math.PI;
        
        double lat2 = getLatitude()/180d*Math.PI + angDist*Math.cos(brng);
        double deltaPhi = angDist*Math.cos(brng);
        // Mercator northing difference; q = deltaPhi/deltaPsi is the factor that shrinks east-west
        // distance at these latitudes.
        double deltaPsi = Math.log(Math.tan((Math.PI/4d)+lat2/2d)/Math.tan((Math.PI/4d)+getLatitude()/360d*Math.PI));
        double q = deltaPhi/deltaPsi;
        // When deltaPsi is 0 the ratio is infinite, and cos(latitude), its limit on a constant
        // latitude, is used instead.
        if(Double.isInfinite(q))
            q = Math.cos(getLatitude()/180d*Math.PI);
        // Shifts by π, wraps by 2π (twice, so a negative remainder wraps too) and shifts back. The
        // result lies in -π..π.
        double lon2 = ((getLongitude()/180d*Math.PI+angDist*Math.sin(brng)/q+Math.PI)%(2d*Math.PI)+2d*Math.PI)%(2d*Math.PI)-Math.PI;
        // Past a pole the latitude is reflected, e.g. 95° becomes 85° and -95° becomes -85°.
        if(Math.abs(lat2)>Math.PI/2)
            lat2 = (lat2>0) ? Math.PI-lat2 : -Math.PI-lat2;

        return new GpsPosition(lon2*180d/Math.PI,lat2*180d/Math.PI);

    }
    
    @Override
    public float distanceTo(Location dest) {
        // Rhumb-line distance in metres: sqrt(Δφ² + q²·Δλ²) times the Earth radius.
        double deltaPhi = (dest.getLatitude()-this.getLatitude())/180d*Math.PI;
        double deltaPsi = Math.log(Math.tan((Math.PI/4d)+dest.getLatitude()/2d/180d*Math.PI)/Math.tan(Math.PI/4d+this.getLatitude()/2d/180d*Math.PI));
        double q = deltaPhi/deltaPsi;
        double deltaLambda = (dest.getLongitude()-this.getLongitude())/180d*Math.PI;

        // Equal latitudes give 0/0, so cos(latitude) replaces the ratio, e.g. two equator points
        // 1° apart give q = 1 and about 111195 m.
        if(Double.isNaN(q))
            q = Math.cos(this.getLatitude()/180d*Math.PI);

        // Takes the shorter way round, e.g. a difference of 350° becomes -10°.
        if(Math.abs(deltaLambda)>Math.PI){
            if(deltaLambda>0)
                deltaLambda = -(2d*Math.PI-deltaLambda);
            else
                deltaLambda = 2d*Math.PI+deltaLambda;
        }
        return (float)(6371000d* Math.sqrt(Math.pow(deltaPhi, 2)+Math.pow(q,2)* Math.pow(deltaLambda,2)));
    }


    /**
     * Restores the position from the map written by writeExternal.
     */
	public void readExternal(ObjectInput in) throws IOException {
        // Expects the map from writeExternal: the six numeric keys with exactly these boxed types,
        // and the four text extras only where present.
        Map<String,Object> data;
        try {
            data = (Map<String,Object>)in.readObject();
            setLatitude((Double)data.get("Latitude"));
            setLongitude((Double)data.get("Longitude"));
            setAltitude((Double)data.get("Altitude"));
            setAccuracy((Float)data.get("Accuracy"));
            setSpeed((Float)data.get("Speed"));
            setTime((Long)data.get("Time"));
            Bundle bundle = new Bundle();
            if(data.containsKey("Name"))bundle.putString("Name",(String)data.get("Name"));
            if(data.containsKey("Description"))bundle.putString("Description",(String)data.get("Description"));
            if(data.containsKey("Comment"))bundle.putString("Comment",(String)data.get("Comment"));
            if(data.containsKey("Symbol"))bundle.putString("Symbol",(String)data.get("Symbol"));
            // Extras are set only when at least one text key was read.
            if(!bundle.isEmpty()) setExtras(bundle);
        } catch (ClassNotFoundException e) {
            // Reported as an IOException, the only checked exception this method declares.
            throw new IOException("Class Map not found");
        }
	}

    /**
     * Saves the position and its text extras as a single map.
     */
	public void writeExternal(ObjectOutput out) throws IOException {
        // Keys and boxed types here must match the casts in readExternal.
        Map<String,Object> data = new HashMap();
        data.put("Latitude", getLatitude());
        data.put("Longitude", getLongitude());
        data.put("Altitude", getAltitude());
        data.put("Accuracy", getAccuracy());
        data.put("Speed", getSpeed());
        data.put("Time", getTime());
        Bundle bundle = getExtras();
        // Only these four text extras are saved; any other extras are left out.
        if(bundle!=null){
            String name = bundle.getString("Name");
            if(name!=null)data.put("Name",name);
            name = bundle.getString("Description");
            if(name!=null)data.put("Description", name);
            name = bundle.getString("Comment");
            if(name!=null)data.put("Comment",name);
            name = bundle.getString("Symbol");
            if(name!=null)data.put("Symbol",name);
        }
        out.writeObject(data);
	}

    /**
     * Reads a plain Location from the parcel and wraps it, so the parcel uses Location's layout.
     */
    public static final Parcelable.Creator<GpsPosition> CREATOR =
            new Parcelable.Creator<GpsPosition>() {
                public GpsPosition createFromParcel(Parcel in) {
                    return new GpsPosition(Location.CREATOR.createFromParcel(in));
                }

                public GpsPosition[] newArray(int size) {
                    return new GpsPosition[size];
                }
            };
}
