/*
 * Shows the info dialog for one item without any fetched tags. It removes dialog 3 and the info
 * dialog and releases the retriever. It then keeps only the item's title and path, blanks every
 * other field, builds the message and shows dialog 2.
 */
package com.galberex.djkencrungkaliasiskaftska86offline.donate;

final class AudioplayerActivity$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;
	
	AudioplayerActivity$18(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		AudioplayerActivity.removeInfoDialog(outer);
		AudioplayerActivity.releaseRetriever(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		AudioplayerActivity.buildInfoMessage(outer);
		outer.trackInfoLoaded = true;
		outer.showDialog(2);
	}
}
