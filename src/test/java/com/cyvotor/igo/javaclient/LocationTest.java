/*
 * Checks that device positions, satellite status and NMEA sentences reach the engine stub under
 * Robolectric. It covers each listener the [gps] settings can choose: plain GPS and network, NMEA,
 * a JSON sender, and a log recorder and player. startListening writes the settings, enables both
 * providers, creates MainService, starts the engine and waits for it. It then resets the journal
 * and has the engine ask for the listeners, so only what follows is journaled. Fixes are fed
 * through the LocationManager shadow, Engine.await waits up to ten seconds for a journal entry
 * matching text that may be only its start, and tearDown stops the engine.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.googleplay.Starter;
import com.cyvotor.igo.javaclient.utils.gps.LocationListenerLogWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** Fixes, satellites and NMEA from the device reach the engine once it wants them. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	private ShadowLocationManager mLocations;

	/** Starts the engine with these [gps] settings, and the engine asks for the listeners. */
	private void startListening(String gpsSettings) throws Exception {
		Starter.settings("[gps]\n" + gpsSettings);
		LocationManager manager = (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
		mLocations = shadowOf(manager);
		mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildService(MainService.class).create();
		ServerRunner.startServerAfterMediaScan(false);
		assertTrue(Starter.runUntil(ServerRunner::isEngineRunning, 10000));
		// The reset comes after the engine is running, so entries from starting up cannot be
		// matched; the engine's own request for listeners follows it.
		Engine.reset();
		Engine.callFunctor("android.wantGpsListener", 1);
	}

	/**
	 * Every field is set, so the journal entries below can spell out altitude 120.0, speed 13.5,
	 * bearing 90.0, accuracy 5.0 and the time exactly; only provider and position vary.
	 */
	private static Location fix(String provider, double lat, double lon) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(120);
		location.setSpeed(13.5f);
		location.setBearing(90);
		location.setAccuracy(5);
		location.setTime(1700000000000L);
		return location;
	}

	@After
	public void tearDown() throws Exception {
		Starter.stopEngine();
	}

	@Test
	public void fixesSatellitesAndProviderStatesReachTheEngine() throws Exception {
		startListening("location_gps=1\nlocation_net=1\n");
		// Waits until the network listener is registered, since a fix simulated before that would
		// reach no listener.
		assertTrue(Starter.runUntil(() -> mLocations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size() == 1, 10000));
		mLocations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.5, 19.04));
		mLocations.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.4, 19.1));
		// Each fix is passed on with its provider's name last: gps or network.
		assertNotNull(Engine.await("NNG.locationChanged(true, 47.5, 19.04, 120.0, 13.5, 90.0, 5.0, 1700000000000, gps)", 10000));
		assertNotNull(Engine.await("NNG.locationChanged(true, 47.4, 19.1, 120.0, 13.5, 90.0, 5.0, 1700000000000, network)", 10000));

		mLocations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertNotNull(Engine.await("NNG.gpsStatus(3)", 10000));

		mLocations.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 27.6f, 120.2f, 45.4f, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 9, 18f, 10f, 5f, true, true, false, false, 0, false, 0).build());
		assertNotNull(Engine.await("NNG.satellitesChanged()", 10000));
		// Five ints per satellite: id, 1 if used in the fix, then signal, azimuth and elevation
		// rounded. So satellite 7's 27.6, 45.4 and 120.2 become 28, 45 and 120, and satellite 9,
		// not used, gives 9, 0, 18, 5, 10.
		assertEquals(Arrays.toString(new int[] { 7, 1, 28, 45, 120, 9, 0, 18, 5, 10 }), Arrays.toString(Application.getSatellites()));
	}

	@Test
	public void nmeaSentencesReachTheEngine() throws Exception {
		startListening("location_gps=1\nlocation_nmea=1\n");
		// Waits for the NMEA listener to register, so the simulated sentence has a receiver.
		assertTrue(Starter.runUntil(() -> NmeaListenerImpl.isListening(), 10000));
		mLocations.simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 1234L);
		// The timestamp comes first, then the sentence; only its start is matched.
		assertNotNull(Engine.await("NNG.nmeaReceived(1234, $GPGGA,123519", 10000));
	}

	@Test
	public void shinyListenerSendsJsonToTheEngine() throws Exception {
		startListening("location_gps=0\nlocation_net=0\nlocation_shiny=1\n");
		// This listener announces itself with an init update before any fix.
		assertNotNull(Engine.await("NNG.GpsJsonUpdate({\"init\"", 10000));
		assertTrue(Starter.runUntil(() -> mLocations.getLocationRequests(LocationManager.GPS_PROVIDER).size() == 1, 10000));
		mLocations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.5, 19.04));
		mLocations.simulateNmeaMessage("$GPGSV,1,1,00*79", 99L);
		String location = Engine.await("NNG.GpsJsonUpdate({\"gps\"", 10000);
		assertNotNull(location);
		// The latitude is sent as the exact hexadecimal form of the double, not a rounded decimal.
		assertTrue(location, location.contains("\"latitude\":\"" + Double.toHexString(47.5) + "\""));
		// The NMEA sentence reaches the engine as an nmea24 update.
		assertNotNull(Engine.await("NNG.GpsJsonUpdate({\"nmea24\"", 10000));

		Engine.callFunctor("android.wantGpsListener", 0);
		// Withdrawing the listener sends an unregister update.
		assertNotNull(Engine.await("NNG.GpsJsonUpdate({\"unregister\"", 10000));
	}

	@Test
	public void gpsLogRecordsFixesAndItsPlayerReplaysThem() throws Exception {
		// as in a new process: no GPS listener made yet, so the next one is made to record
		Field made = LocationListenerImpl.class.getDeclaredField("gpsListener");
		// The field is private and static, so it is cleared through reflection.
		made.setAccessible(true);
		made.set(null, null);
		File log = new File(Config.sdcardDir + "LocationManager.log");
		// The writer puts one fix at 46.25, 20.15 into LocationManager.log before the engine
		// starts, for the player chosen by location_log=1 to replay.
		LocationListenerLogWriter writer = new LocationListenerLogWriter(log);
		writer.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 46.25, 20.15));
		startListening("location_gps=1\nlocation_log=1\nlocation_log_repeat=0\n");
		assertNotNull(Engine.await("NNG.locationChanged(true, 46.25, 20.15", 10000));
		// Deleting must succeed; with the file gone, the listener the engine asks for next reads
		// live fixes.
		assertTrue(log.delete());

		Engine.callFunctor("android.wantGpsListener", 0);
		Engine.callFunctor("android.wantGpsListener", 1);
		assertTrue(Starter.runUntil(() -> mLocations.getLocationRequests(LocationManager.GPS_PROVIDER).size() == 1, 10000));
		mLocations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47.5, 19.04));
		assertNotNull(Engine.await("NNG.locationChanged(true, 47.5, 19.04", 10000));
		// The live fix is recorded too: exactly one LocationManager-*.log file, holding more than
		// the header it starts with.
		File[] recorded = new File(Config.sdcardDir).listFiles((dir, name) -> name.startsWith("LocationManager-") && name.endsWith(".log"));
		assertEquals(1, recorded.length);
		assertTrue(recorded[0].length() > LocationListenerLogWriter.headerVersion.length());
	}

	@Test
	public void gpsFunctorsAnswerTheEngine() throws Exception {
		// Launched without startListening, so no [gps] settings are written; these functors query
		// the GPS provider and open the OS's location settings.
		Starter.launch();
		ServerRunner.startServerAfterMediaScan(false);
		assertTrue(Starter.runUntil(ServerRunner::isEngineRunning, 10000));
		LocationManager manager = (LocationManager) Application.anApplication.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The answer follows the GPS provider's state at the time of each call.
		assertEquals(Arrays.asList(true), Engine.callFunctor("android.gps.is_gps_enabled"));
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(Arrays.asList(false), Engine.callFunctor("android.gps.is_gps_enabled"));
		Engine.callFunctor("android.gps.open_location_settings_dialog");
		// The dialog functor starts the system's location source settings screen.
		Intent settings = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
	}
}
