package com.cyvotor.igo.javaclient.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.Config;
import com.cyvotor.igo.javaclient.IgoActivity;
import com.cyvotor.igo.javaclient.InsertSDCard;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.R;
import com.cyvotor.igo.javaclient.WarnerBrothers;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.igo.javaclient.view.IMapView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The launcher, the screens and the dialogs that the engine and the app show. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void tearDown() throws Exception {
		// Stops any engine a test left running and waits up to 5 seconds for it to exit, so the
		// next test's startPrimo finds none.
		Starter.stopEngine();
	}

	@Test
	public void launcherEndsAtTheRefusedLicence() throws Exception {
		// Launch grants location, storage and phone-state permissions, but the licence is refused.
		// The activity therefore finishes with the not_licensed toast, and NNG.runEngine never
		// reaches the journal.
		MainActivity activity = Starter.launch().get();
		assertTrue(Starter.runUntil(activity::isFinishing, 10000));
		assertEquals(activity.getString(R.string.not_licensed), ShadowToast.getTextOfLatestToast());
		assertFalse(Engine.journal().toString().contains("NNG.runEngine"));

		// a permission already granted is answered at once; the next request, under the same code,
		// hears its own result
		List<String> heard = new ArrayList<String>();
		// Launch already granted ACCESS_FINE_LOCATION, so "one granted" is heard before any
		// request result is given.
		PermissionHandler.get().requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHandler.CallbackForOne() {
			public void onPermissionGranted() { heard.add("one granted"); }
			public void onPermissionDenied() { heard.add("one denied"); }
		});
		PermissionHandler.get().requestPermissions(activity, new ArrayList<String>(Arrays.asList(Manifest.permission.CAMERA)), new PermissionHandler.CallbackForMultiple() {
			public void onAllPermissionsGranted() { heard.add("all granted"); }
			public void onSomePermissionsDenied(Map<String, Integer> results) { heard.add("some denied"); }
		});
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// CAMERA was never granted, so a request is pending. Answering it under its own code with
		// DENIED produces "some denied", and the list order shows the earlier callback came first.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(Arrays.asList("one granted", "some denied"), heard);
	}

	@Test
	public void behindTheLicenceTheMapViewBecomesTheContent() throws Exception {
		ActivityController<MainActivity> controller = Starter.startBehindTheLicence();
		// While the engine starts, a ProgressDialog is the latest dialog shown.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ViewGroup content = controller.get().findViewById(android.R.id.content);
		assertTrue(Starter.runUntil(() -> content.getChildCount() == 1 && content.getChildAt(0) instanceof IMapView, 10000));

		// the system ends the activity, the engine runs on; the user starts the app again: the map shows without a dialog
		controller.pause().stop().destroy();
		// A fresh activity is built from the same launcher intent while the engine keeps running,
		// and startPrimo is called again, as the licence check would.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, Starter.launcherIntent()).setup().get();
		again.startPrimo();
		ViewGroup againContent = again.findViewById(android.R.id.content);
		assertTrue(Starter.runUntil(() -> againContent.getChildCount() == 1 && againContent.getChildAt(0) instanceof IMapView, 10000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void missingCardShowsTheNoticeAndTheInsertScreen() throws Exception {
		// External storage reads as removed, and sdcardDir points to a folder under the cache that
		// is never created. Config.sdcardDir is static, so the finally block restores it for later
		// tests.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String card = Config.sdcardDir;
		Config.sdcardDir = Application.anApplication.getCacheDir() + "/no_card/";
		try {
			checkMissingCard();
		} finally {
			Config.sdcardDir = card;
		}
	}

	private void checkMissingCard() throws Exception {
		// With no card, the check answers false and posts a notification under
		// NOTIFY_ID_MISSING_SDCARD.
		assertFalse(Application.checkForSDCard(true));
		NotificationManager notifications = (NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(Application.NOTIFY_ID_MISSING_SDCARD));

		InsertSDCard.show();
		// Robolectric records started activities without running them, so the insert screen is
		// built from the recorded intent.
		Intent shown = shadowOf(Application.anApplication).getNextStartedActivity();
		InsertSDCard screen = Robolectric.buildActivity(InsertSDCard.class, shown).setup().get();
		assertNotNull(screen.findViewById(R.id.insert_sd_card_button));

		// A second insert screen, started with ACTION_CLEAR, removes the missing-card
		// notification.
		Robolectric.buildActivity(InsertSDCard.class, new Intent(InsertSDCard.ACTION_CLEAR)).setup();
		assertFalse(Application.isThereSDNotification());
	}

	@Test
	public void messageBoxAnswersThePressedButton() throws Exception {
		ActivityController<MainActivity> controller = Starter.launch();
		final IgoActivity activity = controller.get();
		final int[] answer = { -1 };
		// MessageBox runs on a worker thread because it does not return until a button is pressed,
		// while runUntil keeps the main looper turning. The one-element array carries its answer
		// out of the lambda.
		Thread worker = new Thread(() -> answer[0] = activity.MessageBox("Drive carefully", "iGO", 1));
		worker.start();
		// Robolectric's showDialog asks only onCreateDialog(int); the activity builds its dialogs in
		// onCreateDialog(int, Bundle), as Android asks: show that one as Android would
		assertTrue(Starter.runUntil(() -> Integer.valueOf(3).equals(shadowOf(activity).getLastShownDialogId()), 10000));
		Method create = IgoActivity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
		create.setAccessible(true);
		AlertDialog dialog = (AlertDialog) create.invoke(activity, 3, null);
		dialog.show();
		assertEquals("Drive carefully", shadowOf(dialog).getMessage().toString());
		// Pressing the negative button ends the worker with the answer 2.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Starter.runUntil(() -> !worker.isAlive(), 10000));
		assertEquals(2, answer[0]);

		controller.pause();
		// Once the activity is paused, a type 0 box returns 5 on the calling thread with no button
		// pressed.
		assertEquals(5, activity.MessageBox("Drive carefully", "iGO", 0));
	}

	@Test
	public void alertBroadcastsThePressedButtonAndItsTimeout() throws Exception {
		final List<Intent> answers = new ArrayList<Intent>();
		// Collects every answer broadcast sent under the action that is passed to alert.
		Application.anApplication.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter("com.cyvotor.igo.javaclient.SLAPI_MESSAGE_BOX_PRESSED"));

		// Client id 77, the answer action, 10, and the labels of the two buttons.
		Application.anApplication.alert("Turn back?", 77, "com.cyvotor.igo.javaclient.SLAPI_MESSAGE_BOX_PRESSED", 10, "Yes", "No");
		Intent alert = shadowOf(Application.anApplication).getNextStartedActivity();
		// Builds the alert screen from the recorded intent, as in the card test.
		WarnerBrothers screen = Robolectric.buildActivity(WarnerBrothers.class, alert).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Turn back?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idles the main looper so the answer broadcast reaches the receiver before it is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		assertEquals(77, answers.get(0).getIntExtra("ClientId", 0));
		// The negative button is answered as 2, with the client id echoed back, and the screen
		// finishes.
		assertEquals(2, answers.get(0).getIntExtra("Button", -1));
		assertTrue(screen.isFinishing());

		Application.anApplication.alert("Turn back?", 78, "com.cyvotor.igo.javaclient.SLAPI_MESSAGE_BOX_PRESSED", 10, "Yes", "No");
		Robolectric.buildActivity(WarnerBrothers.class, shadowOf(Application.anApplication).getNextStartedActivity()).setup();
		// With no press, advancing the main looper's clock by 10 seconds makes the alert answer on
		// its own with Button 0. The 10 passed to alert thus acts as a timeout in seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(2, answers.size());
		assertEquals(0, answers.get(1).getIntExtra("Button", -1));
	}

	@Test
	public void engineBuildsTheOptionsMenuAndHearsTheSelection() throws Exception {
		MainActivity activity = Starter.startBehindTheLicence().get();
		// The engine's side builds the menu: clear it, add two items, set properties for item 1,
		// then show it; item 1 must end up disabled.
		Engine.callFunctor("android.optionsMenu.clear");
		Engine.callFunctor("android.optionsMenu.addItem", "Route", "route.bmp");
		Engine.callFunctor("android.optionsMenu.addItem", "Settings", "settings.bmp");
		Engine.callFunctor("android.optionsMenu.setItemProperties", 1, 0, 1);
		Engine.callFunctor("android.optionsMenu.show");
		// Idling the main looper runs the work that show posted, before the menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		// mMenu is private, so it is read through reflection.
		Field field = IgoActivity.class.getDeclaredField("mMenu");
		field.setAccessible(true);
		Menu menu = (Menu) field.get(activity);
		assertEquals("Settings", menu.getItem(1).getTitle().toString());
		assertFalse(menu.getItem(1).isEnabled());

		activity.onOptionsItemSelected(menu.getItem(0));
		// Selecting item 0 is reported to the engine with that item's index.
		assertTrue(Engine.journal().contains("ui:sc_on_options_menu_item_selected(0)"));
	}

	@Test
	public void localeOrientationAndForegroundRequestsAreFollowed() throws Exception {
		ActivityController<MainActivity> controller = Starter.startBehindTheLicence();
		MainActivity activity = controller.get();
		Configuration german = new Configuration(activity.getResources().getConfiguration());
		german.setLocale(Locale.GERMANY);
		controller.configurationChange(german);
		// The switch to Germany reaches the engine as the language code "de".
		assertTrue(Engine.journal().contains("android.on_locale_changed(de)"));

		Engine.callFunctor("android.activity.request_orientation", ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		// The orientation request is applied through the main looper, so the test polls for it;
		// setTitle below is checked at once.
		assertTrue(Starter.runUntil(() -> activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, 10000));

		Engine.callFunctor("android.activity.setTitle", "Route to Budapest");
		assertEquals("Route to Budapest", activity.getTitle().toString());

		Engine.callFunctor("android.startInForeground");
		Intent front = shadowOf(Application.anApplication).getNextStartedActivity();
		// startInForeground brings MainActivity forward with ACTION_MAIN.
		assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, front.getAction());

		// the display setting left at auto: the surface's size, and that size turned
		Application.anApplication.surfaceSizeChanged(0, 320, 470);
		Application.ScreenSizes auto = Application.anApplication.getScreenSizes();
		// The surface reported as 320 by 470 gives that size and the same size turned: 320x470 and
		// 470x320.
		assertEquals("320x470 470x320", auto.mSize_x + "x" + auto.mSize_y + " " + auto.mSize_x2 + "x" + auto.mSize_y2);

		// listed sizes on a 320x470 display: only 320_240 fits, so it wins over the first entry
		Starter.settings("[rawdisplay]\nscreen_xy=800_480:800x480/0x0,320_240:400x240/0x0\n");
		// The size is reported again after the settings reload, so the listed sizes from sys.txt
		// take part.
		Application.anApplication.surfaceSizeChanged(0, 320, 470);
		Application.ScreenSizes sizes = Application.anApplication.getScreenSizes();
		assertEquals("0x0 400x240", sizes.mSize_x + "x" + sizes.mSize_y + " " + sizes.mSize_x2 + "x" + sizes.mSize_y2);
	}
}
