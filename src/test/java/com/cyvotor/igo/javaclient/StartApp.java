/*
 * Drives one launch of MainActivity under Robolectric and reports what it produced instead of
 * asserting anything. The device is prepared before the activity is built, and a permission
 * request is answered by hand because nothing else would answer it. The main looper is then
 * drained repeatedly for a fixed stretch of wall time. Afterwards the window's state and the
 * engine's journal are printed, and the decor view is rendered to a PNG file.
 */
package com.cyvotor.igo.javaclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.googleplay.Starter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The start: launches MainActivity with its launcher intent, plays the user at the permission
 * request, runs the loopers for a few seconds, then prints what the screen shows and the engine's
 * journal, and writes target/start.png. Run on its own: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// This must run before the activity is built, because setup() drives onCreate, onStart and
		// onResume in one call, and those run against whatever the device offers at that moment.
		Starter.prepareDevice();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Starter.launcherIntent()).setup();
		MainActivity activity = controller.get();

		// The request is null when the activity asked for no permission, and the whole grant step
		// is skipped.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			System.out.println("The app asks for " + Arrays.toString(request.requestedPermissions) + ": the user allows.");
			// Granting through the shadow package manager does not call the activity back. So
			// onRequestPermissionsResult is invoked directly, with every requested permission
			// marked PERMISSION_GRANTED, as a system dialog would report it.
			shadowOf(Application.anApplication).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}

		// Work posted to the main looper runs here only when idle() drains it. Draining about
		// every 20 ms for 7 seconds lets work that other threads post later run as well.
		long end = System.currentTimeMillis() + 7000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		View decor = activity.getWindow().getDecorView();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The latest dialog may already have been dismissed, so the printout below also checks
		// isShowing().
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Title:        " + activity.getTitle());
		System.out.println("Content view: " + (content.getChildCount() > 0 ? content.getChildAt(0) : "(none)"));
		System.out.println("Dialog:       " + (dialog != null && dialog.isShowing() ? dialog : "(none)"));
		System.out.println("Toast:        " + ShadowToast.getTextOfLatestToast());
		System.out.println("Finishing:    " + activity.isFinishing());
		System.out.println("Engine journal:");
		for (String entry : Engine.journal()) {
			System.out.println("  " + entry);
		}

		// An undrawn decor view reports 0 for its width and height, and createBitmap rejects a
		// zero size. Each side is therefore clamped to at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and its target folder must already exist.
		// Try-with-resources closes the stream even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window picture: target/start.png");
	}
}
