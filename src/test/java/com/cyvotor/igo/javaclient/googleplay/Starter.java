package com.cyvotor.igo.javaclient.googleplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.MainService;
import com.cyvotor.igo.javaclient.ServerRunner;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Plays the user's and the OS's part in starting the app, and starts what lies behind the licence. */
public final class Starter {

	/** The services that the app starts and binds, as the OS created them. */
	public static ServiceController<MainService> mainService;
	public static ExpansionFileDownloaderService downloadService;

	private Starter() {
	}

	/** The user's settings: serverFolder/sys.txt with this text, read again. */
	public static void settings(String sysTxt) throws IOException {
		try (FileWriter out = new FileWriter(Config.serverFolder + "sys.txt")) {
			out.write(sysTxt);
		}
		Config.reload(1);
	}

	/** Launches MainActivity with its launcher intent; the user grants the permissions it asks for. */
	public static ActivityController<MainActivity> launch() {
		Engine.reset();
		shadowOf(Application.anApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		prepareDevice();
		return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup();
	}

	public static Intent launcherIntent() {
		return Application.anApplication.getPackageManager().getLaunchIntentForPackage(Application.anApplication.getPackageName());
	}

	/** What the OS gives: the device's id, the services that the app starts and binds. */
	public static void prepareDevice() {
		Settings.Secure.putString(Application.anApplication.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		mainService = Robolectric.buildService(MainService.class).create();
		Intent download = new Intent(Application.anApplication, ExpansionFileDownloaderService.class);
		downloadService = Robolectric.buildService(ExpansionFileDownloaderService.class, download).create().get();
		shadowOf(Application.anApplication).setComponentNameAndServiceForBindServiceForIntent(download, download.getComponent(),
				downloadService.onBind(download));
	}

	/** Launches the app and starts it as the licence check does when it allows: startPrimo. */
	public static ActivityController<MainActivity> startBehindTheLicence() throws Exception {
		ActivityController<MainActivity> controller = launch();
		controller.get().startPrimo();
		if (!runUntil(() -> ServerRunner.isEngineRunning() && Engine.journal().contains("NNG.runEngine([1])"), 10000)) {
			throw new AssertionError("the engine did not start: " + Engine.journal());
		}
		return controller;
	}

	/** Hands the services that the app started since the last call to MainService, as the OS does. */
	public static void deliverStartedServices() {
		Intent intent;
		while ((intent = shadowOf(Application.anApplication).getNextStartedService()) != null) {
			if (MainService.class.getName().equals(intent.getComponent() == null ? null
					: intent.getComponent().getClassName()) || "com.cyvotor.igo.javaclient.MAINSERVICE".equals(intent.getAction())) {
				mainService.withIntent(intent).startCommand(0, 0);
			}
		}
	}

	/** Runs the main looper until condition holds; false after timeoutMs. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Stops a running engine and waits until it has exited. */
	public static void stopEngine() throws Exception {
		ServerRunner.stopServer();
		ServerRunner.waitForEngineStatus(ServerRunner.ENGINE_STATUS_EXITED, 5000);
	}
}
