/*
 * Robolectric tests of AudioCacheService against a local HTTP server, driving it both through a
 * bound client's direct calls and through started intents. Each test checks the broadcasts
 * recorded through host, the files left in the cache directory and app storage, and whether the
 * service is in the foreground. The slowRelease latch holds /slow downloads part-way, so a test
 * can watch or interrupt a running download; tearDown releases it so no server thread stays
 * blocked.
 */
package com.quavebex.surgaku;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefixes for the extra keys and action names that the service reads and broadcasts.
	 */
	private static final String EXTRA = "com.quavebex.surgaku.extra.";
	private static final String ACTION = "com.quavebex.surgaku.AudioCache.action.";
	/**
	 * 150000 bytes, so a /slow response can pause after its first 100000 bytes with 50000 still to
	 * send.
	 */
	private final byte[] song = new byte[150000];
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private Start host;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// A fixed seed gives the same song bytes on every run, so downloaded files can be compared
		// byte for byte.
		new Random(1).nextBytes(song);
		// Serves song for any path: 404 for missing.mp3, text/html for *.html, and /slow* holds
		// back the rest of the body after 100000 bytes until slowRelease.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			if (path.equals("/missing.mp3")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The full length is declared before any bytes are sent, which the download test sees
			// as the notification's EXTRA_PROGRESS_MAX.
			exchange.sendResponseHeaders(200, song.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(song, 0, 100000);
				out.flush();
				if (path.startsWith("/slow")) {
					// Blocking here keeps the download running; the latch is released either by
					// the test or, at the latest, by tearDown.
					slowRelease.await();
				}
				out.write(song, 100000, song.length - 100000);
			} catch (InterruptedException e) {
				// The handler may only throw IOException, so the interruption is wrapped in one.
				throw new IOException(e);
			}
		});
		// A cached pool lets a blocked /slow response run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		host = new Start();
		// Binding returns the ServiceBinder, whose getService gives the tests direct access to the
		// service instance.
		service = ((ServiceBinder) host.service(AudioCacheService.class).onBind(new Intent())).getService();
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets any held /slow handler finish instead of staying parked
		// when the server stops.
		slowRelease.countDown();
		server.stop(0);
	}

	private String uri(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent intent(String action) {
		return new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
	}

	private Intent download(String uri) {
		return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
	}

	private File cacheFile(String name, String... lines) throws IOException {
		final File file = host.app.getFileStreamPath(name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	private String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private int count(String action) {
		return Collections.frequency(host.actions(), action);
	}

	@Test
	public void boundClientSetsAndReadsItems() throws Exception {
		final String uri = "http://example.com/a.mp3";
		service.setItemStatus(uri, CacheItem.Status.QUEUED);
		service.setItemSize(uri, 10);
		service.setItemStatusAndSize(uri, 20, CacheItem.Status.DOWNLOADING);
		service.setItemAvailable(uri, true);
		host.settle();

		assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(uri).status);
		assertEquals(20, service.getItem(uri).size);
		assertTrue(service.containsItem(uri));
		assertTrue(service.isItemCached(uri));
		// An item marked available without a file name reports an empty name and an empty path.
		assertEquals("", service.getItemFileName(uri));
		assertEquals("", service.getItemPath(uri));
		assertTrue(service.getCacheDirectory().endsWith("surgaku"));
		// Only the two status setters broadcast STATUS_CHANGE; setting the size or availability
		// broadcasts nothing.
		assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), host.actions());
		assertEquals("DOWNLOADING", host.broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(uri, host.broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void evictionPastTheMapsSizeDeletesTheFile() throws Exception {
		final File audio = new File(service.getCacheDirectory(), "old.mp3");
		audio.getParentFile().mkdirs();
		audio.createNewFile();
		// Cache file lines are tab-separated: URI, status, size, cached flag, file name.
		cacheFile("evict.cache", "http://example.com/old.mp3\tDOWNLOADED\t0\ttrue\told.mp3");
		service.switchToFile("evict.cache", false);
		host.settle();
		assertTrue(service.isItemCached("http://example.com/old.mp3"));

		// Adding as many new items as the default cache size pushes out old.mp3, the least
		// recently used, which deletes its file and broadcasts DELETED with its URI and path.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
			service.setItemStatus("http://example.com/" + i, CacheItem.Status.QUEUED);
		}
		host.settle();

		assertFalse(audio.exists());
		assertFalse(service.containsItem("http://example.com/old.mp3"));
		final Intent deleted = host.broadcasts.get(host.actions().indexOf("DELETED"));
		assertEquals("http://example.com/old.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(audio.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void downloadLandsWithProgressAndAutoplay() throws Exception {
		final String uri = uri("slow.mp3");
		final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		host.start(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
		// Waits until the notification shows some progress, which happens while /slow is still
		// held after 100000 bytes.
		host.await(() -> {
			final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
		assertEquals("slow.mp3", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(song.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The service stays in the foreground while a download runs.
		assertTrue(host.inForeground(AudioCacheService.class));

		slowRelease.countDown();
		host.settle();

		assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
		assertTrue(service.isItemCached(uri));
		// Two status changes come before the DOWNLOADING broadcast, and a third, to DOWNLOADED,
		// comes before the DOWNLOADED broadcast.
		assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), host.actions());
		assertEquals("DOWNLOADED", host.broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
		// With AUTOPLAY set, the given PendingIntent is sent once the file lands, and the service
		// then leaves the foreground.
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertFalse(host.inForeground(AudioCacheService.class));
	}

	@Test
	public void queuedDownloadsBothLandAndTheLastEndsForegroundAndSaves() throws Exception {
		service.switchToFile("downloads.cache", false);
		host.settle();
		assertTrue(service.queueDownload(uri("first.mp3")));
		assertTrue(service.download(uri("slow.mp3"), false, false, null));
		host.await(() -> host.actions().contains("DOWNLOADED"));
		// first.mp3 has landed while slow.mp3 is still held, yet the service remains in the
		// foreground.
		assertTrue(host.inForeground(AudioCacheService.class));

		slowRelease.countDown();
		host.settle();

		assertEquals(2, count("DOWNLOADED"));
		assertTrue(new File(service.getItemPath(uri("first.mp3"))).exists());
		assertTrue(new File(service.getItemPath(uri("slow.mp3"))).exists());
		assertFalse(host.inForeground(AudioCacheService.class));
		assertTrue(host.actions().contains("SAVED"));
		// Finishing the last download saves the current cache file, including the new line.
		assertTrue(read(host.app.getFileStreamPath("downloads.cache")).contains(uri("slow.mp3") + "\tDOWNLOADED\t0\ttrue\tslow.mp3"));
	}

	@Test
	public void cachedUriIsNotDownloadedAgainUnlessItsFileHasGone() throws Exception {
		final String uri = uri("song.mp3");
		host.start(download(uri));
		host.settle();
		host.broadcasts.clear();

		host.start(download(uri));
		host.settle();
		// A second request for a cached URI only broadcasts ALREADY_IN_CACHE and ends outside the
		// foreground.
		assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
		assertFalse(host.inForeground(AudioCacheService.class));

		// Once the file is deleted without the map knowing, the same request downloads it again.
		new File(service.getItemPath(uri)).delete();
		host.start(download(uri));
		host.settle();
		assertTrue(host.actions().contains("DOWNLOADED"));
		assertArrayEquals(song, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
	}

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		for (String name : new String[] {"missing.mp3", "page.html"}) {
			host.broadcasts.clear();
			host.start(download(uri(name)));
			host.settle();
			assertTrue(name, host.actions().contains("ERROR"));
			assertEquals(name, CacheItem.Status.ERROR, service.getItem(uri(name)).status);
			// A 404 and a text/html response both end as ERROR, and no file is left under the
			// requested name.
			assertFalse(name, new File(service.getCacheDirectory(), name).exists());
		}
		assertFalse(host.inForeground(AudioCacheService.class));

		// An empty URI is rejected without starting any service or entering the foreground.
		host.start(download(""));
		host.settle();
		assertNull(shadowOf(host.app).getNextStartedService());
		assertFalse(host.inForeground(AudioCacheService.class));

		// A download that fails after the service has switched to another cache file.
		service.queueDownload(uri("missing.mp3"));
		service.switchToFile("other.cache", false);
		host.settle();
		// The service leaves the foreground even though the failing download began before the
		// switch.
		assertFalse(host.inForeground(AudioCacheService.class));
	}

	@Test
	public void stoppedDownloaderCancelsTheDownload() throws Exception {
		final String uri = uri("slow.mp3");
		host.start(download(uri));
		host.await(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
		// Stopping FileDownloader mid-download leaves the item CANCELLED and removes the partial
		// file once the held bytes are released.
		host.stop(FileDownloader.class);
		slowRelease.countDown();
		host.await(() -> service.getItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(new File(service.getCacheDirectory(), "slow.mp3").exists());
		assertFalse(host.inForeground(AudioCacheService.class));
	}

	@Test
	public void deleteRemovesACachedFile() throws Exception {
		final String uri = uri("song.mp3");
		host.start(download(uri));
		host.settle();
		final File file = new File(service.getItemPath(uri));
		host.broadcasts.clear();

		host.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
		host.settle();
		assertFalse(file.exists());
		assertFalse(service.isItemCached(uri));
		assertTrue(host.actions().contains("DELETED"));

		host.broadcasts.clear();
		// Deleting an item that is no longer cached returns false and broadcasts nothing.
		assertFalse(service.deleteCachedFile(uri));
		host.settle();
		assertEquals(Collections.emptyList(), host.actions());

		// A delete that completes after the service is destroyed.
		host.start(download(uri));
		host.settle();
		// The map is held here so the delete can still be checked on it after the service is
		// destroyed.
		final AudioCacheMap map = service.currentMap;
		// The delete returns true here and completes after the service stops, still updating the
		// map and broadcasting DELETED.
		assertTrue(service.deleteCachedFile(uri));
		host.stop(AudioCacheService.class);
		host.settle();
		assertFalse(map.isCached(uri));
		assertTrue(host.actions().contains("DELETED"));
	}

	@Test
	public void switchToFileLoadsItOrStartsAnEmptyOne() throws Exception {
		cacheFile("list.cache", "http://example.com/a.mp3\tDOWNLOADED\t5\ttrue\ta.mp3");
		service.switchToFile("list.cache", false);
		host.settle();
		// Loading a cache file broadcasts LOADED and resolves each file name against the cache
		// directory.
		assertEquals(Arrays.asList("LOADED"), host.actions());
		assertEquals(5, service.getItem("http://example.com/a.mp3").size);
		assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getItemPath("http://example.com/a.mp3"));

		host.broadcasts.clear();
		service.switchToFile("new.cache", false);
		host.settle();
		// A cache file that does not exist broadcasts ERROR but still leaves an empty map in
		// place, which can then be saved under that name.
		assertEquals(Arrays.asList("ERROR"), host.actions());
		assertFalse(service.containsItem("http://example.com/a.mp3"));
		service.setItemStatus("http://example.com/b.mp3", CacheItem.Status.QUEUED);
		service.saveCache("new.cache");
		host.settle();
		// An item with no file name is written with an empty last field and a trailing newline.
		assertEquals("http://example.com/b.mp3\tQUEUED\t0\tfalse\t\n", read(host.app.getFileStreamPath("new.cache")));
	}

	@Test
	public void saveCacheWritesOnlyWhenAskedOrChanged() throws Exception {
		service.switchToFile("current.cache", false);
		host.settle();
		service.setItemStatus("http://example.com/a.mp3", CacheItem.Status.QUEUED);
		host.start(intent("SAVE_CACHE"));
		host.settle();
		final File current = host.app.getFileStreamPath("current.cache");
		assertEquals("http://example.com/a.mp3\tQUEUED\t0\tfalse\t\n", read(current));
		// With FILENAME set, the same content is written to another file.
		host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "copy.cache"));
		host.settle();
		assertEquals(read(current), read(host.app.getFileStreamPath("copy.cache")));
		assertEquals(2, count("SAVED"));

		current.delete();
		// ONLY_IF_CHANGED skips the write when nothing changed since the last save, so the deleted
		// file stays gone.
		host.start(intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.settle();
		assertFalse(current.exists());

		service.setItemStatus("http://example.com/a.mp3", CacheItem.Status.READY);
		// Stopping the service writes the unsaved change to the current file.
		host.stop(AudioCacheService.class);
		host.settle();
		assertEquals("http://example.com/a.mp3\tREADY\t0\tfalse\t\n", read(current));
	}

	@Test
	public void loadCacheReloadsTheCurrentFile() throws Exception {
		final File file = cacheFile("reload.cache", "http://example.com/a.mp3\tREADY\t0\tfalse\t");
		service.switchToFile("reload.cache", false);
		host.settle();
		cacheFile("reload.cache", "http://example.com/a.mp3\tREADY\t0\tfalse\t", "http://example.com/b.mp3\tREADY\t7\tfalse\t");
		// LOAD_CACHE with no FILENAME reloads the current file and picks up the line added on
		// disk.
		host.start(intent("LOAD_CACHE"));
		host.settle();
		assertEquals(Arrays.asList("LOADED", "LOADED"), host.actions());
		assertEquals(7, service.getItem("http://example.com/b.mp3").size);

		file.delete();
		// Reloading a deleted file, or a file not in cache format, broadcasts ERROR.
		host.start(intent("LOAD_CACHE"));
		host.settle();
		assertEquals("ERROR", host.actions().get(2));

		cacheFile("bad.cache", "not a cache file");
		host.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "bad.cache"));
		host.settle();
		assertEquals("ERROR", host.actions().get(3));
	}

	@Test
	public void olderCacheFileIsMergedAndDeleted() throws Exception {
		cacheFile("newer.cache", "http://example.com/a.mp3\tQUEUED\t0\tfalse\t", "http://example.com/b.mp3\tREADY\t0\tfalse\t");
		final File older = cacheFile("older.cache", "http://example.com/a.mp3\tDOWNLOADED\t0\ttrue\ta.mp3", "http://example.com/c.mp3\tREADY\t3\tfalse\t");
		service.switchToFile("newer.cache", false);
		host.settle();

		// AudioCacheLoader merges older.cache into the current map and then deletes it; where both
		// files hold a URI the current map's entry wins, so a stays QUEUED.
		host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "older.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.settle();

		assertEquals(Arrays.asList("LOADED", "LOADED"), host.actions());
		assertEquals(CacheItem.Status.QUEUED, service.getItem("http://example.com/a.mp3").status);
		assertTrue(service.containsItem("http://example.com/b.mp3"));
		assertEquals(3, service.getItem("http://example.com/c.mp3").size);
		assertFalse(older.exists());
		// The deleted file is recorded as not found in the service's shared preferences, and no
		// map remains registered for it.
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_older.cache", false));
		assertNull(AudioCacheService.findMap("older.cache"));
	}

	@Test
	public void downloadIsRecordedInTheFileCurrentWhenItStarted() throws Exception {
		final String uri = uri("slow.mp3");
		// Started when no cache file was current, a download is recorded nowhere.
		service.queueDownload(uri("song.mp3"));
		service.switchToFile("started.cache", false);
		host.settle();
		assertTrue(host.actions().contains("DOWNLOADED"));
		assertFalse(host.inForeground(AudioCacheService.class));
		// slow.mp3 starts while started.cache is current, and the switch below happens while it is
		// still downloading.
		service.queueDownload(uri);
		host.await(() -> service.getItem(uri).status == CacheItem.Status.DOWNLOADING);
		service.switchToFile("later.cache", false);
		slowRelease.countDown();
		host.settle();

		// The finished download is written to started.cache and is absent from the map of
		// later.cache.
		assertTrue(read(host.app.getFileStreamPath("started.cache")).contains(uri + "\tDOWNLOADED\t0\ttrue\tslow.mp3"));
		assertFalse(service.containsItem(uri));
		assertTrue(host.actions().contains("DOWNLOADED"));
		assertFalse(host.inForeground(AudioCacheService.class));
	}
}
