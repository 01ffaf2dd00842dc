package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * Receives a track's details, or null when the track has none.
 */
public interface TrackDetailsCallback {
	/**
	 * Implementations must handle null as well as a details object.
	 */
	void onDetails(TrackDetails trackDetails);
}
