package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * Fallback that shows the info dialog with only title and path when details are unavailable.
 */
final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity outer;
	final /* synthetic */ AudioItem item;
	
	AudioplayerActivity$18(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioplayerActivity.access$5300(outer);
		AudioplayerActivity.access$5500(outer);
		outer.infoTitle = item.title;
		// Blank the other fields so nothing from an earlier track is displayed.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.access$5100(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
