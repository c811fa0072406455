package com.cyvotor.igo.javaclient;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.cyvotor.igo.javaclient.shinylocation.ShinyLocationConsumerJNI;
import com.cyvotor.igo.javaclient.shinylocation.ShinyLocationListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts and stops the engine and hands it the events of the device (touches, keys, locations, …)
 * on the engine's handler thread, so that no caller waits for the engine.
 */
public final class ServerRunner {

	private static final String logname = "ServerRunner";

	/** The status the engine has once it has exited. */
	public static final int ENGINE_STATUS_EXITED = 800;
	private static final int ENGINE_STATUS_RUNNING = 0;

	public enum TouchAction { ACTION_DOWN, ACTION_UP, ACTION_MOVE, ACTION_CANCEL }

	public enum KeyState { DOWN, UP }

	private static final Object sLock = new Object();
	private static boolean sStarting = false;
	private static boolean sRunning = false;
	private static int sEngineStatus = ENGINE_STATUS_EXITED;
	private static int sEngineIndex = 0;
	private static final List<Runnable> sStoppedCallbacks = new ArrayList<Runnable>();
	private static Handler sHandler;

	private ServerRunner() {
	}

	public static boolean isEngineRunning() {
		synchronized (sLock) {
			return sRunning;
		}
	}

	public static boolean isEngineStarting() {
		synchronized (sLock) {
			return sStarting;
		}
	}

	/**
	 * Starts the engine on a worker thread once media scanning has ended; does nothing while it runs
	 * or starts. With startActivityInBackground the launcher activity is started too, behind other
	 * apps.
	 */
	public static void startServerAfterMediaScan(final boolean startActivityInBackground) {
		synchronized (sLock) {
			if (sRunning || sStarting) {
				DebugLogger.D3(logname, "engine already running or starting");
				return;
			}
			sStarting = true;
		}
		new Thread("ServerRunner") {
			@Override
			public void run() {
				Application.waitMediaScanning();
				if (startActivityInBackground) {
					Bundle extras = new Bundle();
					extras.putBoolean("isBootOnBackground", true);
					IgoActivity.startInForegroundExtras(0, extras);
				}
				Application.anApplication.registerInterfaces();
				synchronized (sLock) {
					sEngineIndex++;
					sEngineStatus = ENGINE_STATUS_RUNNING;
					sRunning = true;
					sStarting = false;
				}
				DebugLogger.D3(logname, "engine start");
				int status = NNG.runEngine(NNG.intParams);
				DebugLogger.D3(logname, "engine stopped: " + status);
				engineStopped();
			}
		}.start();
	}

	private static void engineStopped() {
		Application.anApplication.unregisterInterfaces();
		List<Runnable> callbacks;
		synchronized (sLock) {
			callbacks = new ArrayList<Runnable>(sStoppedCallbacks);
		}
		for (Runnable callback : callbacks) {
			try {
				callback.run();
			} catch (RuntimeException e) {
				DebugLogger.D1(logname, "engine stopped callback failed", e);
			}
		}
		Application.dropServices(false);
		synchronized (sLock) {
			sRunning = false;
			sEngineStatus = ENGINE_STATUS_EXITED;
			sLock.notifyAll();
		}
	}

	/** Asks the engine to exit. */
	public static void stopServer() {
		if (isEngineRunning()) {
			NNG.stopEngine();
		}
	}

	/** Asks the engine to suspend itself; the process stays. */
	public static void suspendServer() {
		if (isEngineRunning()) {
			NNG.suspendEngine();
		}
	}

	/** Blocks until the engine has the status (ENGINE_STATUS_EXITED), at most timeoutMs (0: no limit). */
	public static void waitForEngineStatus(int status, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (sLock) {
			while (sEngineStatus != status) {
				long left = end - System.currentTimeMillis();
				if (timeoutMs > 0 && left <= 0) {
					return;
				}
				sLock.wait(timeoutMs > 0 ? left : 0);
			}
		}
	}

	/** Runs callback every time the engine has stopped. */
	public static void addEngineStoppedCallback(Runnable callback) {
		synchronized (sLock) {
			sStoppedCallbacks.add(callback);
		}
	}

	/** Runs r on the engine's handler thread. */
	public static void runOnHandlerThread(Runnable r) {
		synchronized (sLock) {
			if (sHandler == null) {
				HandlerThread thread = new HandlerThread("EngineHandler");
				thread.start();
				sHandler = new Handler(thread.getLooper());
			}
			sHandler.post(r);
		}
	}

	/** Which run of the engine this is; callNNG drops what was meant for an earlier run. */
	public static int getEngineIndex() {
		synchronized (sLock) {
			return sEngineIndex;
		}
	}

	/** Runs r on the handler thread if the engine of engineIndex still runs. */
	public static void callNNG(final Runnable r, final int engineIndex) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (isEngineRunning() && getEngineIndex() == engineIndex) {
					r.run();
				} else {
					DebugLogger.D3(logname, "callNNG: engine " + engineIndex + " is gone, dropped");
				}
			}
		});
	}

	/** A fix for the engine; null asks it to use its default location. */
	public static void onLocationChanged(final Location location) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (location == null) {
					NNG.locationChanged(false, 0, 0, 0, 0, 0, 0, 0, null);
				} else {
					NNG.locationChanged(true, location.getLatitude(), location.getLongitude(), location.getAltitude(),
							location.getSpeed(), location.getBearing(), location.getAccuracy(), location.getTime(), location.getProvider());
				}
			}
		});
	}

	public static void onNmeaReceived(final long timestamp, final String nmea) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.nmeaReceived(timestamp, nmea);
			}
		});
	}

	/** The GPS state: 0 out of service, 1 available, 2 other, 3 stopped, 4 started. */
	public static void wantGpsStatus(final int state) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.gpsStatus(state);
			}
		});
	}

	/** The engine re-reads Application.getSatellites(). */
	public static void onSatellitesChanged() {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.satellitesChanged();
			}
		});
	}

	/** The engine wants the location listeners that the configuration selects on or off. */
	public static void uiWantGpsListener(final boolean want) {
		LocationListenerImpl.setLocationListener(want);
		NmeaListenerImpl.setNmeaListener(want);
		if (Config.location_shiny) {
			runOnHandlerThread(new Runnable() {
				@Override
				public void run() {
					ShinyLocationListener shiny = ShinyLocationListener.GetInstance(new ShinyLocationConsumerJNI(), Application.anApplication);
					if (want) {
						shiny.startListening();
					} else {
						shiny.stopListening();
					}
				}
			});
		}
	}

	public static void setOrientation(final int orientation) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.setOrientation(orientation);
			}
		});
	}

	public static void onLowMemory() {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.lowMemory();
			}
		});
	}

	/** The system clock was set. */
	public static void requestTimeChange() {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.timeChanged();
			}
		});
	}

	public static void SendTouch(final int displayId, final int pointerId, final TouchAction action, final int x, final int y, final long eventTimeMs) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.touch(displayId, pointerId, action.ordinal(), x, y, eventTimeMs);
			}
		});
	}

	public static void Key(final int igoKeyCode, final KeyState state) {
		runOnHandlerThread(new Runnable() {
			@Override
			public void run() {
				NNG.key(igoKeyCode, state == KeyState.DOWN);
			}
		});
	}
}
