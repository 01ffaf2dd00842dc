package com.galberex.djkencrungkaliasiskaftska86offline.donate;

final class Audioplayer_1606656293_b842d3e246_TrackDetailsCallback implements TrackDetailsCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1606656293_b842d3e246_TrackDetailsCallback(AudioplayerActivity activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onDetails(TrackDetails trackdetails)
    {
        // Dismisses dialog 3 before filling the info fields and showing dialog 2.
        activity.removeDialog(3);
        AudioplayerActivity.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        // A null result leaves album, artist and genre empty while title and path still come from
        // the item.
        if(trackdetails != null)
        {
            activity.infoAlbum = trackdetails.album;
            activity.infoArtist = trackdetails.artist;
            activity.infoGenre = trackdetails.genre;
        } else
        {
            activity.infoAlbum = "";
            activity.infoArtist = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoPath = item.path;
        AudioplayerActivity.buildInfoMessage(activity);
        // Set only after every info field is filled, just before dialog 2 is shown.
        activity.trackInfoLoaded = true;
        AudioplayerActivity.releaseRetriever(activity);
        activity.showDialog(2);
    }
}
