/*
 * Robolectric tests that drive PlaylistManager through intents and check, after each job, both the
 * last broadcast action and the status it records. Jobs load a JSON playlist file, expand the
 * shared playlist from string-array resources, save it, or are cancelled. Later jobs work on the
 * playlist that earlier ones left shared, so each test's steps depend on their order.
 */
package com.quavebex.surgaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String EXTRA = "com.quavebex.surgaku.PlaylistManager.extra.";
	private static final long HOUR = 3600000L;
	private Start host;

	@Before
	public void setUp() {
		host = new Start();
	}

	/**
	 * The second track omits description and trackType, so tests can check that both come back
	 * null; the timestamp drives the freshness checks.
	 */
	private void playlistFile(String name, long timestamp) throws Exception {
		Files.write(host.app.getFileStreamPath(name).toPath(), ("{\"timestamp\": " + timestamp + ", \"id\": \"mix\", \"name\": \"Mix\","
				+ " \"title\": \"Evening\", \"description\": \"Calm\", \"subtitle\": \"Two\", \"artwork\": \"mix.png\", \"tracks\": ["
				+ "{\"file\": \"a.mp3\", \"title\": \"A\", \"description\": \"First\", \"trackType\": \"song\"},"
				+ "{\"file\": \"b.mp3\", \"title\": \"B\"}]}").getBytes(StandardCharsets.UTF_8));
	}

	private Intent intent(String action) {
		return new Intent(PlaylistManager.getPrefix() + "action." + action)
				.setClass(host.app, PlaylistManager.class);
	}

	private Intent load(String filename) {
		return PlaylistManager.createLoadIntent(host.app, filename);
	}

	/** Runs the job and returns the last broadcast's name and the status. */
	private String run(Intent job) throws Exception {
		host.start(job);
		return settled();
	}

	/**
	 * Joins the last broadcast action with the stored status, as in "PLAYLIST_LOADED FRESH", so
	 * one string asserts both.
	 */
	private String settled() throws Exception {
		host.settle();
		return host.actions().get(host.actions().size() - 1) + " " + PlaylistManager.readStatus(host.app);
	}

	private Playlist shared() {
		return PlaylistManager.getSharedPlaylist();
	}

	@Test
	public void loadReadsThePlaylistFile() throws Exception {
		// A file that is 48 hours old still loads as FRESH when no maximum age is given.
		playlistFile("mix.json", System.currentTimeMillis() - 48 * HOUR);
		assertEquals("PLAYLIST_LOADED FRESH", run(load("mix.json")));
		assertEquals("mix", host.broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		final Playlist playlist = shared();
		assertEquals(Arrays.asList("mix", "Mix", "Evening", "Calm", "Two", "mix.png"),
				Arrays.asList(playlist.id, playlist.name, playlist.title, playlist.description, playlist.subtitle, playlist.artwork));
		assertEquals(2, playlist.tracks.size());
		assertEquals("First", playlist.tracks.get(0).description);
		assertEquals("b.mp3", playlist.tracks.get(1).file);
		assertNull(playlist.tracks.get(1).trackType);
		assertSame(playlist, AudioService.playlist);
	}

	@Test
	public void loadBranches() throws Exception {
		playlistFile("old.json", System.currentTimeMillis() - 2 * HOUR);
		// Two hours old against a one-hour limit is too old, so nothing loads and the status is
		// STALE.
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR)));
		playlistFile("future.json", System.currentTimeMillis() + HOUR);
		// A timestamp an hour in the future is also rejected as STALE, even under a two-hour
		// limit.
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(load("future.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 2 * HOUR)));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load("missing.json")));
		Files.write(host.app.getFileStreamPath("text.json").toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
		// A file that is not a playlist ends with PLAYLIST_NOT_LOADED while the status remains
		// LOADING.
		assertEquals("PLAYLIST_NOT_LOADED LOADING", run(load("text.json")));
		// An empty filename is an ERROR rather than NOT_FOUND, and after all these failures no
		// playlist is shared.
		assertEquals("ERROR ERROR_LOADING", run(load("")));
		assertNull(shared());
	}

	@Test
	public void expandBuildsTracksFromArraysAndSaves() throws Exception {
		// Expanding with nothing loaded and no resource ids fails with ERROR_EXPANDING.
		assertEquals("ERROR ERROR_EXPANDING", run(intent("EXPAND")));

		playlistFile("mix.json", System.currentTimeMillis());
		run(load("mix.json"));
		// Four stock platform string arrays stand in for the files, titles, descriptions and track
		// types, and their lengths differ.
		final Intent expand = intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", android.R.array.imProtocols)
				.putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
		assertEquals("PLAYLIST_EXPANDED EXPANDED", run(expand));

		final Resources resources = host.app.getResources();
		final String[] files = resources.getStringArray(android.R.array.imProtocols);
		final String[] descriptions = resources.getStringArray(android.R.array.organizationTypes);
		final Playlist expanded = shared();
		// Expansion keeps the loaded playlist's id, name, title and artwork, but replaces its
		// tracks with one per file.
		assertEquals(Arrays.asList("mix", "Mix", "Evening", "mix.png"), Arrays.asList(expanded.id, expanded.name, expanded.title, expanded.artwork));
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[2], expanded.tracks.get(2).file);
		assertEquals(resources.getStringArray(android.R.array.phoneTypes)[2], expanded.tracks.get(2).title);
		// organizationTypes is shorter than imProtocols, so the track just past its end gets a
		// null description.
		assertEquals(descriptions[descriptions.length - 1], expanded.tracks.get(descriptions.length - 1).description);
		assertNull(expanded.tracks.get(descriptions.length).description);

		// The same expand intent, now told to save, ends with PLAYLIST_SAVED, and reloading that
		// file gives back every expanded track.
		assertEquals("PLAYLIST_SAVED SAVED", run(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json")));
		assertEquals("PLAYLIST_LOADED FRESH", run(load("expanded.json")));
		assertEquals(files.length, shared().tracks.size());
	}

	@Test
	public void saveWritesTheSharedPlaylist() throws Exception {
		playlistFile("mix.json", System.currentTimeMillis() - 48 * HOUR);
		run(load("mix.json"));
		final Playlist loaded = shared();
		assertEquals("PLAYLIST_SAVED SAVED", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json")));
		assertEquals("copy.json", host.broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));

		// The copy loads under a one-hour limit although its source was 48 hours old, so saving
		// writes a newer timestamp.
		assertEquals("PLAYLIST_LOADED FRESH", run(load("copy.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", HOUR)));
		final Playlist copy = shared();
		assertEquals(Arrays.asList(loaded.id, loaded.name, loaded.title, loaded.description, loaded.subtitle, loaded.artwork),
				Arrays.asList(copy.id, copy.name, copy.title, copy.description, copy.subtitle, copy.artwork));
		assertEquals(loaded.tracks.size(), copy.tracks.size());
		assertEquals(loaded.tracks.get(0).trackType, copy.tracks.get(0).trackType);

		// Saving with no FILENAME extra fails with ERROR_SAVING.
		assertEquals("ERROR ERROR_SAVING", run(intent("SAVE")));
	}

	@Test
	public void cancelEndsTheRunningJob() throws Exception {
		playlistFile("mix.json", System.currentTimeMillis());
		assertEquals("ERROR CANCELLED_LOADING", cancelWhileRunning(load("mix.json")));
		// The manager is stopped between the cancelled load and the next load, which then
		// succeeds.
		host.stop(PlaylistManager.class);
		assertEquals("PLAYLIST_LOADED FRESH", run(load("mix.json")));
		assertEquals("ERROR CANCELLED_EXPANDING", cancelWhileRunning(intent("EXPAND")));
	}

	/**
	 * Parks the manager's worker looper on hold so that both the job and the CANCEL intent arrive
	 * before the job can run; the job is then expected to end with ERROR and its cancelled status.
	 */
	private String cancelWhileRunning(Intent job) throws Exception {
		final CountDownLatch hold = new CountDownLatch(1);
		final Looper worker = ReflectionHelpers.getField(host.service(PlaylistManager.class), "mServiceLooper");
		new Handler(worker).post(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		});
		host.start(job);
		host.start(intent("CANCEL"));
		hold.countDown();
		return settled();
	}
}
