/*
 * Holds a latitude and longitude in degrees as doubles and converts them to and from the engine's
 * fixed-point form with 23 fractional bits. One form is two ints on a data stream, latitude first.
 * The other is one long with longitude in the high 32 bits and latitude in the low 32. INVALID in
 * either field marks an unset or unreadable coordinate, which isValid checks.
 */
package com.cyvotor.igo.javaclient.androidgo.types;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

public class GCoor {

	/**
	 * Number of fractional bits of the fixed-point coordinates.
	 */
	private static final int FIX_POINT_PRECISION = 23;
	
	public static final double INVALID = 250.0;	// invalid value, longitude and latitude can contain (just for use internally here)

	public double longitude;
	public double latitude;
	
	public GCoor() {
		latitude = longitude = INVALID;
	}
	
	public GCoor( double lat, double lon ) {
		this.latitude = lat;
		this.longitude = lon;
	}
	
	public GCoor( DataInputStream dis ) {
		try{
			latitude = dis.readInt();
			longitude = dis.readInt();
			latitude /= (1<<FIX_POINT_PRECISION); //precision
			longitude /= (1<<FIX_POINT_PRECISION);
		} catch ( Exception e ) {
			DebugLogger.D1("Gcoor", "load from inputstream failure", e);
			latitude = INVALID;
			longitude = INVALID;
		}
	}
	
	/**
	 * Example: a long whose high half is 8388608 and low half is 4194304 gives longitude 1.0 and
	 * latitude 0.5; the int cast keeps the low half's own sign.
	 */
	public GCoor( long value_ll ){
		longitude = ( value_ll >> 32 );
		longitude /= (1<<FIX_POINT_PRECISION); //precision
		latitude = (int) value_ll; // no matter what but cut off the high 32 bit.
		latitude /=  (1<<FIX_POINT_PRECISION); //precision
	}
	
	static public GCoor createFromString( String lat, String lon ) {
		GCoor instance = new GCoor();
		
		try {
			instance.latitude = Double.parseDouble( lat );
			instance.longitude = Double.parseDouble( lon );
		} catch( NumberFormatException e ) {
			instance.latitude = INVALID;
			instance.longitude = INVALID;
		}
		
		return instance;
	}

	public void writeOut( DataOutputStream dos ) throws IOException {
		dos.writeInt( (int) ( latitude * (1<<FIX_POINT_PRECISION) ) );
		dos.writeInt( (int) ( longitude * (1<<FIX_POINT_PRECISION) ) );
	}
	
	public boolean isValid() {
		return ( latitude != INVALID ) && ( longitude != INVALID );
	}

	@Override
	public String toString() {
		return String.format( (Locale) null, "lat: %f, lon: %f", latitude, longitude );
	}

}
