/*
 * Tests the playlist manager service under Robolectric by running its intents through Host and
 * checking three things: the broadcasts it sends, the status it stores and the playlist it holds
 * as current. setUp calls Host.newProcess and records the five broadcast actions, so each test can
 * compare the names in order. Tests that need a saved file first build one with savedPlaylist. The
 * expand test then starts AudioService on one track path.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Each broadcast action is the manager's action prefix, then "broadcast.", then a name such as
	 * PLAYLIST_SAVED; assertions compare Host.names output with those bare names.
	 */
	private static final String PREFIX = PlaylistManager.getActionPrefix() + "broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// The list keeps growing across runs, so tests that care only about later broadcasts clear
		// it after their setup work.
		broadcasts = Host.record(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
				PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED", PREFIX + "ERROR");
	}

	/**
	 * Builds an expand intent from the four track resource arrays; with save true, the expanded
	 * playlist is also written to filename and a PLAYLIST_SAVED follows.
	 */
	private static Intent expandIntent(String filename, boolean save) {
		return PlaylistManager.createExpandIntent(RuntimeEnvironment.getApplication(), filename,
				R.array.track_files, R.array.track_titles, R.array.track_descriptions,
				R.array.track_types, save);
	}

	/** Expands a base playlist from the track arrays and saves it as filename. */
	private static Playlist savedPlaylist(String filename) throws Exception {
		// An empty-titled base playlist must be current first, since expanding with none fails
		// with ERROR_EXPANDING.
		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", "Base").build());
		Host.run(expandIntent(filename, true));
		return PlaylistManager.getCurrentPlaylist();
	}

	private String status(Intent intent) {
		return intent.getStringExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.STATUS");
	}

	@Test
	public void expandAddsTheArrayTracksToTheCurrentPlaylistAndSavesIt() throws Exception {
		Playlist base = new Playlist.PlaylistExpander("base", "Base").build();
		PlaylistManager.setCurrentPlaylist(base);
		Host.run(expandIntent("p.json", true));

		Playlist expanded = PlaylistManager.getCurrentPlaylist();
		assertEquals("base", expanded.id);
		// The arrays supply three tracks while the id stays that of the base playlist.
		assertEquals(3, expanded.tracks.size());
		assertEquals("Noon", expanded.tracks.get(1).title);
		assertEquals("http://localhost:8765/noon.wav", expanded.tracks.get(1).path);
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.names(broadcasts));
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath("p.json").exists());

		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is recorded, so the count below shows that one
		// play intent made exactly one player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Registers /noon.wav as 1000 ms long with no preparation delay, so the shadow player
		// accepts it as a data source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/noon.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildService(AudioService.class).create().get()
				.onStartCommand(AudioService.createPlayIntent(app, 1, "/noon.wav"), 0, 1);
		assertEquals(1, players.size());
	}

	@Test
	public void expandWithoutACurrentPlaylistFails() throws Exception {
		Host.run(expandIntent("p.json", true));
		assertEquals(List.of("ERROR"), Host.names(broadcasts));
		assertEquals("ERROR_EXPANDING", status(broadcasts.get(0)));
	}

	@Test
	public void loadReadsTheSavedPlaylistBack() throws Exception {
		Playlist saved = savedPlaylist("p.json");
		// With the current playlist and earlier broadcasts cleared, only the load can supply the
		// playlist and the single PLAYLIST_LOADED.
		PlaylistManager.setCurrentPlaylist(null);
		broadcasts.clear();
		Host.run(PlaylistManager.createLoadIntent(app, "p.json"));

		assertEquals(List.of("PLAYLIST_LOADED"), Host.names(broadcasts));
		// The status is FRESH after a load, whereas it is SAVED after the expand-and-save.
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
		Playlist loaded = PlaylistManager.getCurrentPlaylist();
		assertEquals(saved.id, loaded.id);
		assertEquals(saved.title, loaded.title);
		assertEquals(3, loaded.tracks.size());
		assertEquals("A high tone", loaded.tracks.get(2).description);
		assertEquals("audio/wav", loaded.tracks.get(2).type);
	}

	@Test
	public void loadRefusesAPlaylistOlderThanTheMaxAge() throws Exception {
		savedPlaylist("p.json");
		broadcasts.clear();
		// Sleeping 20 ms makes the file at least 20 ms old, twice the 10 ms limit set below, so
		// the load reports STALE.
		Thread.sleep(20);
		Intent load = PlaylistManager.createLoadIntent(app, "p.json")
				.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L);
		Host.run(load);

		assertEquals(List.of("PLAYLIST_NOT_LOADED"), Host.names(broadcasts));
		assertEquals("STALE", status(broadcasts.get(0)));
	}

	@Test
	public void loadWithoutAFileOrAFilenameIsNotLoaded() throws Exception {
		Host.run(PlaylistManager.createLoadIntent(app, "missing.json"));
		// A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND, but an empty filename gives
		// ERROR with ERROR_LOADING; neither sets a current playlist.
		Host.run(PlaylistManager.createLoadIntent(app, ""));

		assertEquals(List.of("PLAYLIST_NOT_LOADED", "ERROR"), Host.names(broadcasts));
		assertEquals("NOT_FOUND", status(broadcasts.get(0)));
		assertEquals("ERROR_LOADING", status(broadcasts.get(1)));
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
		// The save intent is built by hand from the action prefix and the FILENAME extra. It runs
		// twice: first with no current playlist, then with one.
		Intent save = new Intent(PlaylistManager.getActionPrefix() + "action.SAVE", null, app, PlaylistManager.class)
				.putExtra("com.galberex.djkencrungkaliasiskaftska86offline.donate.PlaylistManager.extra.FILENAME", "s.json");
		Host.run(save);
		assertEquals("ERROR_SAVING", status(broadcasts.get(0)));

		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("base", "Base").build());
		Host.run(save);
		assertEquals(List.of("ERROR", "PLAYLIST_SAVED"), Host.names(broadcasts));
		assertTrue(app.getFileStreamPath("s.json").exists());
	}

	@Test
	public void cancelStopsAQueuedLoadOrExpand() throws Exception {
		savedPlaylist("p.json");
		Playlist current = PlaylistManager.getCurrentPlaylist();
		broadcasts.clear();
		PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand before the next two intents reach onHandleIntent
		// directly, and each of them then ends with a CANCELLED_ status.
		manager.onStartCommand(new Intent(PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
		manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "p.json"));
		// An empty filename with save off is enough here, because the expand is cancelled.
		manager.onHandleIntent(expandIntent("", false));
		Host.idle();

		assertEquals(List.of("ERROR", "ERROR"), Host.names(broadcasts));
		assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
		assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(1)));
		// The cancelled load leaves the same playlist object current as before.
		assertSame(current, PlaylistManager.getCurrentPlaylist());
	}
}
