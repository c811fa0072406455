/*
 * Routes log messages at five severities either to Android logcat or, after the STARTUP phase, to
 * NNG.log. Each enum constant carries a priority and a fallback level. writeUsingLevels drops
 * messages whose priority exceeds Config.logcat_level, then steps down the fallback chain to a
 * level the OS log accepts. init registers phase callbacks that turn preEngineLogging off at
 * STARTUP and back on at NO_MORE_INPUT; until then, every message goes to logcat.
 */
package com.cyvotor.igo.javaclient;

import android.util.Log;
import android.util.SparseArray;

import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.program.ProgramPhases;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DebugLogger {

	public static void D1(String dbgClass, String msg, Throwable e) { D(DebugLGR.D1, dbgClass, msg, e); }

	public static void D2(String dbgClass, String msg) { D(DebugLGR.D2, dbgClass, msg, null); }
	public static void D2(String dbgClass, String msg, Throwable e) { D(DebugLGR.D2, dbgClass, msg, e); }

	public static void D3(String dbgClass, String msg) { D(DebugLGR.D3, dbgClass, msg, null); }

	public static void D4(String dbgClass, String msg) { D(DebugLGR.D4, dbgClass, msg, null); }

	public static void D5(String dbgClass, String msg) { D(DebugLGR.D5, dbgClass, msg, null); }

	/**
	 * Sends a message to the engine through AndroidGo with a local-time prefix such as
	 * "{14:03:07.512} "; each call builds its own formatter, so none is shared between threads.
	 */
	public static void DebugLoggerMsg(int level, String clsName, String message) {
		String timeStamp = new SimpleDateFormat("{HH:mm:ss.SSS} ", Locale.getDefault()).format(new Date());

		AndroidGo.getInstance().callIgo("other.android_utils.debug_logger_msg", null, /* severity */ level, /* clas_name */ clsName, /* message */ timeStamp + message);
	}

	private static void D(DebugLGR level, String clsName, String msg, Throwable e)
	{
		if (level != DebugLGR.DISABLED)
			level.writeUsingLevels(clsName, msg, e);
	}

	public static void init() {
		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.STARTUP, false, new Runnable() {
			@Override
			public void run() {
				Log.d("cyvotor", "Java DebugLogger preEngineLogging done, switching to engine debuglogger");
				preEngineLogging = false;
			}
		});

		ProgramPhases.getInstance().waitForPhase(ProgramPhases.Phase.NO_MORE_INPUT, false, new Runnable() {
			@Override
			public void run() {
				Log.d("cyvotor", "Engine stopped, switching back to preEngineLogging");
				preEngineLogging = true;
			}
		});
	}

	private static boolean preEngineLogging = true;

	private enum DebugLGR {
		DISABLED('D') {
			@Override
			void writeLogcat(String msg, Throwable e) {
			}
		},
		D1('E', 1) {
			@Override
			void writeLogcat(String msg, Throwable e) {
				Log.e(Config.logcat_tag, msg, e);
			}
		},
		D2('E', 2, D1) {
			@Override
			void writeLogcat(String msg, Throwable e) {
				Log.e(Config.logcat_tag, msg, e);
			}
		},
		D3('W', 3, D2) {
			@Override
			void writeLogcat(String msg, Throwable e) {
				Log.w(Config.logcat_tag, msg, e);
			}
		},
		D4('I', 4, D3) {
			@Override
			void writeLogcat(String msg, Throwable e) {
				Log.i(Config.logcat_tag, msg, e);
			}
		},
		D5('D', 5, D4) {
			@Override
			void writeLogcat(String msg, Throwable e) {
				Log.d(Config.logcat_tag, msg, e);
			}
		}
		;

		/**
		 * The map sits in a nested holder because enum constructors may not touch the enum's own
		 * static fields. The holder is initialised on first use, before the first constant
		 * registers itself, and its keys are the priorities.
		 */
		private static class StaticHolder {
			static SparseArray<DebugLGR> levelMapping = new SparseArray<DebugLGR>();
		}

		private final int logcatLevel;
		private final DebugLGR fallback;

		// no log
		DebugLGR(char t) {
			this(t, 0);
		}

		// no fallback
		DebugLGR(char t, int priority) {
			this(t, priority, null);
		}

		/**
		 * DISABLED gets priority 0. D1 to D5 get 1 to 5, each falling back to the level before it,
		 * and D1 has no fallback.
		 */
		DebugLGR(char t, int priority, DebugLGR fallback) {
			this.logcatLevel = priority;
			this.fallback = fallback;
			StaticHolder.levelMapping.put(priority, this);
		}

		void writeUsingLevels(String clsName, String msg, Throwable e) {
			if (Config.logcat_level < logcatLevel)
				return;

			// step down to the first level the OS log accepts, stopping at the last one available
			DebugLGR logger = this;
			// For example, D5 with Config.logcat_oslevel 3 moves to D4, then D3, and is written by
			// Log.w; with oslevel 0 it ends at D1.
			while (Config.logcat_oslevel < logger.logcatLevel && logger.fallback != null)
				logger = logger.fallback;

			logger.write(clsName, msg, e);
		}

		/**
		 * Before the engine phase, the decorated message and throwable go to logcat. Afterwards,
		 * the stack trace is appended as text, and NNG.log receives the level reached after
		 * fallback.
		 */
		void write(String clsName, String msg, Throwable e) {
			if (preEngineLogging) {
				writeLogcat(decorateMessage(clsName, msg), e);
			} else {
				// no need to decorate
				if (e != null) {
					StringWriter stringWriter = new StringWriter();
					e.printStackTrace(new PrintWriter(stringWriter));
					msg += "\n" + stringWriter.toString();
				}

				NNG.log(logcatLevel, clsName, msg);
			}
		}

		abstract void writeLogcat(String msg, Throwable e);

		/**
		 * Produces "(th=ID) cls:msg". The thread part appears only when Config.logcat_thread is
		 * set, and the class prefix only when cls is non-empty; e.g. "DataInstaller" and "done"
		 * give "DataInstaller:done".
		 */
		static String decorateMessage(String cls, String msg) {
			int logger_clsLen = cls.length();
			StringBuilder message = new StringBuilder(msg.length() + logger_clsLen + 10);

			if (Config.logcat_thread) {
				message.append("(th=");
				message.append(NNGThread.getCurrentThreadId());
				message.append(") ");
			}

			if (logger_clsLen > 0) {
				message.append(cls);
				message.append(':');
			}

			message.append(msg);

			return message.toString();
		}
	}
}
