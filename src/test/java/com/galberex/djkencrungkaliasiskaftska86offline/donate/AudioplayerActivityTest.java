package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	@Before
	public void setUp() throws Exception {
		Host.newProcess();
	}

	private static List<String> shownTitles(AudioplayerActivity activity) {
		RecyclerView grid = activity.findViewById(R.id.tracks);
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 1920);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
		}
		return titles;
	}

	@Test
	public void firstStartExpandsTheTrackArraysAndSavesThem() throws Exception {
		Host.bindCacheService();
		AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
		Host.runStartedServices();

		assertEquals(List.of("Morning", "Noon", "Evening"), shownTitles(activity));
		assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
	}
}
