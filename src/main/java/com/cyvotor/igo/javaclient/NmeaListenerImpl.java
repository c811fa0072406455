/*
 * Turns a GPS NMEA feed on and off. setNmeaListener posts the work to ServerRunner's handler
 * thread. There, setNmeaListenerBody lazily creates one shared listener, asks for GPS location
 * updates unless LocationListenerImpl already listens, and registers the GPS status and NMEA
 * callbacks. Received sentences can pass through GpsHacks and then go to ServerRunner. GPS start
 * and stop events are forwarded as status codes. All state is static, and the registered flag lets
 * a disable undo only what a successful enable set up. When Config.location_nmea is off, every
 * entry point returns early.
 */
package com.cyvotor.igo.javaclient;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import com.cyvotor.igo.javaclient.gps.GpsHacks;

public class NmeaListenerImpl implements GpsStatus.NmeaListener, GpsStatus.Listener {

	private final static String logname="NmeaListenerImpl";

	/**
	 * Set true only when both the status and the NMEA registrations return true, and cleared
	 * before removal.
	 */
	private static boolean nmeaListener_registered=false;
	private static NmeaListenerImpl nmeaListener;
	private static LocationListener locationListener;

	private NmeaListenerImpl() {
	}

	public static boolean isListening() {
		// Reports true when NMEA is disabled by config, so that case counts as not needing a
		// listener.
		return (!Config.location_nmea || nmeaListener_registered);
	}

	// NmeaListener
	@Override
	public void onNmeaReceived(long timestamp, String nmea) {
		DebugLogger.D5(logname, "NMEA: " + nmea);
		if (Config.accuracy_workaround)
			GpsHacks.ovrAccuracyNmea(nmea);

		ServerRunner.onNmeaReceived(timestamp, nmea);
	}

	// GpsStatusListener
	@Override
	public void onGpsStatusChanged(int event) {
		// Only start and stop are mapped, to 4 and 3. Other events such as first fix or satellite
		// status are ignored.
		switch(event) {
			case GpsStatus.GPS_EVENT_STARTED:
				ServerRunner.wantGpsStatus(4);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				ServerRunner.wantGpsStatus(3);
				break;
		}
	}

	/**
	 * Starts or stops listening for NMEA messages from the GPS receiver.
	 *
	 * @param gpslistenerwanted setting flag
	 */
	public static void setNmeaListener( final boolean gpslistenerwanted )
	{
		DebugLogger.D4( logname, "setNmeaListener: " + gpslistenerwanted );

		if(!Config.location_nmea) {
			return;
		}
		// The caller returns before registration happens, since the body runs later on the handler
		// thread.
		ServerRunner.runOnHandlerThread( new Runnable( ) {
			public void run(  ) {
				setNmeaListenerBody( gpslistenerwanted);
			}
		} );
	}

	static boolean p_gps_enabled() {
		if (!Config.location_nmea) {
			return false;
		}

		try
		{
			return getLocationManager().isProviderEnabled( LocationManager.GPS_PROVIDER );
		}
		catch( Exception e )
		{
			DebugLogger.D1( logname, "p_gps_enabled: ", e );
			return false;
		}
	}

	public static void setNmeaListenerBody( final boolean gpslistenerwanted )
	{
		LocationManager locationManager = getLocationManager( );
		// Computed before any change is made, and used only to choose the log message at the end.
		boolean print_gps_disabled = ( isGpsDenied( ) || !gpslistenerwanted );
		if(gpslistenerwanted) {
			try {
				if (  Config.location_nmea && !nmeaListener_registered ) {
					// Both listeners are created once and reused by later enables. On Q and later
					// the subclass is chosen so the reflective lookup's parameter type matches.
					if (nmeaListener == null) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							nmeaListener = new NmeaMessageListenerImpl();
						}
						else
							nmeaListener = new NmeaListenerImpl();

						locationListener = new LocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								ResumeHandler.INSTANCE.onLocationChanged(location);
							}

							@Override
							public void onStatusChanged(String s, int i, Bundle bundle) {

							}

							@Override
							public void onProviderEnabled(String s) {

							}

							@Override
							public void onProviderDisabled(String s) {

							}
						};
					}
					DebugLogger.D5(logname, "NmeaListener: on");

					// Skips a second GPS update request when LocationListenerImpl is already
					// receiving updates.
					if (!LocationListenerImpl.isListening()) {
						try {
							locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, locationListener);
						}
						catch(Exception e) {
							DebugLogger.D1(logname, "setNmeaListenerBody: exception", e);
						}
					}
					boolean nmeaListener_ok = locationManager.addGpsStatusListener( nmeaListener );
					// &= doesn't short-circuit, so the NMEA registration is attempted even if the
					// status listener failed. Either failure leaves the flag false, and the next
					// enable retries both registrations.
					nmeaListener_ok &= NmeaListenerHandler.addNmeaListener(nmeaListener);
					nmeaListener_registered = nmeaListener_ok;
				}
			} catch (Exception e) {
				DebugLogger.D4(logname, "setNmeaListener: " + e.getMessage() );
			}
		} else {
			if (nmeaListener_registered) {
				DebugLogger.D5(logname, "NmeaListener: remove");
				// The flag is cleared first, so a later enable registers again even if a removal
				// call below throws.
				nmeaListener_registered = false;
				NmeaListenerHandler.removeNmeaListener(nmeaListener);
				locationManager.removeGpsStatusListener( nmeaListener );
				locationManager.removeUpdates(locationListener);
			} else if (locationListener != null) {
				// Updates may have been requested by an enable whose NMEA registration failed.
				locationManager.removeUpdates(locationListener);
			}
		}
		if( print_gps_disabled ) {
			String msg = "GPS (NMEA) is not enabled (provider denied: " + ( isGpsDenied() ? "true" : "false" ) + " UI denied: " + ( gpslistenerwanted ? "false" : "true" ) + ")";
			DebugLogger.D5( logname, msg );
		}
		else {
			DebugLogger.D5( logname, "GPS (NMEA) is enabled" );
		}
	}

	public static LocationManager getLocationManager( )
	{
		// Looks the service up on every call instead of caching it.
		return ( LocationManager )Application.anApplication.getSystemService( Context.LOCATION_SERVICE );
	}

	public static boolean isGpsDenied( )
	{
		DebugLogger.D5(logname, "p_gps_enabled = " + p_gps_enabled());

		// Denied when the config disables NMEA or when the GPS provider is off, or when checking
		// the provider throws.
		boolean denied = ( !( Config.location_nmea && p_gps_enabled() ) );
		DebugLogger.D5(logname, "isGpsDenied: " + ( denied ? "true" : "false" ) );
		return denied;
	}

	@RequiresApi(api = Build.VERSION_CODES.N)
	public final static class NmeaMessageListenerImpl extends NmeaListenerImpl implements OnNmeaMessageListener {

		public NmeaMessageListenerImpl() {
			super();
		}

		@Override
		public void onNmeaMessage(final String message, final long timestamp){
			onNmeaReceived(timestamp, message);
		}
	}
}
