/*
 * Checks how engine download requests pass through Android's DownloadManager under Robolectric.
 * The engine functor android.ndm.download queues work, and at most one request is with the
 * DownloadManager at a time. That request's reference is kept in the downloaderRecords
 * preferences, which running() reads. Each test starts the app, clears the engine stub's journal,
 * then drives the DownloadManager shadow and the main looper by hand. It then checks the calls the
 * engine receives, the notification with id 1 and the files written, each fetched to a .tmp beside
 * its target and renamed to the target name on success.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.downloadmanager.DownloadBroadcastReceiver;
import com.cyvotor.igo.javaclient.googleplay.Starter;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/** The engine's content downloads through Android's DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	private String mDir;
	private ShadowDownloadManager mDownloads;
	private NotificationManager mNotifications;

	@Before
	public void setUp() throws Exception {
		Starter.startBehindTheLicence();
		// The engine is started before the reset, so entries logged while it starts are cleared
		// and only each test's own calls are matched.
		Engine.reset();
		// Canonical form of the app's external Downloads folder; every target built in queue sits
		// directly inside it.
		mDir = Application.anApplication.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
		mDownloads = shadowOf((DownloadManager) Application.anApplication.getSystemService(Context.DOWNLOAD_SERVICE));
		mNotifications = (NotificationManager) Application.anApplication.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() throws Exception {
		Starter.stopEngine();
	}

	private void queue(String name, int id, long size) throws Exception {
		Engine.callFunctor("android.ndm.download", "http://127.0.0.1/" + name, mDir + "/" + name, id, "Map data from Europe", size, false);
	}

	/**
	 * Reference of the request now with the DownloadManager, or -1 when none is recorded, as after
	 * every queued download is dropped.
	 */
	private long running() {
		return Application.anApplication.getSharedPreferences("downloaderRecords", Context.MODE_PRIVATE).getLong("referenceId", -1);
	}

	/** What the DownloadManager does at the end of a download: its state, and the broadcast. */
	private void complete(long reference, int status) {
		// The status is set before the broadcast is sent, so it is in place when the broadcast is
		// handled; idling the main looper delivers it before the caller checks results.
		shadowOf(mDownloads.getRequest(reference)).setStatus(status);
		Application.anApplication.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, reference));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void queuedDownloadsRunOneAfterTheOther() throws Exception {
		queue("a.zip", 11, 100);
		queue("b.zip", 12, 200);
		// Two downloads are queued but only one request is handed over: b.zip waits until a.zip
		// ends.
		assertEquals(1, mDownloads.getRequestCount());
		long first = running();
		// Half of the 100 bytes. After a second of main-looper time the engine hears progress 50
		// for id 11, and notification 1 shows a bar whose maximum is the size 100 given to queue.
		shadowOf(mDownloads.getRequest(first)).setBytesSoFar(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(Engine.journal().contains("android.ndm.download_progress(11, 50)"));
		Notification progress = shadowOf(mNotifications).getNotification(1);
		assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		// The DownloadManager shadow writes no file, so the .tmp the request points at is made
		// here; success must leave it renamed to a.zip.
		try (FileWriter out = new FileWriter(mDir + "/a.zip.tmp")) {
			out.write("map");
		}
		complete(first, DownloadManager.STATUS_SUCCESSFUL);
		assertTrue(Engine.journal().contains("android.ndm.download_finished(11)"));
		assertTrue(new File(mDir + "/a.zip").isFile());
		// The finished request makes way for b.zip: still one request, under a new reference.
		assertEquals(1, mDownloads.getRequestCount());
		assertTrue(running() != first);

		// A failure with no reason set is reported for id 12 as DLM_ERROR_NETWORK, and with
		// nothing left queued the notification's text becomes the finished string.
		complete(running(), DownloadManager.STATUS_FAILED);
		assertTrue(Engine.journal().contains("android.ndm.download_failed(12, " + DownloadBroadcastReceiver.DLM_ERROR_NETWORK + ")"));
		assertEquals(Application.anApplication.getString(R.string.content_download_finished),
				shadowOf(mNotifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));

		// a file beside the Download folder is fetched to its own place and renamed there
		String maps = new File(mDir).getParent() + "/maps";
		new File(maps).mkdirs();
		Engine.callFunctor("android.ndm.download", "http://127.0.0.1/c.zip", maps + "/c.zip", 13, "Map data from Europe", 300L, false);
		// The request's destination is the .tmp beside the target in maps, not a file in the
		// Downloads folder.
		assertEquals(Uri.fromFile(new File(maps + "/c.zip.tmp")), shadowOf(mDownloads.getRequest(running())).getDestination());
		try (FileWriter out = new FileWriter(maps + "/c.zip.tmp")) {
			out.write("map");
		}
		complete(running(), DownloadManager.STATUS_SUCCESSFUL);
		assertTrue(new File(maps + "/c.zip").isFile());
	}

	@Test
	public void droppedDownloadsLeaveTheQueue() throws Exception {
		queue("a.zip", 11, 100);
		queue("b.zip", 12, 200);
		// Dropping the waiting download first, then the running one, leaves no record and no
		// request with the DownloadManager.
		Engine.callFunctor("android.ndm.drop", 12);
		Engine.callFunctor("android.ndm.drop", 11);
		assertEquals(-1, running());
		assertEquals(0, mDownloads.getRequestCount());
	}

	@Test
	public void tappingTheNoticeOpensTheShop() throws Exception {
		// Earlier activity starts are cleared, so the next started activity can only come from
		// this broadcast.
		shadowOf(Application.anApplication).clearNextStartedActivities();
		Application.anApplication.sendBroadcast(new Intent(DownloadBroadcastReceiver.ACTION_OPEN_SHOP));
		shadowOf(Looper.getMainLooper()).idle();
		// The one broadcast both starts MainActivity and tells the engine's UI to go to the shop.
		assertEquals(MainActivity.class.getName(), shadowOf(Application.anApplication).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Engine.journal().contains("ui:sc_GoTo_Shop()"));
	}

	@Test
	public void engineLearnsTheSizeOfAFile() throws Exception {
		// Port 0 lets the OS pick a free port, which is read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/map.zip", exchange -> {
			exchange.getResponseHeaders().add("Content-Length", "123456");
			// Headers only, since -1 means no body, with the Content-Length set by hand, so the
			// size can only come from that header.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			assertEquals(Arrays.asList(123456L), Engine.callFunctor("android.ndm.fetch_size", "http://127.0.0.1:" + server.getAddress().getPort() + "/map.zip"));
			// No context matches /none.zip, so the server answers 404 and the engine gets -1.
			assertEquals(Arrays.asList(-1L), Engine.callFunctor("android.ndm.fetch_size", "http://127.0.0.1:" + server.getAddress().getPort() + "/none.zip"));
		} finally {
			// Stopped even when an assertion fails, which frees the port.
			server.stop(0);
		}
	}
}
