/*
 * Records location listener callbacks into a file as a log that LocationListenerLogReader can
 * replay. The constructor writes the header and takes the start time. Each callback first passes
 * the event to LocationListenerLogger, then writes a nanosecond offset, a command id and the
 * event's fields, and flushes. Write errors are logged and swallowed, so the caller's location
 * handling continues even when logging fails.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class LocationListenerLogWriter implements LocationListener {
	/**
	 * The reader compares its first object to this string with equals. Any change makes logs
	 * written with another value unreadable.
	 */
	public static final String headerVersion = "LocationListener log v1.0";
	
	private static final String logname = "LocationListenerLogWriter";
	ObjectOutputStream out;
	long startTime;
	
	public LocationListenerLogWriter (File outFile) throws IOException  {
		try {
			FileOutputStream fileStream= new FileOutputStream(outFile);
			out= new ObjectOutputStream(fileStream);
			out.writeObject(headerVersion);
		} catch (IOException e) {
			DebugLogger.D1(logname, "error opening file: " + outFile.getPath(), e);
			throw e;
		}
		// Taken after the header is written. Every record's timestamp is an offset from this
		// moment.
		startTime= System.nanoTime();
	}
	
	public void onLocationChanged(Location location) {
		LocationListenerLogger.onLocationChanged(location);
		try {
			writeTimestamp();
			
			// Command ids 0 to 3 must match the switch cases in
			// LocationListenerLogReader.readNextRecord.
			int cmdId= 0; // onLocationChanged
			out.writeInt(cmdId);
			out.writeObject( location.getProvider() );
			out.writeFloat( location.getAccuracy() );
			out.writeDouble( location.getAltitude() );
			out.writeFloat( location.getBearing() );
			writeBundle(out, location.getExtras() );
			out.writeDouble( location.getLatitude() );
			out.writeDouble( location.getLongitude() );
			out.writeFloat( location.getSpeed() );
			out.writeLong( location.getTime() );
			
			// These flags come after the values so the reader can set each value and then remove
			// the ones that are absent.
			out.writeBoolean(location.hasAccuracy());
			out.writeBoolean(location.hasAltitude());
			out.writeBoolean(location.hasBearing());
			out.writeBoolean(location.hasSpeed());
			
			// Flushing after each record pushes it to the file as soon as it is logged.
			out.flush();
		} catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}
	}

	public void onProviderDisabled(String provider) {
		LocationListenerLogger.onProviderDisabled(provider);
		try {
			writeTimestamp();
			int cmdId= 1; // onProviderDisabled
			out.writeInt(cmdId);
			out.writeObject(provider);
			
			out.flush();
		} catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}
	}

	public void onProviderEnabled(String provider) {
		LocationListenerLogger.onProviderEnabled(provider);
		try {
			writeTimestamp();
			int cmdId= 2; // onProviderEnabled
			out.writeInt(cmdId);
			out.writeObject(provider);
			
			out.flush();
		} catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		LocationListenerLogger.onStatusChanged(provider, status, extras);
		try {
			writeTimestamp();

			int cmdId= 3;  // onStatusChanged
			out.writeInt(cmdId);
			out.writeObject(provider);
			out.writeInt(status);
			writeBundle (out, extras);
			
			out.flush();
		} catch (Exception e) {
			DebugLogger.D3(logname, "Error during location logging");
		}
	}
	
	protected void writeTimestamp() throws IOException {
		// Example: 2.5 s after construction this writes 2,500,000,000, which the player turns into
		// 2500 ms.
		long now= System.nanoTime() - startTime;
		out.writeLong(now);
	}

	// Bundles are always written as empty
	protected void writeBundle (ObjectOutputStream stream, Bundle bundle) throws IOException {
		// A count of zero makes the reader's readBundle loop consume no entries, so extras are
		// never replayed.
		stream.writeInt(0);
	}
}
