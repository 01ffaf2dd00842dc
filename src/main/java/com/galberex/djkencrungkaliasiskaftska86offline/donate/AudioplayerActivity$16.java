/*
 * Receives the outcome of loading one audio item's track: a loaded track goes with that item to
 * the activity's readTrackDetails, and the cookies in a response are kept only for the two session
 * codes.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

final class AudioplayerActivity$16 implements AudioLoader.LoadCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$16(AudioplayerActivity outer, AudioItem
			item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo track) {
		AudioplayerActivity.readTrackDetails(outer, item, track);
	}

	@Override
	public final void onResponse(String cookies, int responseCode) {
		// Only a changed or new session updates the activity's stored cookies.
		if (responseCode == AudioLoader.RESPONSE_SESSION_CHANGED
				|| responseCode == AudioLoader.RESPONSE_NEW_SESSION) {
			outer.cookies = cookies;
		}
	}
}
