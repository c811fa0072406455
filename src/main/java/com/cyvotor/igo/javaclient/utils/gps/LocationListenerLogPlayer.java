/*
 * Replays a recorded location log on its own thread and passes each record to a LocationListener,
 * keeping the original spacing between records. The constructor starts the thread at once. run
 * opens the file and wraps it in a LocationListenerLogReader. It then loops: read a timestamp,
 * sleep until that record is due, then dispatch the record. StopPlayer and enable are called from
 * other threads and reach the loop only through the volatile flags.
 */
package com.cyvotor.igo.javaclient.utils.gps;

import android.location.LocationListener;
import android.os.SystemClock;

import com.cyvotor.igo.javaclient.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

public class LocationListenerLogPlayer extends Thread {
	private static final String logname = "LocationListenerLogPlayer";
	/**
	 * Set by StopPlayer. The inner loop checks it before each record, and the outer loop checks it
	 * before repeating.
	 */
	private volatile boolean doStop = false;
	/**
	 * When true, records are still read and timed but not delivered to the listener.
	 */
	private volatile boolean dropRecords = false;

	boolean autoRepeat;
	File sourceFile;
	LocationListener listener;

	public LocationListenerLogPlayer(LocationListener listener, File sourceFile, boolean repeat) {
		super();
		try {
			this.sourceFile= sourceFile;
			autoRepeat= repeat;
			this.listener = listener;
			start();
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	@Override
	public void run() {
		DebugLogger.D3(logname, "Starting log playback.");
		try {
			while (true) {
				FileInputStream fileStream=
					new FileInputStream(sourceFile);
				ObjectInputStream in=
					new ObjectInputStream(fileStream);
				LocationListenerLogReader reader =
					new LocationListenerLogReader(listener, in);

				long previousCmdTime= 0;
				long nextCmdRealTime= 0;

				while ( !(reader.isEOF() || doStop) ) {
					long timestamp= reader.readNextTimestamp();
					long realTime= SystemClock.elapsedRealtime();
					// Timestamps are writer nanoseconds since its start, so dividing by 1,000,000
					// gives milliseconds. For example, 1,500,000,000 ns minus 0 ns gives 1500 ms.
					long messageGap= (timestamp - previousCmdTime) / 1000000L;
					// How many milliseconds real time is past the moment the previous record was
					// scheduled.
					long replayRate= realTime - nextCmdRealTime;

					long waitTime;
					// The first record plays at once and sets the schedule's starting point.
					if (previousCmdTime == 0) {
						nextCmdRealTime = realTime;
						waitTime = 0;
					} else {
						// Example: previous record scheduled at 10000 ms, now 10200, gap 1500, so
						// wait 1300 and schedule at 11500. If playback is already late, the
						// schedule restarts from now instead of catching up.
						waitTime = messageGap - replayRate;
						if (waitTime > 0) {
							nextCmdRealTime += messageGap;
						} else {
							nextCmdRealTime = realTime;
							waitTime = 0;
						}
					}
					if (waitTime > 2000) {
						DebugLogger.D4(logname, "Waiting before next command " + waitTime + " ms");
					}
					Thread.sleep( waitTime );
					// The record is parsed even when dropped, so the stream stays aligned with the
					// next timestamp.
					reader.readNextRecord(dropRecords);
					previousCmdTime= timestamp;
				}
				in.close();

				if (!autoRepeat || doStop) break;
			}
		} catch (Exception e) {
			DebugLogger.D3(logname, "Exception during log playback:" + e);
		}
		DebugLogger.D3(logname, "Log playback finished.");
	}

	public void StopPlayer() {
		doStop= true;
		// The interrupt wakes a pending sleep. The resulting InterruptedException ends run through
		// its catch.
		this.interrupt();
	}

	public void enable (boolean en) {
		dropRecords= !en;
	}
}
