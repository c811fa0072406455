/*
 * Runs the app's main Android activity and ties the Android lifecycle to the engine behind
 * ServerRunner, NNG and AndroidGo. onCreate registers the activity as the one live instance and
 * asks for critical permissions. Only when all are granted does onPermissionsGranted set window
 * flags, wait for storage, register engine-callable functors, lock orientation and replay
 * recreation listeners, and the intro-phase callback later hides the loading dialog.
 * startLoaderThread, when called, loads native parts on a worker thread, hands the pending intent
 * to the registered intent processers and installs the map view. MessageBox blocks an engine
 * thread until a UI-thread dialog answers, and onDestroy wakes any such waiter before deciding
 * whether the process exits.
 */
package com.cyvotor.igo.javaclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyvotor.igo.javaclient.activityresulthandler.IActivityResultHandler;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;
import com.cyvotor.igo.javaclient.intentprocessers.GeoIntentProcesser;
import com.cyvotor.igo.javaclient.intentprocessers.IIntentProcesser;
import com.cyvotor.igo.javaclient.observer.IObserver;
import com.cyvotor.igo.javaclient.permission.PermissionHandler;
import com.cyvotor.igo.javaclient.receiver.IReceiver;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.igo.javaclient.voice_recognition.GoogleVR;
import com.cyvotor.program.ProgramPhases;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class IgoActivity extends AppCompatActivity {

	/**
	 * Extra that onNewIntent sets to true on every intent it stores; the loader thread reads it
	 * with default false and skips any intent that carries it.
	 */
	static final String INTENT_HANDLED = "com.cyvotor.igo.javaclient.INTENT_HANDLED";
	/**
	 * Extra that startInForegroundExtras always adds; when processIntent sees it set to true, it
	 * schedules a keyguard exit one second later, whether or not any processer handled the intent.
	 */
	static final String INTENT_STARTLOCKS = "com.cyvotor.igo.javaclient.STARTLOCKS";

	/**
	 * Extra put on the close-system-dialogs broadcast sent by startInForegroundExtras, marking
	 * that broadcast as coming from this code.
	 */
	public static String EXTRA_IS_INTERNAL_EVENT = "com.cyvotor.igo.javaclient.extra.IS_INTERNAL_EVENT";

	public IgoActivity() {
		DebugLogger.D5(logname, "IgoActivity");
	}

	/**
	 * Called with true from the intro-phase callback set up in onPermissionsGranted and with false
	 * from the loader thread when native loading fails. Both paths dismiss the progress dialog and
	 * lift the temporary orientation lock, but onIgoStarted runs only on success with the intro
	 * ended.
	 */
	protected void onLoadingFinished(boolean success) {
		hideLoadAnimation();
		releaseFixedOrientation();
		if( success && NNG.IsIntroEnded() ) {
			onIgoStarted();
		}
	}

	/**
	 * Empty hook here; reached only from onLoadingFinished after a successful load with the intro
	 * over.
	 */
	protected void onIgoStarted() {
	}

	/**
	 * Hook run by onCreateOptionsMenu only when a menu was already stored, that is, on the second
	 * and later menu creations.
	 */
	protected void onMultipleCreateOptionsMenu(Menu menu) {
	}


	/**
	 * Processers are tried in the order they were added. The list is copy-on-write so
	 * processIntent can iterate while the loader thread adds a GeoIntentProcesser.
	 */
	public final void addIntentProcesser(IIntentProcesser intentProcesser) {
		mIntentProcessers.add(intentProcesser);
	}

	/**
	 * @param intentProcesser
	 * @param processNow      process current intent now too
	 */
	public final void addIntentProcesser(IIntentProcesser intentProcesser, boolean processNow) {
		// processNow tests only the new processer against getIntent(); processers added earlier
		// are not run again on that intent.
		addIntentProcesser(intentProcesser);
		if (processNow) {
			Intent currentIntent = getIntent();
			if (intentProcesser.matchesIntent(currentIntent)) {
				intentProcesser.processIntent(currentIntent);
			}
		}
	}

	public final void addActivityResultHandler(IActivityResultHandler activityResultHandler) {
		// Handlers are keyed by their request code, so adding a second handler with the same code
		// replaces the first.
		mActivityResultHandlers.put(activityResultHandler.getHandledRequestCode(), activityResultHandler);
	}

	/**
	 * @deprecated delegates to {@link Application}
	 */
	@Deprecated
	public final void registerObserver(IObserver observer) {
		Application.anApplication.registerObserver(observer);
	}

	/**
	 * @deprecated delegates to {@link Application}
	 */
	@Deprecated
	public final void registerReceiver(IReceiver receiver) {
		Application.anApplication.registerReceiver(receiver);
	}

	/**
	 * @deprecated delegates to {@link Application}
	 */
	@Deprecated
	protected final void registerCommonReceivers() {
		Application.anApplication.registerCommonReceivers();
	}

	/**
	 * @deprecated delegates to {@link Application}
	 */
	@Deprecated
	public final void registerFunctorCollection(IFunctorCollection functorCollection) {
		Application.anApplication.registerFunctorCollection(functorCollection);
	}

	public final void registerOnActivityDestroyedListener(OnActivityDestroyedListener onActivityDestroyedListener) {
		// Each listener is called once in onDestroy, after which the list is cleared.
		mOnDestroyedListeners.add(onActivityDestroyedListener);
	}

	public final void registerOnActivityRecreatedListener(OnActivityRecreatedListener onActivityRecreatedListener) {
		// The list is static, so a listener outlives this instance and fires once in the
		// onPermissionsGranted of the next instance created.
		mOnRecreatedListeners.add(onActivityRecreatedListener);
	}

	protected final void setMapViewAsContentView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The map view may still be attached to an earlier content view, and Android
				// refuses to add a view that already has a parent, so it is detached first.
				final IMapView iMapView = Application.anApplication.createMapView();
				final View mapView = iMapView.asView();
				ViewParent parent = mapView.getParent();

				if (parent != null && parent instanceof ViewGroup) {
					ViewGroup parentGroup = (ViewGroup) parent;
					parentGroup.removeView(mapView);
				}

				// A value of 0 means no override. Only when both sizes are nonzero is the map
				// wrapped in a LinearLayout of exactly that size, for example 800 x 480, instead
				// of filling the window.
				int screenX = Config.getInt("rawdisplay", "screen_x", 0);
				int screenY = Config.getInt("rawdisplay", "screen_y", 0);

				if (screenX != 0 && screenY != 0) {
					DebugLogger.D2(logname, "Overriding screen resolution using a linear layout: [ " + screenX + " x " + screenY + " ]");
					final LinearLayout linearLayout = new LinearLayout(IgoActivity.this.getApplicationContext());
					linearLayout.addView(mapView, new ViewGroup.LayoutParams(screenX, screenY));

					IgoActivity.this.setContentView(linearLayout);
				} else {
					IgoActivity.this.setContentView(mapView);
				}

				// The SDL link is built by reflection in connectToSdl, after the map view is in
				// place so it can be used as the remote view.
				if (Config.getBool("sdl", "enabled", false)) {
					connectToSdl(mapView);
				}
				// Focus goes to the view's common interface so key input reaches the map once it
				// is shown.
				iMapView.getCommonInterface().requestFocus();
			}
		});
	}

	/**
	 * enableSleep true clears keep-screen-on so the device may sleep; false sets it. The flag
	 * change is posted to the UI thread, so callers may be on any thread.
	 */
	public void SetSleepMode(final boolean enableSleep) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (enableSleep)
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLogger.D4(logname, "onCreate");
		super.onCreate(savedInstanceState);

		// Only one IgoActivity may be live. A leftover instance has its onDestroy called directly,
		// which sets its destroyed flag, so a later system call to it returns at once.
		if (INSTANCE != null) {
			DebugLogger.D2(logname, "onCreate: INSTANCE is not null, destroying the old one. value = " + INSTANCE);
			// we assume the previous instance was destroyed already. Forcing this behavior by calling onDestroy on the previous activity
			INSTANCE.onDestroy();
		}
		INSTANCE = this;


		// Registered early with false; onPermissionsGranted registers the same activity again with
		// true.
		Application.setIgoActivity(this, false);

		// The rest of startup waits for the permission callback. If any critical permission is
		// denied, the app exits and onPermissionsGranted never runs.
		requestCriticalPermissions();

		// Baseline that onConfigurationChanged compares against to detect a locale change.
		prevLocale = getLocale(getResources().getConfiguration());

	}

	/**
	 * Reached from the all-granted callback after Application.onPermissionsGranted. An engine that
	 * is neither running nor starting is only logged; startup still continues.
	 */
	protected void onPermissionsGranted() {
		DebugLogger.D3(logname,"permissions are granted");
		if (!ServerRunner.isEngineRunning() && !ServerRunner.isEngineStarting()) {
			DebugLogger.D2(logname, "Trying to create an activity while the engine is not running or starting.");
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// dismiss_keyguard defaults to true, letting the activity appear over the lock screen and
		// dismiss it.
		if (Config.getBool("android", "dismiss_keyguard", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
					| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}

		Sound.getInstance().init(this);

		// Reset so that a later onDestroy exits the process only if something sets the flag again,
		// or if the locale changed.
		Application.exitOnDestroy = false;


		DebugLogger.D5(logname, "onPermissionsGranted:10");


		Application.setIgoActivity(this, true);

		DebugLogger.D5(logname, "onPermissionsGranted:20");

		try {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			ResumeHandler.INSTANCE.start(this);

			Config.reload(Config.RELOAD_BEFORE_SD_READY);

			// Polls for the SD card in steps of at most 500 ms until the configured total is used
			// up or the card appears. For example, 1200 sleeps 500, 500 and then 200, stopping
			// earlier once the card is found.
			int sleepTime = Config.getInt("android", "wait_for_sdcard_on_start", 0);
			int nextSleepTime = 0;
			if (sleepTime > 0) {
				DebugLogger.D3(logname, "waiting " + sleepTime + "ms for sdcard");
				while (sleepTime > 0 && !Application.checkForSDCard(false)) {
					nextSleepTime = Math.min(sleepTime, 500);
					sleepTime -= nextSleepTime;
					try {
						Thread.sleep(nextSleepTime);
					} catch (InterruptedException e) {
						//Do nothing
					}
				}
			}

			// if the sdcard is still missing, ask for it and exit
			if (!Application.checkForSDCard(false)) {
				InsertSDCard.show();
				Application.exit(true);
				// Returning here skips functor registration, orientation setup and the loading
				// callback, since the app is already exiting.
				return;
			}

			DebugLogger.D5(logname, "onPermissionsGranted:100");


			// Functors are registered before loading so the engine can call the options menu,
			// title and orientation methods as soon as it starts.
			registerFunctors();

			googleVR = new GoogleVR();

			// lockCurrentOrientation runs before setScreenSizes, so it still sees
			// mFixedOrientation as false on a fresh instance and holds the current orientation
			// during loading. setScreenSizes may then impose a fixed orientation that
			// releaseFixedOrientation will never undo.
			lockCurrentOrientation();
			setScreenSizes();
			if (Config.fullscreen) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}


			DebugLogger.D5(logname, "onPermissionsGranted:200");

			// The listeners are copied and the shared list is cleared before any is called, so a
			// listener that re-registers for the next recreation is kept for later and not invoked
			// again in this loop.
			ArrayList<OnActivityRecreatedListener> onRecreatedListeners = new ArrayList<OnActivityRecreatedListener>(mOnRecreatedListeners);
			mOnRecreatedListeners.clear();
			for (OnActivityRecreatedListener listener : onRecreatedListeners) {
				listener.onActivityRecreated(this);
			}

			// When the program reaches the intro-screen phase, the runnable reports a successful
			// load, which hides the dialog and releases the orientation lock.
			ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.INTROSCREEN, false, new Runnable() {
				@Override
				public void run() {
					IgoActivity.this.onLoadingFinished(true);
				}
			});
		} finally {
			isFinishing();
		}
	}

	public void requestCriticalPermissions() {
		// On all granted, the application and then this activity are notified. On any denial,
		// every result is logged as granted or denied and the app exits.
		PermissionHandler.get().requestPermissions(this, PermissionHandler.get().getCriticalPermissions(), new PermissionHandler.CallbackForMultiple() {
			@Override
			public void onAllPermissionsGranted() {
				Application.anApplication.onPermissionsGranted();
				IgoActivity.this.onPermissionsGranted();
			}

			@Override
			public void onSomePermissionsDenied(Map<String, Integer> results) {
				DebugLogger.D3(logname, "critical permission is denied: Application.exit(true)");
				for (Map.Entry<String, Integer> result : results.entrySet()) {
					DebugLogger.D3(logname, result.getKey() + (result.getValue() == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
				}
				Application.exit(true);
			}
		});
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarding lets PermissionHandler match the results to its pending request and fire the
		// callback set in requestCriticalPermissions.
		PermissionHandler.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Recomputes screen sizes and applies a fixed orientation when they demand one. A config
	 * orientation of 0 means landscape, 1 portrait and any other value sensor, while -1 falls back
	 * to comparing the sizes.
	 */
	private void setScreenSizes() {
		Application.anApplication.resetScreenSizes();
		Application.ScreenSizes screenSizes = Application.anApplication.getScreenSizes();
		mFixedOrientation = screenSizes.isOrientationFixed();
		if (mFixedOrientation) {
			int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			int forcedOrientation = Config.getInt("rawdisplay", "orientation", -1);
			if (forcedOrientation != -1) {
				switch (forcedOrientation) {
					case 0: // landscape
						orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
						break;
					case 1: // portrait
						orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
						break;
					default:
						orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
						break;
				}
			} else {
				// Landscape is chosen if either size pair is wider than tall; for example, 1280 x
				// 720 gives landscape and 720 x 1280 with 720 x 1280 gives portrait.
				if (screenSizes.mSize_x > screenSizes.mSize_y || screenSizes.mSize_x2 > screenSizes.mSize_y2) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
				} else {
					orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
				}
			}
			DebugLogger.D3(logname, "setScreenSizes() mFixedOrientation orientation:" + orientation);
			setRequestedOrientation(orientation);
		} else {
			DebugLogger.D3(logname, "setScreenSizes() !mFixedOrientation orientation:" + getCurrentOrientation());
		}
	}

	private Locale getLocale(Configuration configuration) {
		// From API 24 the configuration holds a locale list, and its first entry is the primary
		// locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return configuration.getLocales().get(0);
		} else {
			return configuration.locale;
		}
	}

	/**
	 * Returns 0 for landscape and 1 otherwise, so portrait, square and undefined all map to 1.
	 * This matches the 0 and 1 codes read from config in setScreenSizes.
	 */
	public int getCurrentOrientation() {
		Configuration configuration = getResources().getConfiguration();
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return 0;
		} else {
			return 1;
		}
	}

	private void connectToSdl(View mapView) {
		try {
			// The connection class is looked up by name at run time. Any failure, such as an
			// absent class, a missing method or a throwing constructor, is caught and shown as a
			// toast. The remote view is set before the service is bound.
			Class<?> sdlConnectionClass = Class.forName("com.cyvotor.igo.javaclient.sdl.SdlConnection");
			Object sdlConnection = sdlConnectionClass.getConstructor(Activity.class).newInstance(this);
			Method bindSdlService = sdlConnectionClass.getMethod("bindSdlService", Intent.class);
			Method setSdlRemoteView = sdlConnectionClass.getMethod("setSdlRemoteView", View.class);
			setSdlRemoteView.invoke(sdlConnection, mapView);
			bindSdlService.invoke(sdlConnection, getIntent());
		} catch (Exception e) {
			Toast.makeText(this, "exception: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	protected void startLoaderThread() {

		// Steps run in a fixed order off the UI thread: TTS, native init (abort on failure),
		// resume handler, server start, geo intents, orientation, pending intent, audio path and
		// finally the map view.
		new Thread("LoaderThread") {
			public void run() {

				DebugLogger.D5(logname, "startLoaderThread:300.000");
				Application.logBuild();

				Application.getTTSSpeaker().create();


				NNG.reInit();
				// On a failed load the dialog is hidden and the orientation lock released before
				// the app exits, and the rest of the loader steps are skipped.
				if (!Application.NNG_FullyLoaded) {
					onLoadingFinished(false);
					DebugLogger.D1(logname, "! NNG_FullyLoaded", new Exception("error loading NNG"));
					Application.exit(true);
					return;
				}

				ResumeHandler.INSTANCE.nativeLoaded();


				DebugLogger.D5(logname, "startLoaderThread:300.100");

				ServerRunner.startServerAfterMediaScan(false);

				DebugLogger.D5(logname, "startLoaderThread:300.400");

				// With geo intents on (the default), a GeoIntentProcesser is added. Otherwise, if
				// a default location is configured, the server is told of a null location instead.
				if (Config.getBool("android", "enable_geo_intents", true)) {
					addIntentProcesser(new GeoIntentProcesser());
				} else {
					if (Config.useDefaultLocation()) {
						DebugLogger.D5(logname, "startLoaderThread:300.410");
						ServerRunner.onLocationChanged(null);
					}
				}

				DebugLogger.D5(logname, "startLoaderThread:300.500");

				ServerRunner.setOrientation(getResources().getConfiguration().orientation);

				DebugLogger.D5(logname, "startLoaderThread:300.600");

				// Because onNewIntent marks every intent it stores as handled, a stored intent is
				// never processed twice here. In practice only an unmarked launch intent from
				// getIntent reaches processIntent. The lock keeps onNewIntent from swapping the
				// intent mid-check.
				synchronized (mIntentLock) {
					Intent intent = mLatestReceivedIntent != null ? mLatestReceivedIntent : getIntent();
					boolean intentHandled = intent != null ? intent.getBooleanExtra(INTENT_HANDLED, false) : false;
					DebugLogger.D3(logname, String.format("StartloaderThread intent check: action = %s, handled = %b, flags = %d", intent.getAction(), intentHandled, intent.getFlags()));
					if (intent != null && !intentHandled) {
						if (!processIntent(intent)) {
							// Launching iGO without valid intent
							DebugLogger.D5(logname, "startLoaderThread:300.610");
						}
					}
				}

				DebugLogger.D5(logname, "startLoaderThread:300.700");

				Application.setupAudioPath((AudioManager) Application.anApplication.getSystemService(Context.AUDIO_SERVICE));

				DebugLogger.D5(logname, "startLoaderThread:300.800");

				// The map view is the last step; setMapViewAsContentView posts the work to the UI
				// thread.
				IgoActivity.this.setMapViewAsContentView();
			}
		}.start();
	}


	@Override
	protected void onDestroy() {
		DebugLogger.D5(logname, "onDestroy");

		// Guards against a second call, since onCreate of a newer instance may call this directly
		// and the system may call it again later.
		if (destroyed) {
			DebugLogger.D2(logname, "onDestroy: this instance is already destroyed, exiting...");
			super.onDestroy();
			return;
		}

		destroyed = true;
		// Wakes every thread blocked in MessageBox. Its result slot is still 0, so that MessageBox
		// call returns 0.
		for (Object lock : mStuckWaiters) {
			DebugLogger.D4(logname, "onDestroy: releasing stuck dialog box");
			synchronized (lock) {
				lock.notify();
			}
			DebugLogger.D5(logname, "onDestroy: released  stuck dialog box");
		}

		hideLoadAnimation();

		ResumeHandler.INSTANCE.stop();

		for (OnActivityDestroyedListener listener : mOnDestroyedListeners) {
			listener.onActivityDestroyed(this);
		}
		mOnDestroyedListeners.clear();

		// Unregisters the activity from Application before the exit decision.
		Application.setIgoActivity(null, false);

		boolean localeHasChanged = Application.localeHasBeenChanged();

		DebugLogger.D5(logname, "onDestroy:100 isFinishing: " + isFinishing() + " localeHasBeenChanged=" + localeHasChanged);
		// When neither finishing nor changing locale, the activity returns before the exit
		// handling, so blockWhileExit and System.exit are not reached.
		if (!isFinishing() && !localeHasChanged) {
			// The activity destruction may be initiated by the system, usually due to memory limitations.
			// This can happen if the user starts another activity/application.
			DebugLogger.D5(logname, "onDestroy, but not finishing");
			super.onDestroy();
			INSTANCE = null;
			return;
		}

		DebugLogger.D5(logname, "onDestroy:200");

		// A locale change forces the exit path even if nothing else requested it.
		if (localeHasChanged) {
			Application.exitOnDestroy = true;
		}
		if (Application.exitOnDestroy) {
			Application.blockWhileExit(true);
		}

		DebugLogger.D5(logname, "onDestroy:600");

		super.onDestroy();

		DebugLogger.D5(logname, "onDestroy:700");

		// The process is killed only when mNoSystemExit is false, config call_system_exit allows
		// it and exitOnDestroy is set; otherwise INSTANCE is just cleared.
		if (!mNoSystemExit && Config.getBool("android", "call_system_exit", Config.def_callSystemExit) && Application.exitOnDestroy) {
			DebugLogger.D5(logname, "Calling System.exit(0)");
			System.exit(0);
		}

		INSTANCE = null;
	}

	@Override
	protected void onStart() {
		DebugLogger.D5(logname, "onStart called");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		DebugLogger.D5(logname, "onRestart called");
		super.onRestart();
	}

	@Override
	protected void onStop() {
		DebugLogger.D5(logname, "onStop called");
		super.onStop();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		DebugLogger.D4(logname, "onNewIntent: " + intent);

		synchronized (mIntentLock) {
			// marks the intent so that startLoaderThread does not process it again
			intent.putExtra(INTENT_HANDLED, true);

			mLatestReceivedIntent = intent;

			DebugLogger.D4(logname, "onNewIntent");

			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) { // here we ignore case when igo was started from history
				processIntent(intent);
			} else {
				DebugLogger.D4(logname, "Activity was launched from history: don't process intent");
			}

			// setIntent makes later getIntent calls return this newest intent, even when it came
			// from history and was not processed.
			setIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DebugLogger.D4(logname, "onResume called");
		// ResumeHandler tracks the foreground state that MessageBox checks through isResumed.
		ResumeHandler.INSTANCE.resumeCalled();
		showBGNotification(false);
		DebugLogger.D4(logname, "onResume finished");
	}

	@Override
	protected void onPause() {
		super.onPause();
		DebugLogger.D4(logname, "onPause called");
		ResumeHandler.INSTANCE.pauseCalled();
		// On pause the background notification is shown if configured; showBGNotification still
		// hides it when an SD notification is present.
		boolean showBGNotification = Config.getBool("android", "show_background_notification", Config.def_show_background_notification);
		showBGNotification(showBGNotification);
	}


	/**
	 * Passes the new orientation to the engine and notifies it about locale changes.
	 *
	 * @param newConfig the new configuration
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DebugLogger.D4(logname, "IgoActivity class onConfigurationChanged: " + newConfig);

		DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: BEGIN");
		super.onConfigurationChanged(newConfig);
		DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: MIDDLE");

		// The orientation is forwarded on every configuration change, not only when it differs.
		int orientation = newConfig.orientation;

		ServerRunner.setOrientation(orientation);

		AndroidGo ag = AndroidGo.getInstance();

		Locale locale = getLocale(newConfig);
		// The engine is called only when the locale really changed and gets just the language
		// code, for example "de". prevLocale is then updated so the same change is not sent twice.
		if (false == prevLocale.equals(locale)) {
			ag.callIgo("android.on_locale_changed", null, locale.getLanguage());
			prevLocale = locale;
		}
		DebugLogger.D5(logname, "IgoActivity class onConfigurationChanged: END");
	}

	/**
	 * Processers are tried in order: non-matching ones are skipped, and the first one that returns
	 * true ends the search. A matching processer that returns false lets the next one try. The
	 * result reflects only the processers, not the STARTLOCKS handling.
	 */
	protected boolean processIntent(Intent intent) {
		DebugLogger.D3(logname, String.format("processIntent: %s, flags = %d, extras = %s", intent.toString(), intent.getFlags(), intent.getExtras()));
		boolean processOk = false;
		for (final IIntentProcesser curProcesser : mIntentProcessers) {
			if (!curProcesser.matchesIntent(intent)) {
				continue;
			}
			if (curProcesser.processIntent(intent)) {
				processOk = true;
				break;
			}
		}
		if (intent.getBooleanExtra(INTENT_STARTLOCKS, false)) {
			// After a 1 s delay, which an interrupt cancels, the keyguard exit request and a
			// ResumeHandler retest run on the UI thread.
			new Thread("INTENT_STARTLOCKS") {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					IgoActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DebugLogger.D5(logname, "executing INTENT_STARTLOCKS");
							KeyguardManager km = (KeyguardManager) Application.anApplication.getSystemService(KEYGUARD_SERVICE);
							km.exitKeyguardSecurely(new KeyguardManager.OnKeyguardExitResult() {
								@Override
								public void onKeyguardExitResult(boolean success) {
									DebugLogger.D4(logname, "onKeyguardExitResult: success = " + success);
								}
							});
							ResumeHandler.INSTANCE.retest(1000);
						}
					});
				}
			}.start();
		}

		DebugLogger.D3(logname, String.format("processIntent success: %b", processOk));
		return processOk;
	}

	protected void showLoadAnimation() {
		// No dialog is shown when the engine is already running, so onLoadingFinished then has
		// nothing to dismiss.
		if (ServerRunner.isEngineRunning()) {
			return;
		}
		progressDialog = new ProgressDialog(this);
		String msg = getResources().getString(R.string.loading_motonav);
		DebugLogger.D5(logname, "showLoadAnimation: " + msg);
		progressDialog.setMessage(msg);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setOwnerActivity(this);
		progressDialog.requestWindowFeature(Window.FEATURE_PROGRESS);
		progressDialog.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		progressDialog.show();
	}

	/**
	 * Hides the loading animation, if there is any.
	 */
	public void hideLoadAnimation() {
		// Safe to call repeatedly; the field is nulled after dismissing, so only the first call
		// acts.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			DebugLogger.D5(logname, "hideLoadAnimation done.");
		}
	}

	@Override
	public void onLowMemory() {
		DebugLogger.D3(logname, "onLowMemory");
		ServerRunner.onLowMemory();
	}


	/**
	 * The engine calls these activity methods by name, so each string must match a public method
	 * here. The last four are registered only when register_functors is true.
	 */
	private void registerFunctors() {
		final AndroidGo ag = AndroidGo.getInstance();

		ag.registerFunctor("android.optionsMenu.clear", this, "clearOptionsMenu");
		ag.registerFunctor("android.optionsMenu.show", this, "showOptionsMenu");
		ag.registerFunctor("android.optionsMenu.hide", this, "hideOptionsMenu");
		ag.registerFunctor("android.optionsMenu.addItem", this, "addOptionsMenuItem");
		ag.registerFunctor("android.optionsMenu.setItemProperties", this, "setOptionsMenuItemProperties");

		ag.registerFunctor("android.activity.setTitle", this, "setTitleBarText");

		ag.registerFunctor("android.getCurrentOrientation", this, "getCurrentOrientation");

		if (Config.getBool("android", "register_functors", Config.def_register_functors)) {
			ag.registerFunctor("android.go_to_background", this, "goToBackground");
			ag.registerFunctor("android.move_task_to_back", this, "uiMoveTaskToBack");
			ag.registerFunctor("android.goToHomeScreen", this, "goToHomeScreen");
			ag.registerFunctor("android.throwshutdownreasonexception", this, "throwShutdownReasonException");
		}
	}

	/**
	 * The config is checked again at call time, so a value changed after registration still blocks
	 * the move. moveTaskToBack(true) moves the whole task back even if this is not its root
	 * activity.
	 */
	public void goToBackground() {
		DebugLogger.D5(logname, "goToBackground");
		if (!Config.getBool("android", "register_functors", Config.def_register_functors)) {
			return;
		}
		moveTaskToBack(true);
	}

	public void uiMoveTaskToBack() {
		DebugLogger.D5(logname, "uiMoveTaskToBack");
		if (!Config.getBool("android", "register_functors", Config.def_register_functors)) {
			return;
		}
		moveTaskToBack(true);
	}

	public void goToHomeScreen() {
		DebugLogger.D5(logname, "goToHomeScreen");
		// Opens the launcher as a new task; a device with no home activity is ignored.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(startMain);
		} catch (ActivityNotFoundException e) {
			// no home screen to go to, ignored
		}
	}

	/**
	 * The "<resolutionnotsupported>" placeholder is replaced by both size pairs, for example
	 * "[800x480] [480x800]". The exception is thrown on the UI thread, where an uncaught exception
	 * ends the app with that message.
	 */
	public void throwShutdownReasonException(final String reason) {
		DebugLogger.D2(logname, "Throwing RuntimeException to include shoutdown reason into crash report.");
		Application.ScreenSizes screenSizes = Application.anApplication.getScreenSizes();
		final String extendedReason = reason.replace(
				"<resolutionnotsupported>",
				String.format("<Resolution not supported: [%dx%d] [%dx%d]>", screenSizes.mSize_x, screenSizes.mSize_y, screenSizes.mSize_x2, screenSizes.mSize_y2));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				throw new RuntimeException(extendedReason);
			}
		});
	}

	// MessageBox must not be called from the Gui thread: it blocks until the dialog shown on the
	// Gui thread returns a result, so calling it from there would never let the user's click be processed.

	public int MessageBox(final String pmsg, String ptitle, final int mbOpts) {
		// Result codes are 1 OK, 2 Cancel or dismissed OK/Cancel, 3 Abort, 4 Retry and 5 Ignore. 3
		// is also returned for unsupported options, 4 for an interrupt, 5 for not being in the
		// foreground, and 0 when onDestroy releases the wait. A null title falls back to the app
		// name.
		final String title = (ptitle == null ? getResources().getString(R.string.app_name) : ptitle);
		DebugLogger.D3(logname, "MessageBox: [" + title + "] " + pmsg);

		final int id;
		// Bit 2 is tested before bit 1, so an mbOpts of 3 shows Abort/Retry/Ignore. A value with
		// neither bit set, such as 4, returns 3 without showing a dialog.
		if (mbOpts == 0) {
			id = DIALOG_OK;
		} else if ((mbOpts & 2 /*mb_AbortRetryIgnore*/) != 0) {
			id = DIALOG_ABORTRETRYIGNORE;
		} else if ((mbOpts & 1 /*mb_OKCancel*/) != 0) {
			id = DIALOG_OKCANCEL;
		} else {
			DebugLogger.D2(logname, "MessageBox: mb_opts = " + mbOpts);
			return 3;
		}

		// Checked here to fail fast and again on the UI thread, because the activity may pause
		// between the two checks.
		if (!ResumeHandler.INSTANCE.isResumed()) {
			DebugLogger.D2(logname, "MessageBox can only be displayed if app is in foreground");
			return 5;
		}

		// The one-element array is both the result slot and the wait monitor. 0 means no answer
		// yet, and every answer is nonzero.
		final int[] ret = new int[1];
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// These fields pass the message, title and result slot to onCreateDialog and
				// endDialog, which run later on the UI thread.
				dialogMsg = pmsg;
				dialogTitle = title;
				dialogRet = ret;
				if(ResumeHandler.INSTANCE.isResumed()) {
					DebugLogger.D5(logname, "MessageBox.showDialog");
					showDialog(id);
				} else {
					DebugLogger.D2(logname, "MessageBox: [" + dialogTitle + "] " + dialogMsg);
					synchronized (ret) {
						ret[0] = 5;
						ret.notify();
					}
				}
			}
		});

		// The array is registered in mStuckWaiters while waiting, so onDestroy can notify it. The
		// finally block removes it on every exit path, including an interrupt. An answer that came
		// before this block (every answer is nonzero) is returned without waiting.
		synchronized (ret) {
			try {
				mStuckWaiters.add(ret);
				if (ret[0] == 0)
					ret.wait(); // released by onDestroy through mStuckWaiters if the dialog never returns
			} catch (InterruptedException ex) {
				return 4;
			} finally {
				mStuckWaiters.remove(ret);
			}
			DebugLogger.D5(logname, "MessageBox returns " + ret[0]);

			return ret[0];
		}
	}

	/**
	 * Resolves the string resource and delegates to the String overload, with the same return
	 * codes.
	 */
	public int MessageBox(int msgId, String title, int mb_opts) {
		Resources res = getResources();
		String s = res.getString(msgId);

		return MessageBox(s, title, mb_opts);
	}


	/**
	 * Dialog ids that MessageBox passes to showDialog and onCreateDialog switches on.
	 */
	static final private int DIALOG_ABORTRETRYIGNORE = 1;
	static final private int DIALOG_OK = 2;
	static final private int DIALOG_OKCANCEL = 3;

	/**
	 * All three dialog kinds use the application icon.
	 */
	private static final int ICON_ABORTRETRYIGNORE = Application.APPICON_ID;
	private static final int ICON_OK = Application.APPICON_ID;
	private static final int ICON_OKCANCEL = Application.APPICON_ID;

	@Override
	/**
	 * Should not be overridden by successor classes.
	 */
	protected Dialog onCreateDialog(final int id, Bundle args) {
		// Builds each dialog from dialogMsg and dialogTitle, which were set just before
		// showDialog. Every button and the cancel action end in endDialog with the matching result
		// code.
		DebugLogger.D5(logname, "onCreateDialog");
		switch (id) {
			case DIALOG_ABORTRETRYIGNORE:
				return new AlertDialog.Builder(IgoActivity.this)
						.setIcon(ICON_ABORTRETRYIGNORE)
						.setNegativeButton("ABORT", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								endDialog(dialog, id, 3);
							}
						})
						.setNeutralButton("RETRY", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								endDialog(dialog, id, 4);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// cancel is reported as IGNORE
								endDialog(dialog, id, 5);
							}
						})
						.setPositiveButton("IGNORE", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								endDialog(dialog, id, 5);
							}
						})
						.setMessage(dialogMsg)
						.setTitle(dialogTitle)
						.create();
			case DIALOG_OK:
				return new AlertDialog.Builder(IgoActivity.this)
						.setIcon(ICON_OK)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								endDialog(dialog, id, 2);
							}
						})
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								endDialog(dialog, id, 1);
							}
						})
						.setMessage(dialogMsg)
						.setTitle(dialogTitle)
						.create();
			case DIALOG_OKCANCEL:
				return new AlertDialog.Builder(IgoActivity.this)
						.setIcon(ICON_OKCANCEL)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								endDialog(dialog, id, 1);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								endDialog(dialog, id, 2);
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								endDialog(dialog, id, 2);
							}
						})
						.setMessage(dialogMsg)
						.setTitle(dialogTitle)
						.create();
			// Unknown ids fall through to the framework's default handling.
			default:
				break;
		}
		return super.onCreateDialog(id, args);
	}


	/**
	 * Stores the result and wakes the waiting MessageBox. removeDialog drops the cached dialog, so
	 * the next showDialog with this id rebuilds it with the new message instead of reusing the old
	 * one.
	 */
	protected void endDialog(DialogInterface dialog, int id, int ret) {
		DebugLogger.D5(logname, "endDialog");
		synchronized (dialogRet) {
			dialogRet[0] = ret;
			dialogRet.notify();
		}
		removeDialog(id);

	}

	private ProgressDialog progressDialog = null;
	private String dialogMsg;
	private String dialogTitle;
	private int[] dialogRet;


	/**
	 * Brings the app to the front after sleep milliseconds, with no extra intent data.
	 */
	public static void startInForeground(final int sleep) {
		startInForegroundExtras(sleep, null);
	}

	public static void startInForegroundExtras(final int sleep, final Bundle extras) {
		final IgoActivity igoActivity = Application.getIgoActivity();
		// With a positive sleep, a background thread waits and then re-enters with 0. It uses the
		// UI thread of the activity captured at call time if there is one; an interrupt cancels
		// the restart.
		if (sleep > 0) {
			new Thread() {
				public void run() {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
						return;
					}
					if (igoActivity != null) {
						igoActivity.runOnUiThread(new Runnable() {
							public void run() {
								startInForegroundExtras(0, extras);
							}
						});
					} else {
						startInForegroundExtras(0, extras);
					}
				}
			}.start();
			return;
		}

		DebugLogger.D5(logname, "coming back really");
		// Closes open system dialogs such as the notification shade before the activity is
		// launched.
		Application.anApplication.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS").putExtra(EXTRA_IS_INTERNAL_EVENT, true));
		Intent intent = null;
		try {
			intent = new Intent(Application.anApplication, Class.forName("com.cyvotor.igo.javaclient.MainActivity"));
		} catch (ClassNotFoundException exc) {
			DebugLogger.D1(logname, "MainActivity not found", exc);
		}
		intent.setAction(Intent.ACTION_MAIN);
		// SINGLE_TOP delivers the intent to a running top instance through onNewIntent. The
		// STARTLOCKS extra makes processIntent request a keyguard exit.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		intent.putExtra(IgoActivity.INTENT_STARTLOCKS, true);
		if (extras != null) {
			intent.putExtras(extras);
		}
		PowerManager pm = (PowerManager) Application.anApplication.getSystemService(Context.POWER_SERVICE);
		DebugLogger.D5(logname, "Creating tmpWakeLock");
		// The wake lock turns the screen on for the launch. It is held only around startActivity,
		// and ON_AFTER_RELEASE keeps the screen lit for a while after release.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "iGO");

		DebugLogger.D5(logname, "Acquiring tmpWakeLock");
		wakeLock.acquire();
		try {
			Application.anApplication.startActivity(intent);
		} finally {
			wakeLock.release();
			DebugLogger.D5(logname, "tmpWakeLock was released");
		}
	}

	/**
	 * Show/Hide the background notification in the Status Bar
	 *
	 * @param show
	 */
	private void showBGNotification(boolean show) {
		// Shown only when requested and no SD notification is present; every other case hides it.
		if (show && !Application.isThereSDNotification()) {
			Application.serviceRunner.showBGNotification(true);
		} else {
			Application.serviceRunner.showBGNotification(false);
		}
	}

	/**
	 * The live activity, cleared in onDestroy and replaced in onCreate.
	 */
	private static IgoActivity INSTANCE = null;

	private static final String logname = "IgoActivity";

	public String getDeviceId_2() {
		return null;
	}

	public void SetPlatformID() {
	}

	private List<IIntentProcesser> mIntentProcessers = new CopyOnWriteArrayList<IIntentProcesser>();
	private Map<Integer, IActivityResultHandler> mActivityResultHandlers = new HashMap<Integer, IActivityResultHandler>();
	private List<OnActivityDestroyedListener> mOnDestroyedListeners = new ArrayList<OnActivityDestroyedListener>();
	/**
	 * Static so registrations survive the activity being destroyed and reach the next instance.
	 */
	private static List<OnActivityRecreatedListener> mOnRecreatedListeners = new ArrayList<OnActivityRecreatedListener>();
	private final String shortLock = new String("shortLock");
	private GoogleVR googleVR = null;
	private boolean destroyed = false;


	private Locale prevLocale = null;

	private boolean mFixedOrientation = false;
	private boolean mOrientationLocked = false;


	public boolean mNoSystemExit = false;

	/**
	 * The last intent stored by onNewIntent, null until one arrives. It is read by the loader
	 * thread and getLatestReceivedIntent.
	 */
	private Intent mLatestReceivedIntent = null;

	/**
	 * Monitor shared by onNewIntent and the loader thread's intent check.
	 */
	final String mIntentLock = "IntentLock";

	/**
	 * Result arrays of MessageBox calls still waiting. The copy-on-write set lets onDestroy
	 * iterate while waiters add or remove themselves.
	 */
	private Set<Object> mStuckWaiters = new CopyOnWriteArraySet<Object>();

	/**
	 * These synchronized orientation methods share one monitor, keeping mOrientationLocked and
	 * mRequestedOrientation consistent. A current value of 1 locks portrait, anything else
	 * landscape, and a fixed orientation from setScreenSizes is left alone.
	 */
	public synchronized void lockCurrentOrientation() {
		if (mFixedOrientation) {
			return;
		}
		mOrientationLocked = true;
		int currentOrientation = getCurrentOrientation();
		if (currentOrientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * Reapplies the last orientation requested while locked, which is UNSPECIFIED if none was
	 * requested.
	 */
	public synchronized void releaseFixedOrientation() {
		if (mFixedOrientation) {
			return;
		}
		mOrientationLocked = false;
		requestOrientation(mRequestedOrientation);
	}

	/**
	 * Last valid value passed to requestOrientation; it starts as UNSPECIFIED.
	 */
	private int mRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/**
	 * Values outside -1..10 are logged and ignored. While locked, the value is only stored, so
	 * requestOrientation(0) during loading takes effect when releaseFixedOrientation runs.
	 */
	public synchronized void requestOrientation(int orientation) {
		if (mFixedOrientation) {
			return;
		}
		if (orientation < -1 || orientation > 10) {
			DebugLogger.D1(logname, "", new IllegalArgumentException(String.format("orientation value: %d is out of range", orientation)));
			return;
		}
		mRequestedOrientation = orientation;
		if (!mOrientationLocked) {
			setRequestedOrientation(orientation);
			int currentOrientation = getCurrentOrientation();
			ServerRunner.setOrientation(currentOrientation);
		}
	}


	/* Options menu stuff */
	protected Menu mMenu;

	public class optionsMenuItem {
		String title = "";
		String icon = "";
		boolean enabled = true;
		boolean visible = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The newest menu is always kept, since the menu functors act on mMenu. A repeat creation
		// also triggers onMultipleCreateOptionsMenu.
		if (mMenu == null) {
			mMenu = menu;
		} else {
			mMenu = menu;
			DebugLogger.D2(logname, "onCreateOptionsMenu() is called again! Using new Menu object.");
			onMultipleCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The item id equals its position assigned in addOptionsMenuItem, so the UI receives 0 for
		// the first added item.
		AndroidGo.getInstance().callUI("sc_on_options_menu_item_selected", null, id);

		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		AndroidGo.getInstance().callUI("sc_on_options_menu_closed", null);
	}

	public void clearOptionsMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMenu == null) {
					DebugLogger.D2(logname, "clearOptionsMenu before mMenu was initialized.");
					return;
				}
				mMenu.clear();
			}
		});

	}

	public void addOptionsMenuItem(final String title, final String icon) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMenu == null) {
					DebugLogger.D2(logname, "addOptionsMenuItem before mMenu was initialized.");
					return;
				}
				// Each item gets its current position as its id, giving 0, 1, 2 in add order and
				// starting again at 0 after clearOptionsMenu.
				MenuItem item = mMenu.add(0, mMenu.size(), 0, title);
				Drawable resIcon = NNG.loadImageAsDrawable(icon);
				item.setIcon(resIcon);
			}
		});
	}

	/**
	 * item is a position in the menu, and the int flags count any nonzero value as true.
	 */
	public void setOptionsMenuItemProperties(final int item, final int bEnabled, final int bVisible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mMenu == null) {
					DebugLogger.D2(logname, "setOptionsMenuItemProperties before mMenu was initialized.");
					return;
				}
				MenuItem menuItem = mMenu.getItem(item);
				menuItem.setVisible(bVisible != 0);
				menuItem.setEnabled(bEnabled != 0);
			}
		});
	}

	public void showOptionsMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				openOptionsMenu();
			}
		});
	}

	public void hideOptionsMenu() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				closeOptionsMenu();
			}
		});
	}

	public void setTitleBarText(String text) {
		setTitle(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results with a request code that has no registered handler are ignored.
		IActivityResultHandler activityHandler = mActivityResultHandlers.get(requestCode);
		if (activityHandler != null) {
			activityHandler.handleActivityResult(resultCode, intent);
		}
	}

	/**
	 * Returns the intent most recently stored by onNewIntent, or null if none has arrived.
	 */
	protected Intent getLatestReceivedIntent() {
		return mLatestReceivedIntent;
	}

}
