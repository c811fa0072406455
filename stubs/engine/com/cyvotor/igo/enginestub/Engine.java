// Stands in for the native engine libigo_jni under Robolectric (test class path only): it keeps a
// journal of every call it receives, answers plainly, goes through the program phases when
// started and paints plain frames. It computes no route and no map.
package com.cyvotor.igo.enginestub;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.view.IMapView;
import com.cyvotor.program.ProgramPhases;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The stand-in engine's state: its journal, its model values, its run. */
public final class Engine {

	private static final List<String> sJournal = Collections.synchronizedList(new ArrayList<String>());
	static final Map<String, byte[]> sModel = Collections.synchronizedMap(new HashMap<String, byte[]>());
	/** Engine functions whose completion the stand-in reports as failed. */
	public static final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());

	/** The colour of the stand-in's frames, and of the mark where the last touch was. */
	public static final int FRAME_COLOUR = 0xFF0000FF;
	public static final int TOUCH_COLOUR = 0xFFFFFF00;
	static volatile int[] sFrameBuffer;
	static volatile int sTouchX = -1;
	static volatile int sTouchY = -1;
	private static final ExecutorService sPainter = Executors.newSingleThreadExecutor();

	private static final Object sRunLock = new Object();
	private static boolean sStopRequested = false;

	private Engine() {
	}

	/** Writes "name(arg, arg, …)" to the journal. */
	static void record(String name, Object... args) {
		StringBuilder entry = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			entry.append(i > 0 ? ", " : "").append(text(args[i]));
		}
		sJournal.add(entry.append(')').toString());
	}

	private static String text(Object arg) {
		if (arg instanceof byte[]) {
			return Arrays.toString((byte[]) arg);
		}
		if (arg instanceof GCoor) {
			return ((GCoor) arg).latitude + "/" + ((GCoor) arg).longitude;
		}
		return String.valueOf(arg);
	}

	/** A copy of the journal. */
	public static List<String> journal() {
		synchronized (sJournal) {
			return new ArrayList<String>(sJournal);
		}
	}

	/** Waits up to timeoutMs for an entry that starts with prefix; returns it or null. */
	public static String await(String prefix, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (String entry : journal()) {
				if (entry.startsWith(prefix)) {
					return entry;
				}
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	public static void reset() {
		sJournal.clear();
		sModel.clear();
		failing.clear();
	}

	/** Runs a Java functor by name, as the engine does, and returns the values it answered. */
	public static List<Object> callFunctor(String name, Object... args) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		AndroidGo.AndroidGoOutputStream out = new AndroidGo.AndroidGoOutputStream(bytes);
		for (Object arg : args) {
			out.writeSupportedObject(arg);
		}
		return decode(AndroidGo.callFunctor(name, bytes.toByteArray()), -1);
	}

	static List<Object> decode(byte[] buffer, int size) throws IOException {
		AndroidGo.AndroidGoInputStream in = new AndroidGo.AndroidGoInputStream(
				new ByteArrayInputStream(buffer, 0, size < 0 ? buffer.length : size));
		List<Object> values = new ArrayList<Object>();
		while (in.available() > 0) {
			values.add(in.readSupportedObject().value);
		}
		return values;
	}

	/**
	 * Paints the next frame on the engine's painter thread: the map view hands over its buffer
	 * (BeginPaint), the frame is filled with one colour and a mark where the last touch was, and
	 * the view shows it (onPaintCallback).
	 */
	static void requestFrame() {
		sPainter.execute(new Runnable() {
			@Override
			public void run() {
				IMapView view = Application.getMapView();
				if (view == null || !view.BeginPaint()) {
					return;
				}
				int w = view.get_Width();
				int h = view.get_Height();
				int[] frame = sFrameBuffer;
				if (frame != null && frame.length >= w * h) {
					Arrays.fill(frame, 0, w * h, FRAME_COLOUR);
					for (int y = Math.max(sTouchY - 4, 0); y <= Math.min(sTouchY + 4, h - 1); y++) {
						for (int x = Math.max(sTouchX - 4, 0); x <= Math.min(sTouchX + 4, w - 1); x++) {
							frame[y * w + x] = TOUCH_COLOUR;
						}
					}
					view.onPaintCallback(w, h, 0, 0, w, h);
				}
				view.EndPaint();
			}
		});
	}

	/** The engine's main loop: the phases up to RUNNING, then it waits until it is asked to stop. */
	static int run() {
		synchronized (sRunLock) {
			sStopRequested = false;
		}
		ProgramPhases.onPhaseReached(ProgramPhases.Phase.STARTUP.ordinal());
		try {
			// the engine's GUI is ready for the surface, and asks for its size
			callFunctor("android.onGuiSurfaceCreated");
			callFunctor("android.getSurfaceSize");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		requestFrame();
		ProgramPhases.onPhaseReached(ProgramPhases.Phase.INTROSCREEN.ordinal());
		ProgramPhases.onPhaseReached(ProgramPhases.Phase.RUNNING.ordinal());
		synchronized (sRunLock) {
			while (!sStopRequested) {
				try {
					sRunLock.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		ProgramPhases.onPhaseReached(ProgramPhases.Phase.NO_MORE_INPUT.ordinal());
		return 800;
	}

	static void stop() {
		synchronized (sRunLock) {
			sStopRequested = true;
			sRunLock.notifyAll();
		}
	}
}
