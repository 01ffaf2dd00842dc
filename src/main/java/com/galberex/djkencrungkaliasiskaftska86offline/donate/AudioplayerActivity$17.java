/*
 * Fills the activity's info fields once track details arrive for one audio item. It removes dialog
 * 3 and the current info dialog, copies the title and path from the item and the other tags from
 * the details, and builds the info message. It then marks the info as loaded, releases the
 * retriever and shows dialog 2.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

final class AudioplayerActivity$17 implements
		TrackDetailsCallback {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity$17(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onDetails(TrackDetails trackDetails) {
		outer.removeDialog(3);
		AudioplayerActivity.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre left blank.
		if (trackDetails != null) {
			outer.infoArtist = trackDetails.artist;
			outer.infoAlbum = trackDetails.album;
			outer.infoGenre = trackDetails.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		// The comment is always blank, even when details were found.
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.buildInfoMessage(outer);
		outer.trackInfoLoaded = true;
		AudioplayerActivity.releaseRetriever(outer);
		outer.showDialog(2);
	}
}
