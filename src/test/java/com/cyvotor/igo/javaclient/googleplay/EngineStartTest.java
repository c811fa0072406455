/*
 * Checks what happens once the app is past the licence check. Starter.startBehindTheLicence starts
 * the app and the engine. The engine's answers to functors, the window flags, service state and
 * registered receivers are then checked, including after a pause and a resume. The engine is
 * stopped after each test, so every test starts it anew.
 */
package com.cyvotor.igo.javaclient.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.cyvotor.igo.javaclient.observer.OSDateFormatChangeObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What lies behind the licence check: the engine starts and the parts join it. */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

	@After
	public void tearDown() throws Exception {
		Starter.stopEngine();
	}

	@Test
	public void loaderStartsTheEngineAndTheActivityHearsItsIntro() throws Exception {
		Starter.startBehindTheLicence();
		// Right after the start, the latest dialog is the loading dialog. Its closing is polled
		// for up to 10 seconds.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertNotNull(loading);
		assertTrue(Starter.runUntil(() -> !loading.isShowing(), 10000));
	}

	@Test
	public void partsJoinTheEngineAndLeaveWhenItStops() throws Exception {
		MainActivity activity = Starter.startBehindTheLicence().get();
		// application functors
		assertEquals(1, Engine.callFunctor("android.getdisplaydensity").size());
		Engine.callFunctor("android.setSleepMode", 1);
		// A sleep mode of 1 clears FLAG_KEEP_SCREEN_ON on the window. The change is polled because
		// it is not applied by the time the call returns.
		assertTrue(Starter.runUntil(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0, 10000));
		// functor collections and common receivers
		assertEquals(1, Engine.callFunctor("android.get_locale").size());
		assertEquals(1, Engine.callFunctor("android.getVolume").size());
		assertFalse(shadowOf(Application.anApplication).getReceiversForIntent(new Intent(Intent.ACTION_TIME_CHANGED)).isEmpty());

		// the device shuts down while the engine blocks it: the engine has exited when the receiver returns
		Engine.callFunctor("android.setShutdownBlock", 1);
		// idle() runs the shutdown receiver on the main looper. The engine's exit entry, a stopped
		// engine, unregistered functors and a removed time receiver must all hold right after it
		// returns.
		Application.anApplication.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Engine.journal().contains("NNG.engineExited(800)"));
		assertFalse(ServerRunner.isEngineRunning());
		assertTrue(Engine.callFunctor("android.get_locale").isEmpty());
		assertTrue(shadowOf(Application.anApplication).getReceiversForIntent(new Intent(Intent.ACTION_TIME_CHANGED)).isEmpty());
	}

	@Test
	public void pauseAndResumeReachTheEngineAndSwitchTheBackgroundNotice() throws Exception {
		ActivityController<MainActivity> controller = Starter.startBehindTheLicence();
		// The journal is reset after the start, so the suspend awaited below can only come from
		// the pause.
		Engine.reset();
		controller.pause();
		// Robolectric records started-service intents without running them. They are delivered by
		// hand before the engine can hear the pause.
		Starter.deliverStartedServices();
		assertNotNull(Engine.await("NNG.suspend()", 10000));
		// While paused, the main service is in the foreground with notification id 2. After the
		// resume it leaves the foreground and no notification remains.
		assertEquals(2, shadowOf(Starter.mainService.get()).getLastForegroundNotificationId());

		controller.resume();
		Starter.deliverStartedServices();
		assertNotNull(Engine.await("NNG.resume()", 10000));
		assertTrue(shadowOf(Starter.mainService.get()).isForegroundStopped());
		assertNull(shadowOf(Starter.mainService.get()).getLastForegroundNotification());
	}

	@Test
	public void batteryAndDateFormatChangesReachTheEngine() throws Exception {
		Starter.startBehindTheLicence();
		// Level 40 of scale 80 is 40 × 100 / 80 = 50 percent, and the charging status gives true.
		// Hence the status_changed(50, true) entry awaited below.
		Application.anApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_SCALE, 80).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		// The date format setting is changed and its URI notified, so the observer reads it again.
		// The expected model value is computed by the observer from the same setting.
		Settings.System.putString(Application.anApplication.getContentResolver(), "date_format", "dd/MM/yyyy");
		Application.anApplication.getContentResolver().notifyChange(OSDateFormatChangeObserver.CONTENT_URI, null);
		assertTrue(Starter.runUntil(() -> Engine.journal().contains("android.battery.status_changed(50, true)")
				&& Engine.journal().contains("NNG.setModelValue(regional.dateformat, " + new OSDateFormatChangeObserver().getCurrentDateFormatAsIGOCode() + ")"), 10000));
	}
}
