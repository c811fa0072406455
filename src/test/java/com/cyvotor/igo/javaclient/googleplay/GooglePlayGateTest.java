/*
 * Tests the step after an allowing licence check. Starter.launch starts the activity without
 * passing the check, and licenceAllows runs the private step that follows it. Without download
 * records the engine starts. Otherwise the downloader service starts, and the dashboard follows
 * the states and progress that the test feeds through Starter.downloadService, until
 * STATE_COMPLETED starts the engine.
 */
package com.cyvotor.igo.javaclient.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.downloader.R;
import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.MainActivity;
import com.cyvotor.igo.javaclient.ServerRunner;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;

/** Behind the licence check: the expansion files are downloaded when needed, then the engine starts. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayGateTest {

	@After
	public void tearDown() throws Exception {
		Starter.stopEngine();
	}

	/** What the licence check does when it allows: on to the expansion files. */
	private static void licenceAllows(MainActivity activity) throws Exception {
		// The step is private, so it is reached by reflection. Renaming it breaks these tests only
		// at run time, with NoSuchMethodException.
		Method download = IgoActivityGooglePlay.class.getDeclaredMethod("downloadExpansionFiles");
		download.setAccessible(true);
		download.invoke(activity);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Each state change posts its screen update to the main looper, so the looper is drained
	 * before anything is read.
	 */
	private void state(int state) {
		Starter.downloadService.onDownloadStateChanged(state);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withTheFilesInPlaceTheEngineStarts() throws Exception {
		MainActivity activity = Starter.launch().get();
		licenceAllows(activity);
		assertTrue(Starter.runUntil(ServerRunner::isEngineRunning, 10000));
	}

	@Test
	public void missingFilesAreDownloadedBeforeTheEngineStarts() throws Exception {
		MainActivity activity = Starter.launch().get();
		// Writing this record into the downloader's database file before the licence step sends
		// the gate down the download path instead of starting the engine.
		File database = Application.anApplication.getDatabasePath("DownloadsDB");
		database.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(database)) {
			out.write("main.100252374.com.cyvotor.igo.javaclient.obb 1000\n");
		}
		licenceAllows(activity);
		boolean downloadStarted = false;
		// Every started-service intent is drained, and |= keeps the flag true once any of them
		// targets ExpansionFileDownloaderService.
		for (Intent started; (started = shadowOf(Application.anApplication).getNextStartedService()) != null;) {
			downloadStarted |= started.getComponent() != null && ExpansionFileDownloaderService.class.getName().equals(started.getComponent().getClassName());
		}
		assertTrue(downloadStarted);
		View dashboard = activity.findViewById(R.id.downloaderDashboard);
		View cellular = activity.findViewById(R.id.approveCellular);
		Button pause = activity.findViewById(R.id.pauseButton);

		state(IDownloaderClient.STATE_CONNECTING);
		assertEquals(activity.getString(R.string.state_connecting), text(activity, R.id.statusText));
		state(IDownloaderClient.STATE_DOWNLOADING);
		// The progress is 1 MiB of a 2 MiB total. That gives 50%, "1.00MB / 2.00MB", and 61,000 ms
		// remaining shown as 1:01.
		Starter.downloadService.onDownloadProgress(new DownloadProgressInfo(2048 * 1024, 1024 * 1024, 61000, 2.048f));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(((ProgressBar) activity.findViewById(R.id.progressBar)).isIndeterminate());
		assertEquals("50%", text(activity, R.id.progressAsPercentage));
		assertEquals("1.00MB / 2.00MB", text(activity, R.id.progressAsFraction));
		assertEquals(activity.getString(R.string.kilobytes_per_second, "2.00"), text(activity, R.id.progressAverageSpeed));
		assertEquals(activity.getString(R.string.time_remaining, "1:01"), text(activity, R.id.progressTimeRemaining));

		// The pause button toggles its state. The first click shows the paused status and relabels
		// the button as resume, and the second click returns the status to connecting.
		pause.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.state_paused_by_request), text(activity, R.id.statusText));
		assertEquals(activity.getString(R.string.text_button_resume), pause.getText().toString());
		pause.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.state_connecting), text(activity, R.id.statusText));

		// The cellular state swaps the dashboard for the approval panel. Approving sets
		// FLAGS_DOWNLOAD_OVER_CELLULAR and swaps the dashboard back.
		state(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
		assertEquals(View.VISIBLE, cellular.getVisibility());
		assertEquals(View.GONE, dashboard.getVisibility());
		activity.findViewById(R.id.resumeOverCellular).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR, Starter.downloadService.getDownloadFlags());
		assertEquals(View.GONE, cellular.getVisibility());
		assertEquals(View.VISIBLE, dashboard.getVisibility());

		// A failure hides the dashboard and shows the failure text. A later completion still
		// starts the engine.
		state(IDownloaderClient.STATE_FAILED);
		assertEquals(View.GONE, dashboard.getVisibility());
		assertEquals(activity.getString(R.string.state_failed), text(activity, R.id.statusText));

		state(IDownloaderClient.STATE_COMPLETED);
		assertTrue(Starter.runUntil(ServerRunner::isEngineRunning, 10000));
	}
}
