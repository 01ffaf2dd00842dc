package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * Load callback for one audio item, forwarding the loaded track to the activity.
 */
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
	public final void onResponse(String cookies, int ajaxResponseCode) {
		// Only response codes -3 and -1 update the activity's stored cookies.
		if (ajaxResponseCode == -3 || ajaxResponseCode == -1) {
			outer.cookies = cookies;
		}
	}
}
