/*
 * Checks that CustomCheckboxPreference's view lets a long title wrap: the title TextView from
 * getView must allow more than one line.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void aBoundLongTitleIsNoLongerHeldToOneLine() {
		CustomCheckboxPreference preference = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
		preference.setTitle("Keep downloaded tracks in the cache when the playlist changes to another one");
		// getView is given no view to reuse, so a new one is inflated and bound.
		TextView title = preference.getView(null, new FrameLayout(RuntimeEnvironment.getApplication()))
				.findViewById(android.R.id.title);

		assertTrue(title.getMaxLines() > 1);
	}
}
