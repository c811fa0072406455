/*
 * Checks how links, contact addresses, system broadcasts and the engine's functor collections
 * connect the app to the engine. Most tests start the app past the licence check and then deliver
 * view intents through controller.newIntent or send broadcasts. They then wait for the matching
 * journal entries with Engine.await, or read Engine.journal() directly. The engine is stopped
 * after each test.
 */
package com.cyvotor.igo.javaclient.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.receiver.BootReceiver;
import com.cyvotor.igo.javaclient.receiver.MediaReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Other apps and the OS reach the engine: links, addresses, broadcasts and the functor collections. */
@RunWith(RobolectricTestRunner.class)
public class IntentsAndReceiversTest {

	@After
	public void tearDown() throws Exception {
		Starter.stopEngine();
	}

	private static void send(Intent intent) {
		Application.anApplication.sendBroadcast(intent);
		// sendBroadcast only queues delivery on the main looper. Draining it runs the receivers,
		// so the journal already holds their entries when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void linksAndAddressesOfOtherAppsRouteTheEngine() throws Exception {
		ActivityController<MainActivity> controller = Starter.startBehindTheLicence();
		// A geo URI gives latitude and longitude, which the engine receives joined by a slash with
		// a trailing 1. The maps link below gives a trailing 0.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:47.5,19.0390625")));
		assertNotNull(Engine.await("other.android.goto_location_pos(47.5/19.0390625, 1)", 10000));
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=46.25,20.125"));
		// This fails unless the manifest's filters resolve the maps link to MainActivity.
		assertEquals(MainActivity.class.getName(), Application.anApplication.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		controller.newIntent(link);
		assertNotNull(Engine.await("other.android.goto_location_pos(46.25/20.125, 0)", 10000));
		// A query that is not a coordinate pair goes to goto_location as text, with each plus sign
		// decoded to a space.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=Fo+utca+1,+Budapest")));
		assertNotNull(Engine.await("other.android.goto_location(Fo utca 1, Budapest)", 10000));
		Bundle htc = new Bundle();
		htc.putString("Address", "Andrassy ut 2, Budapest");
		// With no data URI, the address is read from the "Address" key of the
		// REVERSE_ADDR_ON_MAP_BUNDLE extra.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("REVERSE_ADDR_ON_MAP_BUNDLE", htc));
		assertNotNull(Engine.await("other.android.goto_location(Andrassy ut 2, Budapest)", 10000));

		// When locating the text fails, the no-coordinates message box is shown instead.
		Engine.failing.add("other.android.goto_location");
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=Nowhere")));
		assertNotNull(Engine.await("ui:sc_ShowNoGcoorMessageBox()", 10000));
		// The journal is reset, so the box awaited next can only come from the unparsable geo URI.
		Engine.reset();
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:north,south")));
		assertNotNull(Engine.await("ui:sc_ShowNoGcoorMessageBox()", 10000));
	}

	@Test
	public void contactAddressesReachTheEngine() throws Exception {
		// One provider class is registered under both authorities. Its query picks rows by
		// authority and path.
		Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts");
		Robolectric.setupContentProvider(ContactsStandIn.class, "contacts");
		ActivityController<MainActivity> controller = Starter.startBehindTheLicence();
		Uri postal = Uri.parse("content://com.android.contacts/data/5");
		// Without stored coordinates, the postal fields go to address resolving. The null region
		// becomes an empty field, and the newline in the formatted address becomes a space.
		ContactsStandIn.coordinates = null;
		controller.newIntent(new Intent(Intent.ACTION_VIEW, postal));
		assertNotNull(Engine.await("other.android.start_structured_address_resolving(Hungary, , Budapest, Fo utca 1, 1011, Fo utca 1 1011 Budapest)", 10000));
		ContactsStandIn.coordinates = new String[] { "47.5", "19.0390625" };
		controller.newIntent(new Intent(Intent.ACTION_VIEW, postal));
		// Once raw contact 9 has stored coordinates, they are used directly, with a trailing 0.
		assertNotNull(Engine.await("other.android.goto_location_pos(47.5/19.0390625, 0)", 10000));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://contacts/people/1/address/2")));
		// An old-format address URI is answered from the contact_methods row, and its text goes to
		// goto_location.
		assertNotNull(Engine.await("other.android.goto_location(Vaci utca 10, Budapest)", 10000));
	}

	@Test
	public void bootAndMediaBroadcastsStartTheEngineAndFollowTheCard() throws Exception {
		// The start_on_boot setting and a mounted card make BootReceiver start the engine. It also
		// starts MainActivity with isBootOnBackground set.
		Starter.settings("[android]\nstart_on_boot=1\n");
		Starter.prepareDevice();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new BootReceiver().onReceive(Application.anApplication, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(Starter.runUntil(ServerRunner::isEngineRunning, 10000));
		Intent background = shadowOf(Application.anApplication).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), background.getComponent().getClassName());
		assertTrue(background.getBooleanExtra("isBootOnBackground", false));

		Uri card = Uri.fromFile(new java.io.File(Config.sdcardDir));
		// A scan starts now and finishes 300 ms later on another thread. waitMediaScanning must
		// block until the finish, and the check allows 50 ms of timer slack.
		new MediaReceiver().onReceive(Application.anApplication, new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, card));
		long start = System.currentTimeMillis();
		new Thread(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			new MediaReceiver().onReceive(Application.anApplication, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, card));
		}).start();
		Application.waitMediaScanning();
		assertTrue(System.currentTimeMillis() - start >= 250);

		// a card inserted well after the boot brings the app to the front
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		// After the looper clock has been advanced 31 seconds, mounting the card starts
		// MainActivity.
		new MediaReceiver().onReceive(Application.anApplication, new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		assertEquals(MainActivity.class.getName(), shadowOf(Application.anApplication).getNextStartedActivity().getComponent().getClassName());
		// a volume that merely shares the first letters of the card's path is not the card
		new MediaReceiver().onReceive(Application.anApplication, new Intent(Intent.ACTION_MEDIA_MOUNTED,
				Uri.fromFile(new java.io.File(Config.sdcardDir.substring(0, Config.sdcardDir.length() - 2)))));
		// No activity is started for the look-alike path, so the next started activity is null.
		assertEquals(null, shadowOf(Application.anApplication).getNextStartedActivity());

		// registered by the app, the receiver hears the card's broadcasts
		MediaReceiver.instance.register();
		// The registered receivers are searched for MediaReceiver.instance with a filter that
		// matches a mount of the card's file URI. "media" is only the log tag that match takes.
		// Unregistering afterwards leaves no receiver behind.
		boolean hears = false;
		for (ShadowApplication.Wrapper registered : shadowOf(Application.anApplication).getRegisteredReceivers()) {
			hears |= registered.broadcastReceiver == MediaReceiver.instance
					&& registered.intentFilter.match(Application.anApplication.getContentResolver(), new Intent(Intent.ACTION_MEDIA_MOUNTED, card), false, "media") >= 0;
		}
		assertTrue(hears);
		MediaReceiver.instance.unregister();
	}

	@Test
	public void broadcastsOfTheOsAndOtherAppsReachTheEngine() throws Exception {
		Starter.startBehindTheLicence();
		// The journal is reset after the start, so each awaited entry comes from the broadcast
		// sent just before it.
		Engine.reset();
		send(new Intent(Intent.ACTION_TIME_CHANGED));
		assertNotNull(Engine.await("NNG.timeChanged()", 10000));
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertNotNull(Engine.await("NNG.setPhoneState(RINGING)", 10000));
		send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// Only the prefix is awaited, because the status value depends on the device's network
		// state.
		assertNotNull(Engine.await("android.network.set_status(", 10000));
		// This broadcast is ordered, so it is drained by hand instead of through send. Command 0
		// leads to sc_DoExit.
		Application.anApplication.sendOrderedBroadcast(new Intent("com.cyvotor.igo.synctoolcommand").addCategory(Intent.CATEGORY_DEFAULT).putExtra("command", 0), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.journal().contains("ui:sc_DoExit()"));
		send(new Intent("com.cyvotor.igo.javaclient.PETZA_COMMANDER").putExtra("com.cyvotor.igo.javaclient.COMMAND", "start"));
		assertTrue(Engine.journal().contains("other.igo_primo.start_petzalog()"));
		send(new Intent("com.nng.igo.EXTERNAL_COMMAND").putExtra("command", "hello engine"));
		assertTrue(Engine.journal().contains("android.on_message_received(hello engine)"));
		send(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
		assertTrue(Engine.journal().contains("ui:sc_longBack()"));
		// Earlier started activities are cleared, so the next one read can only come from
		// BRING_TO_FRONT.
		shadowOf(Application.anApplication).clearNextStartedActivities();
		send(new Intent("com.nng.BRING_TO_FRONT").addCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(MainActivity.class.getName(), shadowOf(Application.anApplication).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void functorCollectionsAnswerTheEngine() throws Exception {
		MainActivity activity = Starter.startBehindTheLicence().get();
		final List<Intent> broadcasts = new ArrayList<Intent>();
		// This receiver collects what the engine broadcasts. It should hear both sends below, the
		// second carrying k = v.
		Application.anApplication.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("com.example.PING"));
		// The queue is cleared, so each started activity read below comes from the functor just
		// called.
		shadowOf(Application.anApplication).clearNextStartedActivities();

		Engine.callFunctor("android.open_webpage", "example.com/route");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("http://example.com/route"), shadowOf(activity).getNextStartedActivity().getData());
		Engine.callFunctor("android.intent.send_broadcast", "com.example.PING");
		Engine.callFunctor("android.intent.send_broadcast_with_extra", "com.example.PING", "k", "v");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, broadcasts.size());
		assertEquals("v", broadcasts.get(1).getStringExtra("k"));
		Engine.callFunctor("android.intent.start_action", "com.example.SHOW");
		assertEquals("com.example.SHOW", shadowOf(Application.anApplication).getNextStartedActivity().getAction());
		// The short "package/.Class" form expands to the package name followed by the class name.
		Engine.callFunctor("android.intent.start_activity", "com.example/.Main");
		assertEquals("com.example.Main", shadowOf(Application.anApplication).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, Engine.callFunctor("android.get_locale").size());
		assertEquals(1, Engine.callFunctor("android.navfusion.get_interface_addresses").size());
		assertEquals(1, Engine.callFunctor("android.navfusion.get_friendly_name").size());
		// set_multicast_lock answers with an empty list.
		assertTrue(Engine.callFunctor("android.navfusion.set_multicast_lock", 1).isEmpty());
		Engine.callFunctor("android.showAndroidSettings");
		// showAndroidSettings starts the activity for ACTION_SETTINGS from the activity itself.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertEquals(1, Engine.callFunctor("android.getWifiApState").size());
		assertEquals(1, Engine.callFunctor("android.telephony.getSimOperator").size());
		assertEquals(1, Engine.callFunctor("android.telephony.getGsmNetworkOperator").size());
		assertFalse(Engine.journal().isEmpty());
	}
}
