package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * The tags read from a track's data.
 */
public class TrackDetails {
	public final String artist;
	public final String album;
	public final String genre;

	/**
	 * All fields are final, so a details object never changes once made.
	 */
	public TrackDetails(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
