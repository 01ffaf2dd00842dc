/*
 * Drives AudioplayerActivity under Robolectric with the cache service bound through Host. It
 * checks first-start expansion of the built-in track arrays, tap to download and play, cancel on
 * destroy, and the long-press info dialog. Tests that need a known list write a one-track playlist
 * file before the activity starts, so the activity loads that instead of expanding. Media playback
 * and metadata come from Robolectric shadows, and tracks are served over loopback HTTP by
 * Host.serve.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		Host.newProcess();
		// Bound before any activity starts, so the activity's bind receives this instance.
		cache = Host.bindCacheService();
	}

	/** Starts the player on a saved playlist of one track, "Song" at url. */
	private ActivityController<AudioplayerActivity> startWithSavedTrack(String url) throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("saved", "Saved").addTracks(new String[] {url},
				new String[] {"Song"}, new String[] {"A song"}, new String[] {"audio/wav"}).build();
		// Written to PLAYLIST_FILE first, so the activity loads this playlist instead of expanding
		// the built-in one.
		new Playlist.PlaylistLoader(saved).write(app, AudioplayerActivity.PLAYLIST_FILE);
		ActivityController<AudioplayerActivity> controller =
				Robolectric.buildActivity(AudioplayerActivity.class).setup();
		Host.runStartedServices();
		// A layout pass here creates the cells before the caller looks for them.
		cells(controller.get());
		return controller;
	}

	/** Lays the grid out and returns its cells. */
	private static List<View> cells(AudioplayerActivity activity) {
		RecyclerView grid = activity.findViewById(R.id.tracks);
		// RecyclerView adds child views only during layout, so the grid is laid out on a 1080 by
		// 1920 area first. Only the cells that fit are returned.
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 1920);
		List<View> cells = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			cells.add(grid.getChildAt(i));
		}
		return cells;
	}

	private static String text(View cell, int id) {
		return ((TextView) cell.findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception {
		// With no saved playlist, the activity expands the track arrays and saves the result.
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		Host.runStartedServices();

		List<String> titles = new ArrayList<>();
		for (View cell : cells(activity)) {
			titles.add(text(cell, R.id.track_title));
		}
		assertEquals(List.of("Morning", "Noon", "Evening"), titles);
		assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
	}

	@Test
	public void aTapDownloadsTheTrackThenPlaysIt() throws Exception {
		String url = Host.serve(new byte[5000], "audio/wav", null) + "/song.wav";
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Robolectric's media player needs media info for a data source before it can prepare it.
		// This registers the file the download will produce as 1000 ms long with no preparation
		// delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getItemPath(url)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioplayerActivity activity = startWithSavedTrack(url).get();
		View cell = cells(activity).get(0);
		assertEquals("Song", text(cell, R.id.track_title));

		// The first tap downloads the track. Running the started services completes the download,
		// after which the track shows DOWNLOADED and is playing.
		cell.performClick();
		Host.runStartedServices();
		assertEquals("DOWNLOADED", text(cells(activity).get(0), R.id.track_status));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		// A tap on a track that is already downloaded starts AudioService with ACTION_PLAY
		// instead.
		cells(activity).get(0).performClick();
		assertEquals(AudioService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void leavingWhileTheListLoadsCancelsIt() throws Exception {
		ActivityController<AudioplayerActivity> controller =
				Robolectric.buildActivity(AudioplayerActivity.class).setup();
		Host.runStartedServices();
		// Marks the playlist manager as mid-expansion in its preferences, so destroying the
		// activity asks for a cancel.
		app.getSharedPreferences("com.galberex.djkencrungkaliasiskaftska86offline.donate.Audioplayer_1606656293_b842d3e246.PlaylistManager", 0)
				.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		controller.destroy();
		assertEquals(PlaylistManager.getActionPrefix() + "action.CANCEL",
				shadowOf(app).getNextStartedService().getAction());
	}


	private String infoShownFor(String url) throws Exception {
		AudioplayerActivity activity = startWithSavedTrack(url).get();
		cells(activity).get(0).performLongClick();
		// The info arrives later than the long press, so the test polls until a dialog whose
		// message starts with Title is showing.
		Host.await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage().toString().startsWith("Title");
		});
		// The cookie is kept without its attributes, so "session=abc; Path=/" becomes
		// "session=abc".
		assertEquals("session=abc", activity.cookies);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aLongPressShowsTheTrackInfo() throws Exception {
		String url = Host.serve(new byte[10], "audio/wav", "session=abc; Path=/") + "/song.wav";
		// Robolectric's retriever returns these tags for url, which gives the full info with
		// artist, album and genre.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Folk");

		assertEquals("Title: Song\nArtist: Ann\nAlbum: Days\nGenre: Folk\nPath: " + url, infoShownFor(url));
	}

	@Test
	public void infoWithoutDetailsShowsTitleAndPath() throws Exception {
		String url = Host.serve(new byte[10], "audio/wav", "session=abc") + "/song.wav";
		// A retriever that throws yields no details, so only the title and path show.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

		assertEquals("Title: Song\nPath: " + url, infoShownFor(url));
	}

	@Test
	public void infoThatCannotBeLoadedIsToasted() throws Exception {
		// A null body makes the server answer 404, so the info cannot be loaded and a toast
		// replaces the dialog.
		String url = Host.serve(null, "audio/wav", null) + "/song.wav";
		AudioplayerActivity activity = startWithSavedTrack(url).get();
		cells(activity).get(0).performLongClick();
		Host.await(() -> ShadowToast.getLatestToast() != null);

		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
	}
}
