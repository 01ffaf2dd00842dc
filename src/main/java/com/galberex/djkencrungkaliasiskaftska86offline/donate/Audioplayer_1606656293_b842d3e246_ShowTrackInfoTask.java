package com.galberex.djkencrungkaliasiskaftska86offline.donate;

/**
 * Shows the info dialog with only title and path, leaving album, artist, genre and comment empty.
 */
final class Audioplayer_1606656293_b842d3e246_ShowTrackInfoTask implements Runnable
{
final AudioplayerActivity activity;
final AudioItem item;

    Audioplayer_1606656293_b842d3e246_ShowTrackInfoTask(AudioplayerActivity activity, AudioItem audioitem)
{
    this.activity = activity;
    this.item = audioitem;
}

    @Override
    public final void run() {
    // Dialog 3 is removed first so it is not left behind dialog 2.
    this.activity.removeDialog(3);
        AudioplayerActivity.removeInfoDialog(this.activity);
    AudioplayerActivity.releaseRetriever(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoAlbum = "";
    this.activity.infoArtist = "";
    this.activity.infoGenre = "";
    this.activity.infoComment = "";
    this.activity.infoPath = this.item.path;
    AudioplayerActivity.buildInfoMessage(this.activity);
    this.activity.trackInfoLoaded = true;
    this.activity.showDialog(2);
}
}
