/*
 * Decodes a stream produced by LocationListenerLogWriter and calls the listener for each decoded
 * event. The constructor reads and checks the header string; a mismatch or read failure marks the
 * reader invalid. After that, isEOF reports true and the read methods do nothing. Each record is a
 * timestamp followed by a command, so callers must alternate readNextTimestamp and readNextRecord.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.IOException;
import java.io.ObjectInputStream;

public class LocationListenerLogReader {
	private static final String logname = "LocationListenerLogReader";
	
	ObjectInputStream in;
	LocationListener listener;
	
	boolean isValid= true;
	
	public LocationListenerLogReader(LocationListener lst, ObjectInputStream inStream) {
		listener= lst;
		in= inStream;
		try {
			String header= (String)in.readObject();
			if (LocationListenerLogWriter.headerVersion.equals(header)) {
				return;
			}
		} catch (Exception e) {
		}
		isValid= false;
		DebugLogger.D2(logname, "Bad log file version!");
	}
	
	public boolean isEOF() {
		try {
			// End of log is detected by available() reporting no buffered bytes. An exception is
			// also treated as the end.
			return !isValid || (in.available() == 0);
		} catch (Exception e) {
		}
		return true;
	}
	
	public long readNextTimestamp() {
		if (!isValid) return -1;
		try {
			return in.readLong();
		} catch (Exception e) {
			// Read failures become an Error. In the player this ends playback through its catch.
			throw new Error(e);
		}
	}
	
	public void readNextRecord(boolean dropRecord) {
		if (!isValid) return;
		try {
			int cmdId= in.readInt();
			switch (cmdId) {
			case 0: { // onLocationChanged
				// Fields are read in exactly the order onLocationChanged writes them, so a change
				// on one side needs the same change on the other.
				Location loc= new Location( (String)in.readObject() );
				loc.setAccuracy(in.readFloat());
				loc.setAltitude(in.readDouble());
				loc.setBearing(in.readFloat());
				Bundle extras= readBundle();
				loc.setExtras(extras);
				loc.setLatitude(in.readDouble());
				loc.setLongitude(in.readDouble());
				loc.setSpeed(in.readFloat());
				loc.setTime(in.readLong());
				// The has-flags follow the values, so every value is set first. Each flag that
				// reads false then removes its value again.
				if (!in.readBoolean()) loc.removeAccuracy(); 
				if (!in.readBoolean()) loc.removeAltitude(); 
				if (!in.readBoolean()) loc.removeBearing(); 
				if (!in.readBoolean()) loc.removeSpeed();
				// Logging and listener delivery happen only after the whole record is consumed, so
				// dropping a record never desynchronises the stream.
				if (!dropRecord) {
					LocationListenerLogger.onLocationChanged(loc);
					listener.onLocationChanged(loc);
				}
				break;
			}
			case 1: { // onProviderDisabled
				String provider= (String)in.readObject();
				if (!dropRecord) {
					LocationListenerLogger.onProviderDisabled(provider);
					listener.onProviderDisabled(provider);
				}
				break;
			}
			case 2: { // onProviderEnabled
				String provider= (String)in.readObject();
				if (!dropRecord) {
					LocationListenerLogger.onProviderEnabled(provider);
					listener.onProviderEnabled(provider);
				}
				break;
			}
			case 3: { // onStatusChanged
				String provider= (String)in.readObject();
				int status= in.readInt();
				Bundle extras= readBundle();
				if (!dropRecord) {
					LocationListenerLogger.onStatusChanged(provider, status, extras);
					listener.onStatusChanged(provider, status, extras);
				}
				break;
			}
			}
		} catch (Exception e) {
			throw new Error(e);
		}		
	}
	
	public Bundle readBundle() throws IOException, ClassNotFoundException {
		Bundle b= new Bundle();
		
		// Entries are read from the stream but not stored in the bundle
		int count= in.readInt();
		// Each entry is a key object followed by a value object. Both are read so the stream stays
		// aligned even though nothing is kept.
		while (count-- > 0) {
			String sKey= (String)in.readObject();
			in.readObject();
		}
		
		return b;
	}
}
