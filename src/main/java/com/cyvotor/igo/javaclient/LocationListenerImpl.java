/*
 * Each instance is a LocationListener that forwards fixes to ServerRunner and ResumeHandler and
 * turns GPS provider events into wantGpsStatus codes. The static part keeps one GPS listener with
 * a satellite status listener, one network listener, and an optional log player or recorder.
 * setLocationListener hands setLocationListenerBody to the handler thread, which registers or
 * removes these listeners according to the wanted flag. Static booleans track subscription so a
 * repeated call does not register twice, and satellite status is flattened into an int array for
 * Application.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.cyvotor.igo.javaclient.gps.GpsHacks;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerExtender;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogPlayer;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogWriter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class LocationListenerImpl implements LocationListener {
	
	private static final String logname = LocationListenerImpl.class.getSimpleName(); 
	
	private final String name;	
	
	/**
	 * Created once and kept across off and on cycles; the registered flags, not null checks, tell
	 * whether each is currently subscribed.
	 */
	private static LocationListener netListener;
	private static LocationListener gpsListener;
	private static boolean gpsListener_registered = false;	
	private static boolean netListener_registered = false;	
	private static GpsStatus.Listener statusListener;
	private static LocationListenerLogPlayer gpsLogPlayer;
	
	/**
	 * True when every source enabled in Config is registered, so with both sources disabled it is
	 * always true.
	 */
	public static boolean isListening() {
		return (!Config.location_net || netListener_registered) && (!Config.location_gps || gpsListener_registered);
	}
	
	
	
	public LocationListenerImpl(String name) {
		this.name = name;
	}
	
    public void onLocationChanged(Location location) {
		if (Config.location_log)
			DebugLogger.D5(logname, name +
					":onLocationChanged " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(location.getTime())) + " : " + location);
		ServerRunner.onLocationChanged(location);
		ResumeHandler.INSTANCE.onLocationChanged(location);
    }
    
    public void onProviderDisabled(String provider) {

        DebugLogger.D4(logname, name + ":"+ provider + " provider disabled");
                
        // Only the GPS provider changes the reported status; network events are just logged.
        if(provider.equals("gps")){
        	ServerRunner.wantGpsStatus(3);
        }
    }
    
    public void onProviderEnabled(String provider) {
        DebugLogger.D4(logname, name + ":"+ provider + " provider enabled");
        if(provider.equals("gps")){ 
        	ServerRunner.wantGpsStatus(4);
        }
    }
    
    public void onStatusChanged(String provider, int status, Bundle extras) {
    	if (Config.location_log) 
    		DebugLogger.D5(logname, name + ":" + provider + " status changed:" + status + " extras: " + extras);
    	if(provider.equals("gps")){
	    	// OUT_OF_SERVICE and the remaining TEMPORARILY_UNAVAILABLE case both clear the
	    	// satellite list before reporting; AVAILABLE leaves it.
	    	switch (status){
		    	case LocationProvider.OUT_OF_SERVICE:
		    		Application.clearSatellites();
		    		ServerRunner.wantGpsStatus(0);
		    		break;
		    	case LocationProvider.AVAILABLE:
		    		ServerRunner.wantGpsStatus(1);
		    		break;
		    	default:
		    		Application.clearSatellites();
		    		ServerRunner.wantGpsStatus(2);
		    		break;
	    	}
    	}
    }
    
	public static void setLocationListener(final boolean gpslistenerwanted)
	{		
		DebugLogger.D4(logname, "setLocationListener: " + gpslistenerwanted);
		
		// With neither source enabled nothing is scheduled, not even a removal.
		if (!Config.location_gps && !Config.location_net) {
			return;
		}
		// Defers the body to ServerRunner's handler thread instead of running it on the caller's.
		ServerRunner.runOnHandlerThread(new Runnable() { public void run() {
			setLocationListenerBody(gpslistenerwanted);
		}});
	}
	
	static boolean p_gps_enabled() {
		if (!Config.location_gps)
			return false;
		// Any exception from the location manager, such as a missing permission, is logged and
		// reported as disabled.
		try {
			return getLocationManager().isProviderEnabled("gps");
		} catch (Exception e) {
			DebugLogger.D1(logname, "p_gps_enabled: ", e);
		}
		return false;
	}
	
	static boolean p_net_enabled() {
		if (!Config.location_net)
			return false;
		try {
			return getLocationManager().isProviderEnabled("network");
		} catch (Exception e) {
			DebugLogger.D1(logname, "p_net_enabled: ", e);
		}
		return false;
	}
	
	public static void setLocationListenerBody(boolean gpslistenerwanted)
	{
		LocationManager locationManager = getLocationManager();
		// gpsdenied only steers recording and the final log; it does not block registration below.
		boolean gpsdenied = isGpsDenied() || !gpslistenerwanted;
		
		if (gpslistenerwanted) {
			String playbackfile = Config.getString("gps", "location_log_filename", Config.def_location_log_filename);
			// The path is sdcardDir, the configured name and .log joined with no separator added;
			// when logging is on, the existence of this file chooses playback over live providers.
			File testfile = new File(Config.sdcardDir +  playbackfile + ".log");
			boolean log_playback = Config.location_log && testfile.exists(); 
			boolean log_record    = Config.location_log && (!testfile.exists() && !gpsdenied); 
			if (!Config.location_log)
				DebugLogger.D4(logname, "GPS logging disabled");
			try {
				// In playback no real provider is registered; fixes come from the log through a
				// listener named PLAYBACK_PROVIDER and take the same path as live ones.
				if (log_playback) {
					DebugLogger.D3(logname, "GPS log playback started");
					// The player is built once; later calls only re-enable it until
					// stopGpsLogPlayer discards it.
					if (gpsLogPlayer == null)
						gpsLogPlayer = new LocationListenerLogPlayer(
								new LocationListenerImpl("PLAYBACK_PROVIDER"),
								testfile,
								Config.getBool("gps", "location_log_repeat", Config.def_location_log_repeat));
					else {
						DebugLogger.D4(logname, "PLAYBACK_PROVIDER: enabled");
						gpsLogPlayer.enable(true);
					}
				} else {
					LocationListenerLogWriter gpsLogWriter = null;
					// A recording file named playbackfile-yyMMddHHmmss.log is made only if some
					// listener is still to be created, since only a new listener is wrapped.
					if (log_record && 
							((Config.location_gps && !gpsListener_registered && gpsListener == null)
									|| (Config.location_net && !netListener_registered && netListener == null))) {
						DebugLogger.D3(logname, "GPS log recording started");
						// The yyMMddHHmmss stamp adds twelve digits, so recordings started in
						// different seconds get distinct names.
						String recordingfile = playbackfile + "-" + new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()) + ".log";
						File outputFile = new File(Config.sdcardDir + recordingfile);
						try {
							outputFile.createNewFile();
							// One writer is shared by the GPS and network wrappers created in the
							// same call.
							gpsLogWriter = new LocationListenerLogWriter(outputFile);
						} catch (IOException e) {
							DebugLogger.D3(logname, "Location logfile creation error:" + e.toString());
						}
					}
					if (Config.location_gps && !gpsListener_registered) {
						if (gpsListener == null) {
							gpsListener = new LocationListenerImpl("GPS_PROVIDER");
							statusListener = new GpsStatus.Listener() {
								@Override
								public void onGpsStatusChanged(int event) {
									if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS)
										return;
									LocationManager locationManager = getLocationManager();
									GpsStatus status = locationManager.getGpsStatus(null);
									// Iterable gives no size, so satellites are counted in a first
									// pass and copied in a second.
									Iterable<GpsSatellite> satellites = status.getSatellites();
									int satelliteCount = 0;
									for (@SuppressWarnings("unused") GpsSatellite sat : satellites)
										satelliteCount++;
									// Five ints per satellite: PRN, used-in-fix flag, then SNR,
									// azimuth and elevation rounded by adding 0.5 and truncating,
									// e.g. an SNR of 23.6 becomes 24.
									int[] satellitesArray = new int[satelliteCount * 5];
									int index = 0;
									for (GpsSatellite sat : satellites) {
										satellitesArray[index+0] = sat.getPrn();
										satellitesArray[index+1] = sat.usedInFix() ? 1 : 0;
										satellitesArray[index+2] = (int) (sat.getSnr() + .5);
										satellitesArray[index+3] = (int) (sat.getAzimuth() + .5);
										satellitesArray[index+4] = (int) (sat.getElevation() + .5);
										index+=5;
									}
									Application.setSatellites(satellitesArray);
				        			if(Config.accuracy_workaround)
				        				GpsHacks.guessAccuracy(satellites);
								}
								
							};
							// The wrapper replaces the plain listener, so the instance registered
							// now and reused later is the wrapped one.
							if (log_record)
								gpsListener = new LocationListenerExtender(gpsListener, gpsLogWriter);
						}
						DebugLogger.D5(logname, "setLocationListener: GPS_PROVIDER on");
						// A failed request is only logged; the status listener and registered flag
						// are still set below.
						try {
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Config.gps_min_time, 0, gpsListener);
						} catch (Exception e) {
							DebugLogger.D1(logname, "setLocationListenerBody exception: ", e);
						}
						locationManager.addGpsStatusListener(statusListener);		
						gpsListener_registered = true;
						// The last known fix is pushed through the listener at once, taking the
						// same path, including any wrapper, as a live update.
						if(Config.getBool("gps", "use_last_known_position", Config.def_use_last_known_position)){
							Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							if(loc != null)
								gpsListener.onLocationChanged(loc);
						}
					}			
					if (Config.location_net && !netListener_registered) {
						if (netListener == null) {
							netListener = new LocationListenerImpl("NETWORK_PROVIDER");
							if (log_record)
								netListener = new LocationListenerExtender(netListener, gpsLogWriter);
						}
						DebugLogger.D5(logname, "setLocationListener: NETWORK_PROVIDER on");
						try {
							locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Config.gps_min_time, 0, netListener);
						} catch (Exception e) {
							DebugLogger.D1(logname, "setLocationListenerBody exception: ", e);
						}
						netListener_registered = true;	
						if(Config.getBool("gps", "use_last_known_position", Config.def_use_last_known_position)){
							Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							if(loc != null)
								netListener.onLocationChanged(loc);
						}
					}
				}
			} catch (Exception e) {
				DebugLogger.D4(logname, "setLocationListener: " + e.getMessage());
			}
		}
		else {
			if (gpsLogPlayer != null) {
				DebugLogger.D4(logname, "PLAYBACK_PROVIDER: disabled");
				gpsLogPlayer.enable(false);
			}
			// Flags are cleared and updates removed, but the listener objects stay so the next
			// enable reuses them; the player is only disabled, not stopped.
			if (netListener_registered) {
				DebugLogger.D5(logname, "NETWORK_PROVIDER: remove");
				netListener_registered = false;
				locationManager.removeUpdates(netListener);
			}
			if (gpsListener_registered)
			{
				DebugLogger.D5(logname, "GPS_PROVIDER: remove");
				gpsListener_registered = false;
				locationManager.removeGpsStatusListener(statusListener);
				locationManager.removeUpdates(gpsListener);
			}
			
				
		}
		
		if (gpsdenied)
			DebugLogger.D5(logname, "GPS is not enabled (provider denied: " + isGpsDenied() + " UI denied: " + (gpslistenerwanted ? "false" : "true") + ")");
		else
			DebugLogger.D5(logname, "GPS is enabled");
	}
	
	public static void stopGpsLogPlayer() {
		// Stopping and nulling the player makes the next playback request build a new one.
		if (gpsLogPlayer != null) {
			gpsLogPlayer.StopPlayer();
			gpsLogPlayer = null;
		}
	}
	
	private static LocationManager getLocationManager()
	{
		return (LocationManager)Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Only a usable GPS provider or an existing playback file counts as allowed; an enabled
	 * network provider alone still returns true.
	 */
	public static boolean isGpsDenied() {
		DebugLogger.D5(logname, "p_gps_enabled = " + p_gps_enabled() + ";  p_net_enabled = " + p_net_enabled());
		if(Config.location_gps && p_gps_enabled()) {
			DebugLogger.D5(logname, "isGpsDenied: false");
			return false;
		}
		// Same path rule as in setLocationListenerBody.
		File testfile = new File(Config.sdcardDir + Config.getString("gps", "location_log_filename", Config.def_location_log_filename) + ".log");
		boolean log_playback = Config.location_log && testfile.exists();
		if(log_playback) {
			DebugLogger.D5(logname, "isGpsDenied: playing back " + testfile.getPath());
			return false;
		}
		DebugLogger.D5(logname, "isGpsDenied: true");
		return true;
	}
}
