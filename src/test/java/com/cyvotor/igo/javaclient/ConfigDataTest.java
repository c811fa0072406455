/*
 * Robolectric tests of the app's start-up: the data folder built on first start, the settings
 * parser, the mapping of the OS locale to the engine's language keys, the HTTP requests the engine
 * queues, and the reading of mounts and SD card ids.
 */
package com.cyvotor.igo.javaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvotor.igo.enginestub.Engine;
import com.cyvotor.igo.javaclient.googleplay.Starter;
import com.cyvotor.igo.javaclient.sdcard.Karton;
import com.cyvotor.igo.javaclient.sdcard.Mount;
import com.cyvotor.igo.javaclient.sdcard.SDCard;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** Settings, the data folder, the OS language, HTTP for the engine and the SD card's ids. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {

	private static void write(String path, String text) throws IOException {
		// Creates any missing parent folders and overwrites an existing file.
		new File(path).getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(path)) {
			out.write(text);
		}
	}

	@Test
	public void firstStartOfABuildRebuildsTheDataFolderAndConfigReadsIt() throws Exception {
		String server = Config.serverFolder;
		for (String name : new String[] { "sys.txt", "kuka_logger.txt", "monkey.txt" }) {
			assertTrue(name, new File(server + name).isFile());
		}
		// content in the server folder is a symbolic link to the SD card's content folder.
		assertEquals(Paths.get(Config.sdcardDir + "content"), Files.readSymbolicLink(Paths.get(server, "content")));
		assertEquals(1, com.cyvotor.igo.javaclient.NNG.intParams[0]);

		new File(server + "monkey.txt").delete();
		// A second start of the same build must not rebuild the folder, so the deleted file stays
		// gone.
		Application.anApplication.onCreate();
		assertFalse(new File(server + "monkey.txt").exists());

		// Covers the parser's cases: 0 and true as booleans, a section named [Test] read back as
		// "test", quotes stripped from values, spaces around = ignored, and the default returned
		// for a missing key.
		Starter.settings("; settings\n[gps]\nlocation_gps=0\nlocation_net=true\n[Test]\ncount=42\nname=\"navi\"\nflag=1\nratio=2.5\nspaced = 3\n");
		assertFalse(Config.location_gps);
		assertTrue(Config.location_net);
		assertEquals(42, Config.getInt("test", "count", 0));
		assertEquals("navi", Config.getString("test", "name", ""));
		assertTrue(Config.getBool("test", "flag", false));
		assertEquals(2.5, Config.getDouble("test", "ratio", 0), 0);
		assertEquals(3, Config.getInt("test", "spaced", 0));
		assertEquals(7, Config.getInt("test", "missing", 7));
	}

	@Test
	public void folderWithoutContentIsImproper() throws Exception {
		Starter.settings("[android]\ncheck_folders_after_rebuild=1\n");
		try {
			DataInstaller.RebuildDataDir(Application.anApplication.getResources(), false);
			fail("no ImproperContent");
		} catch (NNG.ImproperContent e) {
			// With check_folders_after_rebuild on and no licence content, the rebuild fails and
			// names the missing part at the end of its message.
			assertTrue(e.getMessage(), e.getMessage().endsWith("license"));
		}
	}

	@Test
	public void osLocaleGivesTheEngineItsLanguageKeys() throws Exception {
		RuntimeEnvironment.setQualifiers("de-rDE");
		assertEquals("german", Application.getOSLanguageKeys());
		RuntimeEnvironment.setQualifiers("en-rUS");
		assertEquals("english US,english US", Application.getOSLanguageKeys());
		RuntimeEnvironment.setQualifiers("ja-rJP");
		// A locale without its own mapping falls back to English US.
		assertEquals("english US", Application.getOSLanguageKeys());

		write(Config.sdcardDir + "content/config/oslangcodes.ini", "ja_JP=\"japanese\"\n");
		// reInit reads the oslangcodes.ini just written into the content config folder, which now
		// maps ja_JP.
		Application.reInit();
		assertEquals("japanese", Application.getOSLanguageKeys());
	}

	@Test
	public void engineFetchesUrlsOverHttp() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler echoes the method, path and body; for /binary it prints the bytes as
		// numbers, so a lost or altered byte shows.
		server.createContext("/", exchange -> {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				byte[] bytes = in.readAllBytes();
				String sent = exchange.getRequestURI().getPath().equals("/binary") ? Arrays.toString(bytes) : new String(bytes, StandardCharsets.UTF_8);
				// trim drops the trailing space of a GET without a body: "GET /route" is 10 bytes,
				// which matches the expected length.
				body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + sent).trim().getBytes(StandardCharsets.UTF_8);
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		int refused;
		// Binding to port 0 and then closing the socket yields a port nothing listens on, for the
		// refused request.
		try (ServerSocket socket = new ServerSocket(0)) {
			refused = socket.getLocalPort();
		}
		Robolectric.buildService(MainService.class).create();
		ServerRunner.startServerAfterMediaScan(false);
		try {
			assertTrue(Starter.runUntil(ServerRunner::isEngineRunning, 10000));
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Application.getHttpUtility().getHttpRequest(base + "/route", null, null, 7);
			Application.getHttpUtility().getHttpRequest(base + "/post", "a=1".getBytes(StandardCharsets.UTF_8), "application/x-www-form-urlencoded", 8);
			Application.getHttpUtility().getHttpRequest("http://127.0.0.1:" + refused + "/", null, null, 9);
			Application.getHttpUtility().getHttpRequest(base + "/binary", new byte[] { (byte) 0xe9, 0, 1 }, "application/octet-stream", 10);
			// Each expected line is the handle, the byte count and the body; a refused connection
			// gives -1 and null. For the binary post, 0xe9 prints as -23, so "POST /binary [-23,
			// 0, 1]" is 24 bytes.
			assertNotNull(Engine.await("NNG.putHttpBuffer(7, 10, GET /route)", 10000));
			assertNotNull(Engine.await("NNG.putHttpBuffer(8, 14, POST /post a=1)", 10000));
			assertNotNull(Engine.await("NNG.putHttpBuffer(9, -1, null)", 10000));
			// binary post data arrives as sent
			assertNotNull(Engine.await("NNG.putHttpBuffer(10, 24, POST /binary [-23, 0, 1])", 10000));
		} finally {
			server.stop(0);
			// Stops the engine even when an assertion fails, so later tests start without it.
			Starter.stopEngine();
		}
	}

	@Test
	public void mountsAndCardIdsAreReadFromThisMachine() throws Exception {
		assertFalse(Mount.getMounts().isEmpty());
		assertNotNull(Mount.getCIDs(true));
		assertNotNull(SDCard.getCids());

		Karton card = new Karton();
		card.put("mount_dir", "/storage/sdcard1");
		card.put("mount_dev", "/dev/block/vold/179:1");
		card.put("mount_fstype", "vfat");
		// A vfat device on a vold block path under /storage is taken as an SD card, and guessIsSD
		// records its score in the map.
		assertTrue(Mount.guessIsSD(card));
		assertEquals("2", card.get("mount_sdscore"));
		Karton proc = new Karton();
		proc.put("mount_dir", "/proc");
		proc.put("mount_dev", "proc");
		proc.put("mount_fstype", "proc");
		assertFalse(Mount.guessIsSD(proc));
	}
}
